/*
 * STAND-IN for the game server and the download site (https://game.example/api.php,
 * wss://game.example:2053/realtime, https://quiz.example/...), which can't be had here. It is not
 * the real server: a plain one that lets the app's code run. It keeps the rooms of
 * stubs/settings.json and their players, gives tokens, sends state messages, judges taps against
 * the sequence it made, keeps scores and ranks, and moves each room through lobby, playing,
 * results and finished. Typed commands: "start PIN" (the host starts the match, or the next round
 * where the room waits for the host), "drop" (cuts every socket, as a lost connection would), "quit".
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer implements AutoCloseable {
    /** Every socket message received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final JSONObject settings;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final MockWebServer web = new MockWebServer(), realtime = new MockWebServer();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private final File photos = new File("stubs/photos");

    private static final class Player {
        String name, token, avatar, status = "playing";
        int team, score, progress, earned;
        boolean host;
        WebSocket socket;
    }

    private static final class Room {
        final JSONObject settings;
        final List<Player> players = new ArrayList<>();
        final List<Integer> sequence = new ArrayList<>();
        String phase = "lobby";
        int round;
        double start, answerAt, endAt, nextAt;
        Room(JSONObject settings) { this.settings = settings; }
        int total() { return settings.optInt("tournamentMatches", 1) * settings.optInt("roundsPerMatch", 1); }
        JSONArray teams() { return settings.optJSONArray("teams"); }
    }

    public static void main(String[] args) throws Exception {
        try (GameServer server = new GameServer(new JSONObject(Files.readString(new File("stubs/settings.json").toPath())))) {
            System.out.println("Stand-in game server on 127.0.0.1:443 and 127.0.0.1:2053. Commands: start PIN, drop, quit");
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null && !"quit".equals(line.trim()); )
                System.out.println(server.command(line.trim()));
        }
    }

    public GameServer(JSONObject settings) throws Exception {
        this.settings = settings;
        JSONArray list = settings.getJSONArray("rooms");
        for (int i = 0; i < list.length(); i++) rooms.put(list.getJSONObject(i).getString("pin"), new Room(list.getJSONObject(i)));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        Dispatcher dispatcher = new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return serve(request); }
        };
        for (MockWebServer server : List.of(web, realtime)) {
            server.useHttps(tls.getSocketFactory(), false);
            server.setProtocols(List.of(Protocol.HTTP_1_1));
            server.setDispatcher(dispatcher);
        }
        web.start(InetAddress.getByName("127.0.0.1"), 443);
        realtime.start(InetAddress.getByName("127.0.0.1"), 2053);
        clock.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    private static double now() { return System.currentTimeMillis() / 1000.0; }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private MockResponse serve(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            switch (path) {
                case "/api.php": return join(new JSONObject(request.getBody().readUtf8()));
                case "/realtime": return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onMessage(WebSocket socket, String text) { message(socket, text); }
                });
                case "/downloads/wear-latest.json":
                    return settings.has("update") ? json(200, settings.getJSONObject("update")) : new MockResponse().setResponseCode(404);
                case "/player-photo.php":
                    File photo = new File(photos, request.getRequestUrl().queryParameter("name") + ".png");
                    if (!photo.isFile() || !photos.equals(photo.getParentFile())) return new MockResponse().setResponseCode(404);
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Files.readAllBytes(photo.toPath())));
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return json(400, error("Petición no válida."));
        }
    }

    private synchronized MockResponse join(JSONObject body) throws JSONException {
        if (!"join".equals(body.optString("action"))) return json(400, error("Acción desconocida."));
        Room room = rooms.get(body.optString("pin"));
        if (room == null) return json(404, error("No hay ninguna sala con ese PIN."));
        String name = body.optString("name").trim();
        if (name.isEmpty()) return json(400, error("Falta tu nombre."));
        Player player = new Player();
        player.name = name;
        player.token = new BigInteger(128, random).toString(16);
        player.avatar = room.settings.optJSONObject("avatars") == null ? "" : room.settings.optJSONObject("avatars").optString(name);
        player.host = room.settings.optBoolean("streamer") && name.equalsIgnoreCase(room.settings.optString("host"));
        int teams = room.teams() == null ? 0 : room.teams().length();
        if (teams > 0 && !player.host) player.team = (int) room.players.stream().filter(p -> !p.host).count() % teams + 1;
        room.players.add(player);
        broadcast(room);
        return json(200, state(room, player).put("pin", body.optString("pin")).put("token", player.token));
    }

    private synchronized void message(WebSocket socket, String text) {
        JSONObject message;
        try { message = new JSONObject(text); } catch (JSONException e) { socket.send(error("Mensaje no válido.").toString()); return; }
        received.add(message);
        if ("subscribe".equals(message.optString("action"))) {
            Room room = rooms.get(message.optString("pin"));
            Player player = room == null ? null : find(room, p -> p.token.equals(message.optString("token")));
            if (player == null) { socket.send(error("Sesión no válida. Vuelve a entrar.").toString()); return; }
            player.socket = socket;
            send(room, player);
        } else if ("tap".equals(message.optString("action"))) {
            for (Room room : rooms.values()) {
                Player player = find(room, p -> p.socket == socket);
                if (player != null) tap(room, player, message.optInt("round"), message.optInt("index"), message.optInt("color"));
            }
        }
    }

    private static Player find(Room room, java.util.function.Predicate<Player> test) {
        return room.players.stream().filter(test).findFirst().orElse(null);
    }

    /** A tap counts for the current round, within the answer window, at the player's next index. */
    private void tap(Room room, Player player, int round, int index, int color) {
        double now = now();
        if (!"playing".equals(room.phase) || round != room.round || now < room.answerAt || now >= room.endAt
                || player.host || !"playing".equals(player.status) || index != player.progress) return;
        if (room.sequence.get(index) != color) {
            player.status = "wrong";
        } else if (++player.progress == room.sequence.size()) {
            player.status = "correct";
            player.earned = 10 * room.sequence.size() + (int) Math.ceil(room.endAt - now);
            player.score += player.earned;
        }
        broadcast(room);
    }

    private void startRound(Room room) {
        JSONObject s = room.settings;
        int perMatch = s.optInt("roundsPerMatch", 1), inMatch = room.round % perMatch;
        room.round++;
        // Classic mode grows one sequence through a match; fresh mode makes a new one every round.
        if (inMatch == 0 || "fresh".equals(s.optString("gameMode"))) room.sequence.clear();
        while (room.sequence.size() < s.optInt("startLength", 3) + inMatch)
            room.sequence.add(random.nextInt(s.optInt("colorCount", 4)));
        room.phase = "playing";
        room.start = now() + s.optDouble("prepare");
        room.answerAt = room.start + s.optDouble("watch") * room.sequence.size();
        room.endAt = room.answerAt + s.optDouble("answer");
        room.nextAt = 0;
        for (Player player : room.players) {
            player.progress = 0;
            player.earned = 0;
            if (!"eliminated".equals(player.status)) player.status = "playing";
        }
    }

    private void endRound(Room room) {
        if (room.settings.optBoolean("eliminate"))
            for (Player player : room.players) if (!player.host && !"correct".equals(player.status)) player.status = "eliminated";
        boolean matchEnd = room.round % room.settings.optInt("roundsPerMatch", 1) == 0;
        room.phase = room.round >= room.total() ? "finished" : "results";
        // The host moves a streamer room on, and every room between the matches of a tournament.
        room.nextAt = room.settings.optBoolean("streamer") || matchEnd ? 0 : now() + room.settings.optDouble("pause");
    }

    private synchronized void tick() {
        double now = now();
        for (Room room : rooms.values()) {
            if ("playing".equals(room.phase) && now >= room.endAt) endRound(room);
            else if ("results".equals(room.phase) && room.nextAt > 0 && now >= room.nextAt) startRound(room);
            else continue;
            broadcast(room);
        }
    }

    /** Carries out a typed command and says what it did. */
    public synchronized String command(String line) {
        String[] words = line.split("\\s+");
        if ("drop".equals(words[0])) {
            for (Room room : rooms.values()) for (Player player : room.players) if (player.socket != null) player.socket.close(1001, "Dropped");
            return "sockets dropped";
        }
        Room room = words.length == 2 && "start".equals(words[0]) ? rooms.get(words[1]) : null;
        if (room == null) return "usage: start PIN | drop | quit";
        if (!"lobby".equals(room.phase) && !("results".equals(room.phase) && room.nextAt == 0)) return "room " + words[1] + " is " + room.phase;
        startRound(room);
        broadcast(room);
        return "room " + words[1] + " round " + room.round;
    }

    private void broadcast(Room room) {
        for (Player player : room.players) send(room, player);
    }

    private void send(Room room, Player player) {
        if (player.socket == null) return;
        try { player.socket.send(new JSONObject().put("state", state(room, player)).toString()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private JSONObject state(Room room, Player me) throws JSONException {
        JSONObject s = room.settings, state = new JSONObject();
        List<Player> ranked = new ArrayList<>(room.players);
        ranked.removeIf(p -> p.host);
        ranked.sort((a, b) -> Integer.compare(b.score, a.score));
        JSONArray players = new JSONArray();
        for (Player p : ranked)
            players.put(new JSONObject().put("name", p.name).put("score", p.score).put("avatar", p.avatar).put("team", p.team));
        JSONArray teams = new JSONArray();
        List<JSONObject> board = new ArrayList<>();
        for (int id = 1; room.teams() != null && id <= room.teams().length(); id++) {
            int team = id, score = ranked.stream().filter(p -> p.team == team).mapToInt(p -> p.score).sum();
            board.add(new JSONObject().put("id", id).put("name", room.teams().getString(id - 1)).put("score", score)
                    .put("members", ranked.stream().filter(p -> p.team == team).count()));
        }
        board.sort((a, b) -> Integer.compare(b.optInt("score"), a.optInt("score")));
        board.forEach(teams::put);
        return state.put("phase", room.phase).put("round", room.round).put("totalRounds", room.total())
                .put("tournamentMatches", s.optInt("tournamentMatches", 1)).put("roundsPerMatch", s.optInt("roundsPerMatch", 1))
                .put("gameMode", s.optString("gameMode", "classic")).put("colorCount", s.optInt("colorCount", 4))
                .put("length", room.sequence.size()).put("sequence", new JSONArray(room.sequence))
                .put("start", room.start).put("answerAt", room.answerAt).put("endAt", room.endAt).put("nextAt", room.nextAt)
                .put("matchPause", "results".equals(room.phase) && room.round % s.optInt("roundsPerMatch", 1) == 0)
                .put("now", now()).put("streamer", s.optBoolean("streamer")).put("host", me.host)
                .put("teamCount", teams.length()).put("teams", teams).put("players", players)
                .put("branding", new JSONObject().put("prizes", s.optJSONArray("prizes")))
                .put("me", new JSONObject().put("name", me.name).put("score", me.score).put("progress", me.progress)
                        .put("status", me.status).put("earned", me.earned).put("team", me.team));
    }

    @Override public void close() throws Exception {
        clock.shutdownNow();
        web.shutdown();
        realtime.shutdown();
    }
}
