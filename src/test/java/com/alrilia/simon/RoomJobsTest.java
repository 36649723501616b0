/*
 * Runs WearActivity as Robolectric builds it against a GameServer made from stubs/settings.json,
 * and plays through joining, watching and repeating a round, scoring, elimination, the podium,
 * final standings, leaving by back and reconnecting. GameServer keeps its rounds on the wall clock
 * and ticks every 100 ms on its own thread, so the tests wait in real time through Screen.await,
 * which idles the main looper between polls and fails after 20 seconds. GameServer holds the very
 * room objects of settings, so a test edits a room here and then calls open(). Messages the app
 * sent over the socket are read back from GameServer.received.
 */
package com.alrilia.simon;

import static com.alrilia.simon.Screen.await;
import static com.alrilia.simon.Screen.find;
import static com.alrilia.simon.Screen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import stubs.GameServer;

/** Jobs 2 to 8 through WearActivity as the manifest starts it, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    /**
     * Parsed again before each test, so one test's room edits never reach the next.
     */
    private JSONObject settings;
    /**
     * Built once by open(); a test may close it and set it to null to make later joins fail to
     * connect.
     */
    private GameServer server;
    private ActivityController<WearActivity> controller;
    private WearActivity activity;

    @Before public void settings() throws Exception {
        settings = new JSONObject(Files.readString(Path.of("stubs/settings.json")));
        // The update tests show that versionCode 180 gives the toast "Ya tienes la última
        // versión." and no dialog, so the check on start leaves the room screens uncovered.
        settings.getJSONObject("update").put("versionCode", 180);
        JSONArray rooms = settings.getJSONArray("rooms");
        // These are seconds on GameServer's clock. A round opens for answers prepare + watch ×
        // length seconds after it starts and stays open for answer seconds. Within a match, the
        // next round starts itself pause seconds after the results.
        for (int i = 0; i < rooms.length(); i++) rooms.getJSONObject(i).put("prepare", 1).put("answer", 3).put("pause", 2);
    }

    @After public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.close();
    }

    private JSONObject room(String pin) throws Exception {
        JSONArray rooms = settings.getJSONArray("rooms");
        // The loop has no bound: a pin not in the list ends in a JSONException once i passes the
        // array's end, so the test fails instead of getting null.
        for (int i = 0; ; i++) if (rooms.getJSONObject(i).getString("pin").equals(pin)) return rooms.getJSONObject(i);
    }

    /**
     * setup() runs create, start and resume, so the activity is on screen when this returns.
     */
    private void open() throws Exception {
        if (server == null) server = new GameServer(settings);
        controller = Robolectric.buildActivity(WearActivity.class).setup();
        activity = controller.get();
    }

    private View root() { return activity.findViewById(android.R.id.content); }

    /**
     * The fields are found by their hint texts. Bad input is refused at once, as the next test
     * reads the toast without waiting, while answers from the server must be awaited.
     */
    private void join(String pin, String name) {
        find(root(), EditText.class, "PIN de 6 cifras").setText(pin);
        find(root(), EditText.class, "Tu nombre").setText(name);
        find(root(), Button.class, "Entrar").performClick();
    }

    /** The board announces the status line, which stays set while immersive phases hide it. */
    private String status() {
        ColorBoard board = find(root(), ColorBoard.class, null);
        // Gives an empty string before the board exists, so waitFor can poll this while the home
        // screen is still shown.
        return board == null ? "" : String.valueOf(board.getContentDescription());
    }

    /**
     * Screen.shows skips views that are not VISIBLE, so the board's description is checked on its
     * own for phases that hide the status line.
     */
    private void waitFor(String text) throws InterruptedException { await(() -> shows(root(), text) || status().startsWith(text)); }

    /** Another player, joined over the API as the app does, who never plays. */
    private void other(String pin, String name) throws Exception {
        // Posts the same JSON join body the app sends. GameServer adds a player who never
        // subscribes; send() skips a player without a socket, and with no taps that player stays
        // at 0 points.
        new OkHttpClient().newCall(new Request.Builder().url(GameClient.BASE + "api.php").post(RequestBody.create(
                GameClient.json("action", "join", "pin", pin, "name", name).toString(), MediaType.get("application/json")))
                .build()).execute().close();
    }

    private Button[] pads() { return find(root(), ColorBoard.class, null).pads(); }

    /**
     * The tests expect this to equal the room's colour count: 4 in room 111111 and 6 in room
     * 222222.
     */
    private long shownPads() { return java.util.Arrays.stream(pads()).filter(pad -> pad.getVisibility() == View.VISIBLE).count(); }

    /** Watches the lit pads through "Observa", as a player does, and returns them in order. */
    private List<Integer> watch() throws InterruptedException {
        waitFor("Observa");
        List<Integer> seen = new ArrayList<>();
        int[] last = {-1};
        await(() -> {
            int lit = -1;
            // A pad counts as lit only at alpha exactly 1; if several were, the highest index
            // would win.
            for (int i = 0; i < pads().length; i++) if (pads()[i].getAlpha() == 1f) lit = i;
            // A colour is recorded only when the lit pad changes. RulesTest shows each slot ending
            // in a dark part, which sets last back to -1, so a colour repeated in a row is counted
            // twice, provided a poll lands in that gap.
            if (lit >= 0 && lit != last[0]) seen.add(lit);
            last[0] = lit;
            // Ends once "Observa" is no longer shown, which means the watching part is over.
            return !shows(root(), "Observa");
        });
        return seen;
    }

    private void repeat(List<Integer> colors) throws InterruptedException {
        // Waits for the answer phase, because GameServer ignores taps before answerAt or at or
        // after endAt.
        waitFor("Repite · ");
        for (int color : colors) pads()[color].performClick();
    }

    private List<JSONObject> received(String action) {
        List<JSONObject> out = new ArrayList<>();
        // GameServer's socket thread appends to this list, so it is read under the list's own
        // lock; iterating a synchronized list without that lock can throw
        // ConcurrentModificationException.
        synchronized (server.received) { for (JSONObject m : server.received) if (action.equals(m.optString("action"))) out.add(m); }
        return out;
    }

    @Test public void joinsRoomAndSubscribes() throws Exception {
        open();
        join("111111", "Ana");
        waitFor("Esperando al anfitrión");
        assertTrue(shows(root(), "Sala 111111"));
        JSONObject subscribe = received("subscribe").get(0);
        assertEquals("111111", subscribe.getString("pin"));
        // getPreferences(0) opens the file named after the activity class, "WearActivity", which
        // is the same file HomeTest writes the name to; the subscribe must carry the token saved
        // there.
        assertEquals(activity.getPreferences(0).getString("token", ""), subscribe.getString("token"));
        // Nine is the upper bound RoomColors.count gives in RulesTest.
        assertEquals(9, subscribe.getInt("maxColors"));
    }

    @Test public void joinRefusesBadInputUnknownRoomAndMissingServer() throws Exception {
        open();
        // A five-digit PIN is refused without a server call, and so is a name of blanks, with the
        // same toast.
        join("12345", "Ana");
        assertEquals("Introduce el PIN y tu nombre.", ShadowToast.getTextOfLatestToast());
        join("123456", " ");
        assertEquals("Introduce el PIN y tu nombre.", ShadowToast.getTextOfLatestToast());
        // GameServer answers an unknown pin with 404 and this exact error text, which the app is
        // expected to show as a toast and then enable the button again.
        join("999999", "Ana");
        await(() -> "No hay ninguna sala con ese PIN.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find(root(), Button.class, "Entrar").isEnabled());
        server.close();
        // Set to null so the @After step skips closing it again; the next join then cannot
        // connect.
        server = null;
        join("111111", "Ana");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("No se puede conectar"));
        assertTrue(shows(root(), "Entrar"));
    }

    @Test public void watchesRoundOnBoardOfRoomColours() throws Exception {
        open();
        join("111111", "Ana");
        waitFor("Esperando al anfitrión");
        // In the lobby the sequence is empty, so the line reads progress 0 of length 0.
        TextView score = find(root(), TextView.class, "0 pts · 0/0");
        // GameServer starts round 1 and broadcasts the new state to every subscribed player.
        server.command("start 111111");
        waitFor("Prepárate · ");
        // Three colours are expected in round 1, and the score line then shows 0 of 3.
        assertEquals(3, watch().size());
        assertTrue(shows(root(), "Repite · "));
        assertEquals("Ronda 1 / 3", find(root(), TextView.class, "Ronda 1 / 3").getText().toString());
        assertEquals("0 pts · 0/3", score.getText().toString());
        assertEquals(4, shownPads());
    }

    @Test public void freshModeWithTeamsShowsItsHeadingAndSixPads() throws Exception {
        open();
        join("222222", "Ana");
        server.command("start 222222");
        waitFor("Prepárate · ");
        assertTrue(find(root(), TextView.class, "Secuencia nueva · Partida 1/2 · Ronda 1/2") != null);
        // GameServer gives each non-host joiner team (number of non-hosts already in the room %
        // teams) + 1, so the first one gets team 1.
        assertTrue(find(root(), TextView.class, "Eq. 1 · 0 pts · 0/3") != null);
        assertEquals(6, shownPads());
    }

    @Test public void repeatsSequenceAndStandInJudgesIt() throws Exception {
        open();
        join("111111", "Ana");
        server.command("start 111111");
        List<Integer> sequence = watch();
        repeat(sequence);
        // GameServer awards 10 per colour plus the whole seconds left, rounded up. For example, 3
        // colours with 2.3 s left gives 30 + 3 = 33, so only the prefix is fixed.
        waitFor("¡Correcto! +");
        List<JSONObject> taps = received("tap");
        // GameServer counts a tap only when its index equals the player's progress, so three taps
        // with indexes 0, 1 and 2 in round 1 are expected, each with the colour watched.
        assertEquals(3, taps.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(1, taps.get(i).getInt("round"));
            assertEquals(i, taps.get(i).getInt("index"));
            assertEquals((int) sequence.get(i), taps.get(i).getInt("color"));
        }
    }

    @Test public void wrongColourThenEliminated() throws Exception {
        open();
        join("222222", "Ana");
        server.command("start 222222");
        List<Integer> sequence = watch();
        // Adding 1 modulo 6 always gives a different pad among the 6 of room 222222, so the first
        // tap is wrong.
        repeat(List.of((sequence.get(0) + 1) % 6));
        waitFor("Color incorrecto");
        // GameServer eliminates only in endRound, once the answer window has closed and only when
        // the room's eliminate setting is true, so this status comes after the wrong-colour one.
        waitFor("Eliminado · Espectador");
    }

    @Test public void resultsShowPodiumWithPhotoAndCountdown() throws Exception {
        open();
        // Two players join over the API before the app and never play, so both stay at 0 points.
        other("111111", "Bea");
        other("111111", "Carlos");
        join("111111", "Ana");
        server.command("start 111111");
        repeat(watch());
        waitFor("Siguiente en ");
        WearPodium podium = find(root(), WearPodium.class, null);
        assertEquals(View.VISIBLE, podium.getVisibility());
        assertTrue(shows(podium, "Puesto 1. Ana."));
        // Players tied at 0 share a rank: the two entries after the winner both read second place.
        assertTrue(shows(podium, "Puesto 2. Bea. 0 puntos."));
        assertTrue(shows(podium, "Puesto 2. Carlos. 0 puntos."));
        // Avatars come from the room's avatars map in settings.json, which GameServer sends in
        // each player entry.
        assertTrue(shows(podium, "🦊"));
        assertTrue(Screen.texts(podium).contains("C"));
        ImageView photo = find(podium, ImageView.class, null);
        // The photo loads after the podium appears, from player-photo.php, which GameServer serves
        // out of stubs/photos.
        await(() -> photo.getDrawable() != null);
        // Once the photo is loaded, the sibling at index 0 in the photo's parent is expected to be
        // GONE.
        assertEquals(View.GONE, ((android.view.ViewGroup) photo.getParent()).getChildAt(0).getVisibility());
    }

    @Test public void tournamentPausesBetweenMatchesAndStreamerHostWatches() throws Exception {
        // With one round per match, each round ends a match, so GameServer leaves nextAt at 0 and
        // the room waits in results until it is started again.
        room("222222").put("roundsPerMatch", 1);
        open();
        join("222222", "Ana");
        server.command("start 222222");
        repeat(watch());
        waitFor("Esperando nueva partida");
        activity.onBackPressed();
        find(root(), Button.class, "Salir").performClick();
        // A participant joins first. The app then joins with the name this room lists as host, so
        // GameServer marks it host: no team, no place in the ranking, and its taps are ignored.
        other("333333", "Ana");
        join("333333", "Presentador");
        server.command("start 333333");
        waitFor("Juegan los participantes");
        assertEquals(View.GONE, find(root(), ColorBoard.class, null).getVisibility());
    }

    @Test public void finalResultsWithPrizesThenAnotherGame() throws Exception {
        // With one round in all, endRound moves the room straight to finished.
        room("111111").put("tournamentMatches", 1).put("roundsPerMatch", 1);
        open();
        join("111111", "Ana");
        server.command("start 111111");
        repeat(watch());
        waitFor("GANADOR");
        assertTrue(shows(root(), "Tu puntuación: "));
        assertTrue(shows(root(), "1. Camiseta CROMIVIO"));
        assertTrue(shows(root(), "2. Taza"));
        // Only two prize lines are expected, taken from the room's prizes array that GameServer
        // sends under branding.
        assertFalse(shows(root(), "3. "));
        find(root(), Button.class, "Otra partida").performClick();
        assertTrue(shows(root(), "Entrar"));
        // Starting another game is expected to clear the saved token.
        assertEquals("", activity.getPreferences(0).getString("token", ""));
    }

    @Test public void finalResultsOfTeamsAndOfATie() throws Exception {
        room("222222").put("tournamentMatches", 1).put("roundsPerMatch", 1).put("eliminate", false);
        room("111111").put("tournamentMatches", 1).put("roundsPerMatch", 1);
        open();
        // Teams go to non-hosts in joining order, so the app's player is on team 1 and the second
        // player on team 2 when the room has two teams.
        join("222222", "Ana");
        waitFor("Esperando al anfitrión");
        other("222222", "Bea");
        server.command("start 222222");
        repeat(watch());
        waitFor("EQUIPO GANADOR\nRojos\n");
        assertTrue(shows(root(), "CLASIFICACIÓN POR EQUIPOS\nTu equipo: Rojos\nRojos · "));
        activity.onBackPressed();
        find(root(), Button.class, "Salir").performClick();
        join("111111", "Ana");
        other("111111", "Bea");
        server.command("start 111111");
        // Nobody repeats the sequence, so both players end the single round with 0 points, a tie
        // for first place.
        watch();
        waitFor("EMPATE EN CABEZA");
    }

    @Test public void backAsksBeforeLeavingTheRoom() throws Exception {
        open();
        join("222222", "Ana");
        waitFor("Esperando al anfitrión");
        activity.onBackPressed();
        // Back on a room screen asks first instead of leaving.
        assertTrue(shows(root(), "¿Salir de la sala?"));
        find(root(), Button.class, "Seguir jugando").performClick();
        waitFor("Esperando al anfitrión");
        // Going back to the game restores all 6 pads of room 222222.
        assertEquals(6, shownPads());
        activity.onBackPressed();
        find(root(), Button.class, "Salir").performClick();
        assertTrue(shows(root(), "Entrar"));
        assertFalse(activity.isFinishing());
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void reconnectsAfterLossAndRejoinsAfterRestart() throws Exception {
        open();
        join("111111", "Ana");
        waitFor("Esperando al anfitrión");
        // Closes every player socket with code 1001. The app is expected to show "Reconectando…"
        // and subscribe again, which makes the second subscribe.
        server.command("drop");
        waitFor("Reconectando…");
        waitFor("Esperando al anfitrión");
        assertEquals(2, received("subscribe").size());
        // Stopping without destroying, then building a new activity, acts as a restart. The new
        // activity must subscribe a third time with the token saved at the first join, so
        // GameServer still finds the player.
        controller.pause().stop();
        controller = Robolectric.buildActivity(WearActivity.class).setup();
        activity = controller.get();
        waitFor("Esperando al anfitrión");
        List<JSONObject> subscribes = received("subscribe");
        assertEquals(3, subscribes.size());
        assertEquals(subscribes.get(0).getString("token"), subscribes.get(2).getString("token"));
    }
}
