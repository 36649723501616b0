/*
 * Shows a leaderboard panel of up to three players on the watch, and swaps it with a separate
 * board view by game phase. `render` takes a JSON array of player objects, sorts them by score and
 * keeps the top three. It rebuilds the rows only when that list differs from the last one drawn.
 * Each row shows a shared rank, avatar text or an initial, the name and the score. When a row has
 * no avatar text and a client exists, a player photo is fetched in the background, swapped in on
 * the main thread and kept in a small cache keyed by name.
 */
package com.alrilia.simon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class WearPodium extends LinearLayout {
    /**
     * String form of the last leader list drawn; `render` compares against it so identical updates
     * leave the existing rows and any pending photo loads untouched.
     */
    private String rendered = "";
    /**
     * OkHttp callbacks run off the UI thread, so decoded photos are posted through this handler
     * before any view or cache is touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * `LruCache` counts each entry as 1 by default, so this holds at most six bitmaps, keyed by
     * player name.
     */
    private final LruCache<String, Bitmap> photos = new LruCache<>(6);
    /**
     * Sent as the `pin` query parameter of every photo request.
     */
    private final String pin;
    /**
     * May be null, in which case no photo is ever requested and rows keep their initials.
     */
    private final GameClient client;

    WearPodium(Context context, String pin, GameClient client) {
        super(context);
        this.pin = pin;
        this.client = client;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Starts hidden until `phase` or `concentrate` reports a results or finished phase.
        setVisibility(GONE);
    }

    /**
     * Converts density-independent units to pixels, e.g. 24 at density 2.0 gives 48 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Non-object entries are skipped and a null array gives an empty list. Missing scores count as
     * 0 through `optInt`. The sort is descending and stable, so ties keep their input order. The
     * result is a view of at most the first three, e.g. five players yield the three highest.
     */
    static List<JSONObject> leaders(JSONArray source) {
        List<JSONObject> values = new ArrayList<>();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject value = source.optJSONObject(index);
                if (value != null) values.add(value);
            }
        }
        values.sort((first, second) -> Integer.compare(second.optInt("score"), first.optInt("score")));
        return values.subList(0, Math.min(3, values.size()));
    }

    // Players with equal scores share the same place.
    static int rank(List<JSONObject> values, int position) {
        // Walks from the top to `position` and moves the rank to index + 1 whenever a score
        // differs from the one before it. For example, scores 50, 50, 40 give ranks 1, 1, 3. This
        // expects the list sorted descending and `position` below its size.
        int rank = 1;
        for (int index = 1; index <= position; index++) {
            if (values.get(index).optInt("score") != values.get(index - 1).optInt("score")) {
                rank = index + 1;
            }
        }
        return rank;
    }

    /**
     * Only "results" and "finished" show the podium; every other phase, including null, hides it.
     */
    static boolean visible(String phase) {
        return "results".equals(phase) || "finished".equals(phase);
    }

    /**
     * Keeps the podium and the board mutually exclusive: exactly one of them is visible after this
     * call.
     */
    void phase(String phase, View board) {
        boolean show = visible(phase);
        setVisibility(show ? VISIBLE : GONE);
        board.setVisibility(show ? GONE : VISIBLE);
    }

    /**
     * In "playing" and "results", heading and score are hidden. Status is hidden in "results". In
     * "playing", status is hidden unless showingPlayers is set, and then the board is hidden
     * instead. The board line must stay after phase(), which would otherwise make the board
     * visible again during "playing".
     */
    void concentrate(String phase, View board, View heading, View status, View score, boolean showingPlayers) {
        phase(phase, board);
        boolean immersive = "playing".equals(phase) || "results".equals(phase);
        heading.setVisibility(immersive ? GONE : VISIBLE);
        score.setVisibility(immersive ? GONE : VISIBLE);
        status.setVisibility((immersive && (!showingPlayers || !"playing".equals(phase))) ? GONE : VISIBLE);
        if (showingPlayers && "playing".equals(phase)) board.setVisibility(GONE);
    }

    void render(JSONArray source) {
        List<JSONObject> values = leaders(source);
        // Lists with the same players, scores and order give the same string, so repeated polls
        // with unchanged standings return early.
        String key = values.toString();
        if (key.equals(rendered)) return;
        rendered = key;
        // Rows are rebuilt from scratch rather than updated in place.
        removeAllViews();
        TextView title = label("EN CABEZA", 10, WearActivity.LIME);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dp(14)));
        // With no players, only the title and a placeholder line are shown.
        if (values.isEmpty()) {
            TextView empty = label("Sin jugadores", 11, WearActivity.WHITE);
            empty.setGravity(Gravity.CENTER);
            addView(empty);
            return;
        }
        for (int index = 0; index < values.size(); index++) {
            JSONObject value = values.get(index);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(3), dp(2), dp(3), dp(2));
            GradientDrawable shape = new GradientDrawable();
            // The top row gets a different background colour from the others.
            shape.setColor(index == 0 ? 0xff343c29 : 0xff20243b);
            shape.setCornerRadius(dp(8));
            row.setBackground(shape);
            row.addView(label("#" + rank(values, index), 11, WearActivity.LIME), new LayoutParams(dp(23), LayoutParams.WRAP_CONTENT));
            String name = value.optString("name");
            // `isNull` is also true for a missing key, so an absent or JSON-null avatar becomes an
            // empty string.
            String avatar = value.isNull("avatar") ? "" : value.optString("avatar");
            FrameLayout avatarHost = new FrameLayout(getContext());
            // Avatar text is shown at 18 sp when present. Otherwise the first code point of the
            // name is shown at 14 sp, and `offsetByCodePoints` keeps a surrogate pair such as an
            // emoji whole. An empty name shows "?".
            TextView initials = label(
                    avatar.isEmpty()
                            ? (name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)))
                            : avatar,
                    avatar.isEmpty() ? 14 : 18,
                    WearActivity.WHITE);
            initials.setGravity(Gravity.CENTER);
            avatarHost.addView(initials, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            row.addView(avatarHost, new LayoutParams(dp(24), dp(24)));
            // The photo view is stacked over the initials in the same frame, so the initials stay
            // visible until a bitmap is set.
            if (avatar.isEmpty() && client != null) {
                ImageView photo = new ImageView(getContext());
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                avatarHost.addView(photo, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                // A cache hit shows the photo at once with no network request.
                Bitmap cached = photos.get(name);
                if (cached != null) {
                    photo.setImageBitmap(cached);
                    initials.setVisibility(GONE);
                } else {
                    load(name, photo, initials);
                }
            }
            LinearLayout meta = new LinearLayout(getContext());
            meta.setOrientation(VERTICAL);
            meta.setPadding(dp(4), 0, 0, 0);
            TextView namePlate = label(name, 10, WearActivity.WHITE);
            namePlate.setSingleLine(true);
            namePlate.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(namePlate);
            meta.addView(label(value.optInt("score") + " pts", 9, 0xffd2d7e6));
            row.addView(meta, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // The row is announced as a single accessibility item carrying rank, name and score.
            row.setContentDescription("Puesto " + rank(values, index) + ". " + name + ". "
                    + value.optInt("score") + " puntos.");
            row.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            LayoutParams parameters = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dp(28));
            parameters.setMargins(0, dp(2), 0, 0);
            addView(row, parameters);
        }
    }

    /**
     * Builds the request URL with `HttpUrl`, which encodes `pin` and `name` as query values, and
     * enqueues it asynchronously. A failed call changes nothing, so the initials remain.
     */
    private void load(String name, ImageView photo, TextView fallback) {
        HttpUrl link = HttpUrl.get("https://quiz.example/player-photo.php")
                .newBuilder()
                .addQueryParameter("pin", pin)
                .addQueryParameter("name", name)
                .build();
        client.http.newCall(new Request.Builder().url(link).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
            }

            @Override public void onResponse(Call call, Response response) {
                // The try-with-resources closes the response on every path, including the early
                // returns.
                try (response) {
                    if (!response.isSuccessful()) return;
                    byte[] data = response.body().bytes();
                    // Photos larger than 1 MiB are ignored.
                    if (data.length > 1024 * 1024) return;
                    // `decodeByteArray` returns null for data it cannot decode, and the row then
                    // keeps its initials.
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (image == null) return;
                    // Cache write and view update both happen on the main thread.
                    main.post(() -> {
                        photos.put(name, image);
                        photo.setImageBitmap(image);
                        fallback.setVisibility(GONE);
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }
}
