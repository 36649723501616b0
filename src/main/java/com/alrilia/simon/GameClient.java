/*
 * Sends JSON requests over HTTP and keeps one realtime WebSocket subscription to a game room. HTTP
 * and WebSocket results are posted to the main thread before they reach the `Listener`. A
 * generation counter, bumped by each `stop()`, lets callbacks from older sockets and pending
 * reconnects recognise they are stale and do nothing. `start` must run before `send` can succeed,
 * because `send` needs a socket that has already delivered a state message. `close` stops the
 * socket and shuts down the OkHttp client's dispatcher.
 */
package com.alrilia.simon;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameClient {
    static final String BASE = "https://game.example/";
    interface Listener { void connection(boolean ready); void state(JSONObject state); void error(String message); }
    final OkHttpClient http;
    private WebSocket socket;
    private final Listener listener; private final Handler main = new Handler(Looper.getMainLooper());
    private String pin = "", token = "";
    /**
     * `stopped` and `generation` are `volatile` because OkHttp's worker threads read them in
     * `onOpen`; the other fields are changed inside main-thread posts.
     */
    private volatile boolean stopped = true;
    private boolean ready = false;
    private volatile int generation = 0;
    private int attempt = 0;

    private static OkHttpClient build() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .build();
    }

    GameClient(Listener listener) { this.listener = listener; http = build(); }
    void api(JSONObject body, Consumer<JSONObject> done) { request("api.php", body, done, listener::error); }

    void request(String endpoint, JSONObject body, Consumer<JSONObject> done, Consumer<String> fail) {
        // Only `api.php` bodies get the capability fields, and they are written into the caller's
        // own `JSONObject`.
        if ("api.php".equals(endpoint)) roomCapabilities(body);
        http.newCall(new Request.Builder().url(BASE + endpoint)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException error) { main.post(() -> fail.accept("No se puede conectar. Comprueba tu conexión.")); }
                    @Override
                    public void onResponse(Call call, Response response) {
                        try (response) {
                            JSONObject result = new JSONObject(response.body().string());
                            // A call fails if the HTTP status is not successful or the body has an
                            // `error` key. A body that is not valid JSON goes to the catch block
                            // and yields the generic invalid-response message.
                            boolean success = response.isSuccessful() && !result.has("error");
                            main.post(() -> {
                                if (success) done.accept(result);
                                else fail.accept(result.optString("error", "Error del servidor"));
                            });
                        } catch (Exception e) {
                            main.post(() -> fail.accept("Respuesta del servidor no válida."));
                        }
                    }
                });
    }

    void start(String room, String playerToken) {
        stop();
        // `stop()` has just bumped `generation`, so the value passed to `connect` marks this
        // session. Every socket and retry from earlier sessions sees a mismatch and exits.
        pin = room; token = playerToken; stopped = false; attempt = 0;
        connect(generation);
    }

    private void connect(int expected) {
        if (stopped || expected != generation) return;
        socket = http.newWebSocket(new Request.Builder().url("wss://game.example:2053/realtime")
                .header("Origin", "https://game.example").build(), new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        // A socket that opens after `stop()` or a newer `start()` is closed at
                        // once instead of subscribing.
                        if (stopped || expected != generation) { webSocket.close(1000, "Closed"); return; }
                        webSocket.send(roomCapabilities(json("action", "subscribe", "pin", pin, "token", token)).toString());
                    }
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        main.post(() -> {
                            // The `socket != webSocket` check also drops late messages from a
                            // socket that `lost` has already cleared.
                            if (stopped || expected != generation || socket != webSocket) return;
                            try {
                            JSONObject message = new JSONObject(text);
                            if (message.has("state")) {
                                // Only a state message marks the connection ready and resets the
                                // backoff, so an open socket with no state yet still makes `send`
                                // return false.
                                ready = true; attempt = 0;
                                listener.connection(true);
                                listener.state(message.getJSONObject("state"));
                            } else if (message.has("error")) listener.error(message.getString("error"));
                        } catch (Exception e) { listener.error("Respuesta del juego no válida."); }
                        });
                    }
                    @Override
                    public void onFailure(WebSocket webSocket, Throwable error, Response response) { lost(webSocket, expected); }
                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) { lost(webSocket, expected); }
                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, reason); }
                });
    }

    private void lost(WebSocket expectedSocket, int expected) {
        main.post(() -> {
            if (stopped || expected != generation || socket != expectedSocket) return;
            socket = null; ready = false; listener.connection(false);
        // Exponential backoff, capped at 15 seconds.
        int delay = Math.min(15000, 500 * (1 << Math.min(attempt++, 5)));
        // The delays run 500, 1000, 2000, 4000 and 8000 ms, then 16000 is capped to 15000. The
        // retry keeps the same generation, so a `stop()` made before it fires cancels it.
        main.postDelayed(() -> connect(expected), delay);
        });
    }

    boolean send(JSONObject body) {
        if (!ready || socket == null) return false;
        // A fresh `nanoTime` id is written into the caller's object before sending; a failure to
        // add it is ignored.
        try { body.put("id", System.nanoTime()); } catch (Exception ignored) {}
        return socket.send(roomCapabilities(body).toString());
    }
    static JSONObject roomCapabilities(JSONObject body) {
        try {
            body.put("maxColors", RoomColors.MAX);
            body.put("gameModes", new JSONArray().put("classic").put("fresh"));
        } catch (Exception ignored) {}
        return body;
    }
    boolean ready() { return ready; }

    void stop() {
        // Bumping `generation` invalidates every pending callback and delayed reconnect. The
        // listener is told the connection is down even when no socket was open.
        stopped = true; generation++; ready = false;
        WebSocket current = socket; socket = null; if (current != null) current.cancel();
        listener.connection(false);
    }

    void close() {
        stop();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        // Once the executor has shut down, this client is no longer meant to enqueue calls.
        http.dispatcher().executorService().shutdown();
    }

    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        // Arguments are alternating key/value pairs. A non-String key, or an odd count (which
        // reads past the end), is wrapped in an `IllegalArgumentException`.
        try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
        return object;
    }
}
