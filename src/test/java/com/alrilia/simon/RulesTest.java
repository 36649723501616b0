/*
 * Checks, with no server, the helpers the room screens depend on: RoundClock's answer window and
 * lit-pad timing, WearRoundLabel's heading, RoomColors' pad count, grid and text colour,
 * TeamBoard's texts and WearPodium's ranking. Each test feeds fixed numbers or JSON and compares
 * exact results, so a change in wording, rounding or bounds shows up here.
 */
package com.alrilia.simon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules that the room jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void answersCountOnlyInsideTheWindowOfAPlayingRound() {
        // The last three arguments act as time, window start and window end. The window is
        // half-open: a time of 10 counts, 20 does not, and 9.99 is too early. The phase, the
        // player's status and the flag must also be "playing", "playing" and true.
        assertTrue(RoundClock.canAnswer("playing", "playing", true, 10, 10, 20));
        assertFalse(RoundClock.canAnswer("playing", "playing", true, 20, 10, 20));
        assertFalse(RoundClock.canAnswer("playing", "playing", true, 9.99, 10, 20));
        assertFalse(RoundClock.canAnswer("playing", "correct", true, 15, 10, 20));
        assertFalse(RoundClock.canAnswer("results", "playing", true, 15, 10, 20));
        assertFalse(RoundClock.canAnswer("playing", "playing", false, 15, 10, 20));
    }

    @Test public void eachColourIsLitInTheFirstPartOfItsSlot() {
        // Reading the arguments as time, start, end and count, each slot is (8 - 0) / 4 = 2 s. At
        // 3 the time is 1 s into slot 1 and lit; at 3.5 it is 1.5 s in and dark; at 7.4 it is 1.4
        // s into slot 3 and lit.
        assertEquals(0, RoundClock.lit(0, 0, 8, 4));
        assertEquals(1, RoundClock.lit(3, 0, 8, 4));
        assertEquals(-1, RoundClock.lit(3.5, 0, 8, 4));
        assertEquals(3, RoundClock.lit(7.4, 0, 8, 4));
        // The end itself, a time before the start and a count of zero all give -1.
        assertEquals(-1, RoundClock.lit(8, 0, 8, 4));
        assertEquals(-1, RoundClock.lit(-1, 0, 8, 4));
        assertEquals(-1, RoundClock.lit(1, 0, 8, 0));
    }

    @Test public void headingNamesRoomRoundOrMatch() {
        // Round 0 gives the room heading. With one match, the plain "Ronda r / total" form with
        // spaces is used.
        assertEquals("Sala 123456", WearRoundLabel.text("123456", 0, 5, 1, 1));
        assertEquals("Ronda 2 / 5", WearRoundLabel.text("123456", 2, 5, 1, 1));
        // With 3 rounds per match, round 7 is match ceil(7 / 3) = 3, round 1. In the last case,
        // round 7 with 2 matches is expected to show match 2 of 2.
        assertEquals("Partida 3/4 · Ronda 1/3", WearRoundLabel.text("123456", 7, 12, 4, 3));
        assertEquals("Partida 4/4 · Ronda 3/3", WearRoundLabel.text("123456", 12, 12, 4, 3));
        assertEquals("Partida 2/2 · Ronda 1/3", WearRoundLabel.text("123456", 7, 6, 2, 3));
    }

    @Test public void boardHasFourToNinePadsInTwoOrThreeColumns() {
        // The count is clamped to 4..9. Four pads form a 2 × 2 grid and seven a 3 × 3 one. Colour
        // 8 takes dark text and colour 3 white.
        assertEquals(4, RoomColors.count(1));
        assertEquals(9, RoomColors.count(12));
        assertEquals(6, RoomColors.count(6));
        assertEquals(2, RoomColors.rows(4));
        assertEquals(2, RoomColors.columns(4));
        assertEquals(3, RoomColors.rows(7));
        assertEquals(3, RoomColors.columns(7));
        assertEquals(0xFF202229, RoomColors.foreground(8));
        assertEquals(0xFFFFFFFF, RoomColors.foreground(3));
    }

    @Test public void teamBoardNamesWinnersTiesAndMembers() throws Exception {
        JSONArray teams = new JSONArray("[{id:2,name:'Azules',score:40,members:1},{id:1,name:'Rojos',score:40,members:2},"
                + "{id:3,name:'Verdes',score:10,members:0}]");
        // Teams tied on 40 are named together in input order; once the second drops to 30, only
        // the first wins.
        assertEquals("EMPATE ENTRE EQUIPOS\nAzules · Rojos\n40 puntos", TeamBoard.winner(teams));
        teams.getJSONObject(1).put("score", 30);
        assertEquals("EQUIPO GANADOR\nAzules\n40 puntos", TeamBoard.winner(teams));
        assertEquals("Partida terminada", TeamBoard.winner(new JSONArray()));
        JSONArray players = new JSONArray("[{name:'Ana',team:1},{name:'Bea',team:2},{name:'Cris',team:1}]");
        // The line for my own team comes from me.team, and each team's member names follow its
        // line; with team 7 and null players, both kinds of line are left out.
        assertEquals("CLASIFICACIÓN POR EQUIPOS\nTu equipo: Rojos\nAzules · 40 pts · 1 jugadores\nBea\n"
                + "Rojos · 30 pts · 2 jugadores\nAna, Cris\nVerdes · 10 pts · 0 jugadores",
                TeamBoard.summary(teams, new JSONObject("{team:1}"), players));
        assertEquals("CLASIFICACIÓN POR EQUIPOS\nAzules · 40 pts · 1 jugadores\nRojos · 30 pts · 2 jugadores\n"
                + "Verdes · 10 pts · 0 jugadores", TeamBoard.summary(teams, new JSONObject("{team:7}"), null));
        assertEquals("", TeamBoard.summary(null, null, players));
    }

    @Test public void podiumKeepsTopThreeAndSharesRanksOnTies() throws Exception {
        // The string entry is dropped, and the sorted top three keep input order on ties, so A
        // comes before B at 30.
        List<JSONObject> top = WearPodium.leaders(new JSONArray(
                "[{name:'D',score:5},{name:'A',score:30},'x',{name:'B',score:30},{name:'C',score:20},{name:'E'}]"));
        assertEquals(3, top.size());
        assertEquals("A", top.get(0).getString("name"));
        assertEquals("B", top.get(1).getString("name"));
        assertEquals("C", top.get(2).getString("name"));
        assertEquals(1, WearPodium.rank(top, 1));
        // C is third because A and B share rank 1; only "finished" makes the podium visible of the
        // two phases tried.
        assertEquals(3, WearPodium.rank(top, 2));
        assertTrue(WearPodium.leaders(null).isEmpty());
        assertTrue(WearPodium.visible("finished") && !WearPodium.visible("playing"));
    }
}
