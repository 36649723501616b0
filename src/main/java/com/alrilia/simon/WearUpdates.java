/*
 * Checks a remote JSON document for a newer build of the watch app and, when one exists, shows a
 * full-screen dialog that sends the user to a download web page. `check` fetches and parses the
 * document on a single background thread and compares its `versionCode` with the installed one. It
 * then posts dialog and toast work to the main thread. Automatic checks run at most once an hour,
 * only while the `idle` supplier returns true, and skip a version already offered; manual checks
 * report every outcome with a toast. `close` dismisses any dialog and stops the worker, and after
 * it no further checks or dialogs start.
 */
package com.alrilia.simon;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class WearUpdates {
    /**
     * One hour in milliseconds; the minimum gap between automatic checks.
     */
    private static final long CHECK_TTL = 60L * 60L * 1000L;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps checks in sequence; `close` shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final OkHttpClient http;
    /**
     * Checks, dialogs and opening the website proceed only while this returns true.
     */
    private final BooleanSupplier idle;
    private Dialog prompt;
    /**
     * Blocks overlapping requests until the running one finishes.
     */
    private boolean checking = false;
    private boolean dialogVisible = false;
    private boolean closed = false;
    /**
     * Start time of the last check. It is reset to 0 when a found update could not be shown, so
     * the next automatic check is not throttled.
     */
    private long lastCheck = 0;
    /**
     * `versionCode` last shown in the dialog; automatic checks do not offer it again.
     */
    private int offered = 0;

    WearUpdates(Activity activity, OkHttpClient client, BooleanSupplier idle) {
        this.activity = activity;
        // A derived client with redirects disabled, so a 3xx reply counts as unsuccessful and the
        // check fails. The whole call is limited to 20 seconds.
        this.http = client.newBuilder().followRedirects(false).followSslRedirects(false)
                .callTimeout(20, TimeUnit.SECONDS).build();
        this.idle = idle;
    }

    void check(boolean manual) {
        if (closed || checking || !idle.getAsBoolean() || activity.isFinishing()) return;
        // For example, an automatic call 30 minutes after the last check returns here; manual
        // calls skip this throttle.
        if (!manual && System.currentTimeMillis() - lastCheck < CHECK_TTL) return;
        checking = true;
        // Recorded before the request, so a failed automatic check also waits a full hour.
        lastCheck = System.currentTimeMillis();
        worker.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://quiz.example/downloads/wear-latest.json?t="
                                + System.currentTimeMillis())
                        .header("Cache-Control", "no-cache")
                        .build();
                JSONObject metadata;
                try (Response response = http.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    try (InputStream input = response.body().byteStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int read;
                        // The metadata document is limited to 16 KiB.
                        while ((read = input.read(buffer)) != -1) {
                            if (output.size() + read > 16 * 1024) throw new IOException();
                            output.write(buffer, 0, read);
                        }
                        metadata = new JSONObject(output.toString("UTF-8"));
                    }
                }
                // `getInt` throws when `versionCode` is missing or not numeric, which ends in the
                // catch below.
                int remote = metadata.getInt("versionCode");
                int current = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionCode;
                // An equal or older remote version ends the check; only a manual check tells the
                // user.
                if (remote <= current) {
                    if (manual) notifyUser("Ya tienes la última versión.");
                    return;
                }
                // A manual check offers the same version again; an automatic one does not.
                if (!manual && remote == offered) return;
                main.post(() -> {
                    // Conditions are checked again on the main thread because they may have
                    // changed during the request.
                    if (closed || !idle.getAsBoolean() || activity.isFinishing()
                            || activity.isDestroyed()) {
                        lastCheck = 0;
                        return;
                    }
                    // Prevents stacking a second dialog over one already open.
                    if (dialogVisible) return;
                    offered = remote;
                    dialogVisible = true;
                    showPrompt(metadata.optString("versionName"));
                });
            } catch (Exception ignored) {
                // Any failure lands here: network error, non-2xx reply, oversize body, bad JSON or
                // a package lookup error.
                if (manual) notifyUser("No se pudo comprobar o verificar la actualización. Inténtalo de nuevo.");
            } finally {
                // Cleared on the main thread in `finally`, so it resets after success, early
                // return or failure alike.
                main.post(() -> checking = false);
            }
        });
    }

    /**
     * Posts to the main thread so the worker can call it. The toast is skipped once closed or
     * while the activity is finishing or destroyed.
     */
    private void notifyUser(String message) {
        main.post(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Falls back to an explanatory dialog when no installed app handles the VIEW intent.
     */
    private void openWebsite() {
        if (closed || !idle.getAsBoolean()) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://quiz.example/#descargar-reloj")));
        } catch (ActivityNotFoundException ignored) {
            showFallback();
        }
    }

    /**
     * Dismissing runs the dismiss listener, which clears `dialogVisible`.
     */
    void pause() {
        if (prompt != null) prompt.dismiss();
    }

    void resume() {
    }

    void close() {
        // Set before anything else so tasks already posted to the main thread see it and show
        // nothing.
        closed = true;
        pause();
        // `shutdownNow` interrupts a running check and drops queued ones.
        worker.shutdownNow();
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces `prompt` with a new dialog, so `pause` and the buttons always act on the latest
     * one. With `withWebsite`, an extra button dismisses the dialog and then opens the web page.
     */
    private void panel(String titleText, String message, boolean withWebsite) {
        prompt = new Dialog(activity);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(28), dp(30), dp(28), dp(30));
        box.setBackgroundColor(WearActivity.BG);
        scroll.addView(box);
        TextView title = new TextView(activity);
        title.setText(titleText);
        title.setTextSize(17);
        title.setTextColor(WearActivity.LIME);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        TextView body = new TextView(activity);
        body.setText(message);
        body.setTextSize(13);
        body.setTextColor(0xffffffff);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, dp(12), 0, dp(12));
        box.addView(body);
        if (withWebsite) {
            Button primary = new Button(activity);
            primary.setText("Abrir web");
            primary.setAllCaps(false);
            box.addView(primary, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
            primary.setOnClickListener(v -> {
                // Dismissing first matters because `openWebsite` may open the fallback panel,
                // which overwrites `prompt`.
                prompt.dismiss();
                openWebsite();
            });
        }
        Button close = new Button(activity);
        close.setAllCaps(false);
        close.setText(withWebsite ? "Más tarde" : "Cerrar");
        box.addView(close, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        close.setOnClickListener(v -> prompt.dismiss());
        prompt.setContentView(scroll);
        // Any dismissal, whether by button, back action or `pause`, allows a later check to show a
        // dialog again.
        prompt.setOnDismissListener(v -> dialogVisible = false);
        prompt.show();
        // Window size and background are set after `show()`, with a null check on the window.
        if (prompt.getWindow() != null) {
            prompt.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            prompt.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * `versionName` comes from the metadata through `optString`, so a missing value inserts empty
     * text.
     */
    private void showPrompt(String name) {
        panel("Nueva versión", "CROMIVIO " + name + " disponible. Abre la web para "
                + "descargarla. Si el reloj no permite instalar APK, actualiza desde "
                + "un ordenador mediante ADB.", true);
    }

    /**
     * Shown when the web page cannot be opened; it has only a close button.
     */
    private void showFallback() {
        panel("Instalación no disponible", "Este reloj no tiene un navegador disponible. "
                + "Abre quiz.example/#descargar-reloj en un ordenador y sigue los pasos "
                + "de instalación por ADB.", false);
    }
}
