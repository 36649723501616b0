/*
 * Runs a watch client for a multiplayer colour-sequence memory game. The home page sends a join
 * request with a six-digit PIN and a name, and saves the returned pin and token in preferences.
 * Socket snapshots then arrive through the GameClient.Listener callbacks. state() stores each
 * snapshot and rebuilds or refreshes the board, and a 40 ms ticker calls frame() to work out the
 * status text, the lit pad and which pads are enabled from server times. Taps are sent with a
 * locally advanced answer index. The flags confirming and finishedView decide whether an incoming
 * snapshot may redraw the screen.
 */
package com.alrilia.simon;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearActivity extends Activity implements GameClient.Listener {
  /**
   * ARGB colours: BG is the page background and the button text colour, LIME is the accent and
   * button fill, and WHITE is the label text.
   */
  static final int BG = 0xFF101122;
  static final int LIME = 0xFFCEFA69;
  static final int WHITE = 0xFFF6F5FC;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * heading, status and score are nulled whenever the game screen is replaced, so frame() returns
   * early and state() knows to rebuild the board.
   */
  private LinearLayout root; private GameClient client; private WearUpdates updates; private TextView heading, status, score;
  private ColorBoard grid; private WearPodium podium; private Button join; private Button[] pads; private JSONObject state;
  /**
   * players and sequence keep their last values between snapshots; both are reset only in leave().
   */
  private JSONArray sequence = new JSONArray(), players = new JSONArray();
  // offset: server clock minus local clock, in seconds
  private String pin = "", token = ""; private int sequenceRound = -1, queuedRound = -1, queued = 0, epoch = 0; private double offset;
  /**
   * active is true between onStart and onStop; updateTick holds the elapsedRealtime of the last
   * periodic update check.
   */
  private boolean active = false, busy = false, finishedView = false, confirming = false; private long updateTick;

  /**
   * Converts dp to pixels with rounding, for example 5.5 dp at density 2.0 becomes 11 px.
   */
  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private TextView label(String s, int sp) { TextView v = new TextView(this); v.setText(s); v.setTextColor(WHITE); v.setTextSize(sp); v.setGravity(Gravity.CENTER); v.setIncludeFontPadding(false); return v; }
  private GradientDrawable background(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
  private Button button(String text, Runnable action) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(BG); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(6), 0, dp(6), 0); b.setBackground(background(LIME, 24)); b.setOnClickListener(v -> action.run()); return b; }
  /**
   * Clears root and returns a fresh vertical page inside a ScrollView. Rotary ACTION_SCROLL events
   * scroll by the negated axis value times 36 dp, so an axis value of -1 scrolls down 36 dp. Round
   * screens get wider side padding (30 dp against 18 dp) to keep content inside the circle.
   */
  private LinearLayout scrollPage() { root.removeAllViews(); ScrollView sv = new ScrollView(this); sv.setFillViewport(true); LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_HORIZONTAL); float side = getResources().getConfiguration().isScreenRound() ? 30 : 18; page.setPadding(dp(side), dp(28), dp(side), dp(32)); sv.addView(page); root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); sv.setOnGenericMotionListener((v, e) -> { if (e.getAction() != MotionEvent.ACTION_SCROLL) return false; sv.smoothScrollBy(0, (int)(-e.getAxisValue(MotionEvent.AXIS_SCROLL) * dp(36))); return true; }); return page; }
  /**
   * Negative heights such as MATCH_PARENT and WRAP_CONTENT pass through unscaled.
   */
  private void add(LinearLayout page, View view, int height) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, height >= 0 ? dp(height) : height); p.setMargins(0, dp(5), 0, dp(5)); page.addView(view, p); }

  // Update checks only run while idle: outside a room or on the final results.
  @Override public void onCreate(Bundle b) { super.onCreate(b); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(BG); setContentView(root); client = new GameClient(this); updates = new WearUpdates(this, client.http, () -> active && !busy && !confirming && (token.isEmpty() || (state != null && "finished".equals(state.optString("phase"))))); pin = getPreferences(MODE_PRIVATE).getString("pin", ""); token = getPreferences(MODE_PRIVATE).getString("token", ""); home(); }

  private void home() {
    // Pausing updates and clearing both flags keeps the idle check and state() from acting on a
    // screen that no longer exists.
    updates.pause(); finishedView = false; confirming = false;
    // Nulling these makes frame() a no-op on the home page and makes the next state() call rebuild
    // the game board.
    score = null; status = null; heading = null;
    LinearLayout page = scrollPage(); ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.pop_social_logo); logo.setContentDescription("Logo de CROMIVIO"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); add(page, logo, 48);
    TextView title = label("CROMIVIO", 19); title.setTextColor(LIME); title.setTypeface(null, android.graphics.Typeface.BOLD); add(page, title, 28);
    add(page, label("Entra con el PIN de la sala", 12), WRAP_CONTENT); EditText code = new EditText(this); code.setTextColor(WHITE); code.setHintTextColor(0xFFA4A6BA); code.setHint("PIN de 6 cifras"); code.setContentDescription("PIN de la sala, seis cifras"); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); code.setSingleLine(true); code.setTextSize(14); add(page, code, 48);
    EditText name = new EditText(this); name.setTextColor(WHITE); name.setHintTextColor(0xFFA4A6BA); name.setHint("Tu nombre"); name.setContentDescription("Tu nombre de jugador"); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); name.setSingleLine(true); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)}); name.setTextSize(14); name.setText(getPreferences(MODE_PRIVATE).getString("name", "")); add(page, name, 48);
    // The epoch captured in joinEpoch lets a join reply be dropped when leave() or onDestroy() has
    // bumped epoch since the request was sent. busy blocks a second join while one is pending. The
    // socket starts only while the activity is started; otherwise onStart() connects using the
    // saved pin and token.
    join = button("Entrar", () -> { String p = code.getText().toString().trim(), n = name.getText().toString().trim(); if (!p.matches("[0-9]{6}") || n.isEmpty()) { error("Introduce el PIN y tu nombre."); return; } if (busy) return; busy = true; join.setEnabled(false); join.setText("Conectando…"); int joinEpoch = ++epoch; getPreferences(MODE_PRIVATE).edit().putString("name", n).apply(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0); client.api(GameClient.json("action", "join", "pin", p, "name", n), j -> { if (joinEpoch != epoch || isDestroyed()) return; busy = false; pin = j.optString("pin"); token = j.optString("token"); getPreferences(MODE_PRIVATE).edit().putString("pin", pin).putString("token", token).apply(); game(); state(j); if (active) client.start(pin, token); }); });
    // The update button forces a check regardless of the idle condition passed to WearUpdates.
    add(page, join, 48); add(page, label("Crea la sala en salas-juego.example\nWear OS · 1.8.0", 11), WRAP_CONTENT); add(page, button("Buscar actualización", () -> updates.check(true)), 48);
  }

  /**
   * Builds the play screen with the heading, status, a square board and the score. The board side
   * is the smaller of 74% of the width and 68% of the height in dp; a 192×192 dp screen gives
   * min(142.08, 130.56) = 130.56 dp. The podium is stacked over the colour grid in the same
   * FrameLayout. The pad count comes from the last snapshot, defaulting to 4.
   */
  private void game() { updates.pause(); confirming = false; finishedView = false; root.removeAllViews(); heading = label("Sala " + pin, 11); status = label("Conectando…", 12); score = label("", 11); root.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, dp(17))); root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, dp(21))); float scale = getResources().getDisplayMetrics().density; int side = dp(Math.min(getResources().getDisplayMetrics().widthPixels / scale * 0.74f, getResources().getDisplayMetrics().heightPixels / scale * 0.68f)); FrameLayout play = new FrameLayout(this); root.addView(play, new LinearLayout.LayoutParams(side, side)); grid = new ColorBoard(this, this::tap); play.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); podium = new WearPodium(this, pin, client); play.addView(podium, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); pads = grid.pads(); if (state != null) grid.count(state.optInt("colorCount", 4)); root.addView(score, new LinearLayout.LayoutParams(MATCH_PARENT, dp(20))); }

  /**
   * Players, the clock offset and the sequence are updated before the confirming check, so the
   * leave dialog still tracks server time. A sequence is kept only when the snapshot's array is
   * non-empty, and sequenceRound records which round it came from. For example, server now 1000.5
   * and local 1000.0 give an offset of 0.5 s. A missing sequence or now field makes getJSONArray
   * or getDouble throw, which is reported through error().
   */
  @Override public void state(JSONObject next) { try { if (!next.isNull("players")) players = next.getJSONArray("players"); state = next; offset = next.getDouble("now") - System.currentTimeMillis() / 1000.0; JSONArray s = next.getJSONArray("sequence"); if (s.length() > 0) { sequence = s; sequenceRound = next.optInt("round"); } if (confirming) return; if ("finished".equals(next.optString("phase"))) { results(); return; } if (heading == null || finishedView) game(); grid.count(next.optInt("colorCount", 4)); if (WearPodium.visible(next.optString("phase"))) podium.render(players); frame(); } catch (JSONException e) { error("No se pudo leer la partida."); } }

  private void results() {
    // With phase finished, the idle condition given to WearUpdates holds, so an update check can
    // run here. The screen is also allowed to sleep.
    finishedView = true; updates.check(false); score = null; status = null; heading = null; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout page = scrollPage(); TextView head = label("GANADOR", 16); head.setTextColor(LIME); add(page, head, 24);
    // In team games the team winner and summary come first; the player block below is then
    // labelled as the best individual.
    if (state.optInt("teamCount") > 0) { add(page, label(TeamBoard.winner(state.optJSONArray("teams")), 18), WRAP_CONTENT); add(page, label(TeamBoard.summary(state.optJSONArray("teams"), state.optJSONObject("me"), players), 12), WRAP_CONTENT); add(page, label("Mejor jugador individual", 12), WRAP_CONTENT); }
    // Treats the first player entry as the leader and counts the entries with the same score.
    // Scores 50, 50, 30 give top = 2, so the shared-top-score text is shown instead of a name.
    JSONObject first = players.optJSONObject(0); int top = 0; if (first != null) for (int i = 0; i < players.length(); i++) { JSONObject p = players.optJSONObject(i); if (p != null && p.optInt("score") == first.optInt("score")) top++; }
    // The tie heading is used only when there are no teams.
    if (top > 1 && state.optInt("teamCount") == 0) head.setText("EMPATE EN CABEZA");
    add(page, label(first == null ? "Partida terminada" : top > 1 ? "Puntuación más alta compartida" : first.optString("name"), top > 1 ? 14 : 22), WRAP_CONTENT); if (first != null) add(page, label(first.optInt("score") + " puntos", 14), 24);
    JSONObject me = state.optJSONObject("me"); if (me != null) add(page, label("Tu puntuación: " + me.optInt("score"), 13), WRAP_CONTENT);
    // A separate podium instance is built for the results page, because scrollPage() removed the
    // game screen's podium.
    WearPodium result = new WearPodium(this, pin, client); result.render(players); result.setVisibility(View.VISIBLE); add(page, result, WRAP_CONTENT);
    // Prizes are numbered by array position, and blank entries are skipped without renumbering:
    // ["A", "", "C"] shows "1. A" and "3. C".
    JSONObject brand = state.optJSONObject("branding"); if (brand != null && brand.optJSONArray("prizes") != null) { JSONArray prizes = brand.optJSONArray("prizes"); for (int i = 0; i < prizes.length(); i++) if (!prizes.optString(i).isEmpty()) add(page, label((i + 1) + ". " + prizes.optString(i), 12), WRAP_CONTENT); }
    add(page, button("Otra partida", this::leave), 48);
  }

  /**
   * Estimated server time in seconds: the local clock plus the offset from the last snapshot.
   */
  private double now() { return System.currentTimeMillis() / 1000.0 + offset; }
  private boolean canAnswer() { JSONObject me = state == null ? null : state.optJSONObject("me"); return me != null && RoundClock.canAnswer(state.optString("phase"), me.optString("status"), client.ready(), now(), state.optDouble("answerAt"), state.optDouble("endAt")); }

  /**
   * Picks the status message in priority order: reconnecting, lobby, paused results, eliminated,
   * results countdown, pre-start countdown, observe, answer window, correct, wrong, then waiting.
   * Countdowns round up, so 2.3 s left shows 3. During the observe window a pad is lit only when
   * the stored sequence belongs to the current round, so an old sequence is never replayed. The
   * grid's content description is set only when the text differs, so the 40 ms ticker does not
   * reset it on every frame.
   */
  private void frame() { if (state == null || status == null || confirming) return; String phase = state.optString("phase"); double now = now(); JSONObject me = state.optJSONObject("me"); String message; int bright = -1; if (!client.ready()) message = "Reconectando…"; else if ("lobby".equals(phase)) message = "Esperando al anfitrión"; else if ("results".equals(phase) && state.optBoolean("matchPause")) message = "Esperando nueva partida"; else if (me != null && "eliminated".equals(me.optString("status"))) message = "Eliminado · Espectador"; else if ("results".equals(phase)) message = state.optBoolean("streamer") ? "Esperando al anfitrión" : "Siguiente en " + Math.max(0, (int)Math.ceil(state.optDouble("nextAt") - now)) + " s"; else if (now < state.optDouble("start")) message = "Prepárate · " + (int)Math.ceil(state.optDouble("start") - now); else if (now < state.optDouble("answerAt")) { int i = RoundClock.lit(now, state.optDouble("start"), state.optDouble("answerAt"), sequence.length()); if (i >= 0 && sequenceRound == state.optInt("round")) bright = sequence.optInt(i, -1); message = "Observa"; } else if (canAnswer()) message = "Repite · " + Math.max(0, (int)Math.ceil(state.optDouble("endAt") - now)) + " s"; else if (me != null && "correct".equals(me.optString("status"))) message = "¡Correcto! +" + me.optInt("earned"); else if (me != null && "wrong".equals(me.optString("status"))) message = "Color incorrecto"; else message = "Esperando resultados"; if (WearPodium.visible(phase) && podium.getVisibility() != View.VISIBLE) podium.render(players); boolean showingPlayers = state.optBoolean("host") && state.optBoolean("streamer"); podium.concentrate(phase, grid, heading, status, score, showingPlayers); if (showingPlayers && "playing".equals(phase)) message = "Juegan los participantes"; if (!message.contentEquals(grid.getContentDescription() == null ? "" : grid.getContentDescription())) grid.setContentDescription(message); heading.setText(("fresh".equals(state.optString("gameMode")) ? "Secuencia nueva · " : "") + WearRoundLabel.text(pin, state.optInt("round"), state.optInt("totalRounds"), state.optInt("tournamentMatches", 1), state.optInt("roundsPerMatch", 1)));
    // Pads beyond the colour count are hidden. Alpha is 1 for the lit pad, 0.95 when answering is
    // allowed and 0.25 otherwise. Team 2, score 40 and progress 3 of 5 give "Eq. 2 · 40 pts ·
    // 3/5". The screen is kept on only while started, playing and not eliminated.
    status.setText(message); boolean allowed = canAnswer(); for (int i = 0; i < pads.length; i++) { pads[i].setVisibility(i < grid.count() ? View.VISIBLE : View.GONE); pads[i].setEnabled(allowed); pads[i].setAlpha(i == bright ? 1 : allowed ? .95f : .25f); } if (me != null) score.setText((me.optInt("team") > 0 ? "Eq. " + me.optInt("team") + " · " : "") + me.optInt("score") + " pts · " + me.optInt("progress") + "/" + state.optInt("length")); if (active && "playing".equals(phase) && me != null && !"eliminated".equals(me.optString("status"))) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
  /**
   * Sends each tap with its own answer index, running ahead of the server's progress so fast taps
   * do not reuse one. A new round reseeds queued from progress, and the max() catches up if the
   * server moved further. With progress 2, two quick taps send indexes 2 and 3. Taps stop at the
   * sequence length, and queued advances and the haptic fires only when send() succeeds.
   */
  private void tap(int color) { if (!canAnswer() || color < 0 || color >= grid.count()) return; JSONObject me = state.optJSONObject("me"); int round = state.optInt("round"); if (queuedRound != round) { queuedRound = round; queued = me.optInt("progress"); } queued = Math.max(queued, me.optInt("progress")); if (queued >= state.optInt("length")) return; if (client.send(GameClient.json("action", "tap", "round", round, "index", queued, "color", color))) { queued++; pads[color].performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); } }
  /**
   * A dropped connection clears queuedRound, so the next tap restarts from server progress rather
   * than a possibly unsent index.
   */
  @Override public void connection(boolean open) { if (!open) queuedRound = -1; frame(); }
  /**
   * Re-enables the join button and rewinds queued to the server's progress, so the next tap sends
   * from the index the server last reported. The toast appears only while the activity is started.
   */
  @Override public void error(String message) { busy = false; if (join != null) { join.setEnabled(true); join.setText("Entrar"); } if (state != null && state.optJSONObject("me") != null) queued = state.optJSONObject("me").optInt("progress"); if (active) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
  /**
   * Bumping epoch drops any join reply still pending. Removing pin and token from preferences
   * stops onStart() from reconnecting to this room.
   */
  private void leave() { epoch++; client.stop(); token = ""; pin = ""; state = null; sequence = new JSONArray(); players = new JSONArray(); queuedRound = -1; sequenceRound = -1; getPreferences(MODE_PRIVATE).edit().remove("pin").remove("token").apply(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); home(); }

  @Override public void onBackPressed() {
    // Outside a room, back keeps its default behaviour.
    if (token.isEmpty()) { super.onBackPressed(); return; }
    // A second back while the dialog is open returns to the board, or to the results page if the
    // game has finished.
    if (confirming) { game(); if (state != null && "finished".equals(state.optString("phase"))) results(); return; }
    // Setting confirming first stops state() and frame() from drawing over the dialog page.
    confirming = true; LinearLayout page = scrollPage(); add(page, label("¿Salir de la sala?", 16), WRAP_CONTENT); add(page, button("Seguir jugando", () -> { game(); if (state != null && "finished".equals(state.optString("phase"))) results(); }), 48); add(page, button("Salir", this::leave), 48);
  }

  /**
   * The ticker starts before reconnecting, and a saved token rebuilds the board and reopens the
   * socket.
   */
  @Override protected void onStart() { super.onStart(); active = true; main.post(ticker); if (!token.isEmpty()) { game(); client.start(pin, token); } updates.check(false); }
  /**
   * Stopping the socket and the ticker here is what makes onStart() reconnect on return.
   */
  @Override protected void onStop() { active = false; updates.pause(); main.removeCallbacks(ticker); client.stop(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onStop(); }
  @Override protected void onResume() { super.onResume(); updates.resume(); }
  /**
   * Bumping epoch makes a join reply that arrives after destruction return early.
   */
  @Override protected void onDestroy() { epoch++; updates.close(); client.close(); super.onDestroy(); }
  /**
   * Redraws every 40 ms and runs an update check at most once per 60 seconds of elapsed time. It
   * stops rescheduling itself once the activity is no longer started.
   */
  private final Runnable ticker = new Runnable() { @Override public void run() { frame(); if (SystemClock.elapsedRealtime() - updateTick > 60000) { updateTick = SystemClock.elapsedRealtime(); updates.check(false); } if (active) main.postDelayed(this, 40); } };
}
