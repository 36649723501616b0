/*
 * Formats end-of-game team results as Spanish text. winner gives a heading, the top team names and
 * their score. summary gives the player's own team, then one line per team with score and member
 * count, optionally followed by its members' names.
 */
package com.alrilia.simon;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeamBoard {
    static String winner(JSONArray teams) {
        if (teams == null || teams.length() == 0) return "Partida terminada";
        // The first team's score is taken as the top score. Example: scores 30, 30, 10 give ties =
        // 2, a draw heading, the two names joined by " · " and "30 puntos".
        int high = teams.optJSONObject(0).optInt("score"), ties = 0;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team.optInt("score") == high) {
                // ties counts the matches, and the separator goes only before the second and later
                // names.
                if (ties++ > 0) names.append(" · ");
                names.append(team.optString("name"));
            }
        }
        return (ties > 1 ? "EMPATE ENTRE EQUIPOS" : "EQUIPO GANADOR")
                + "\n" + names + "\n" + high + " puntos";
    }

    static String summary(JSONArray teams, JSONObject me, JSONArray players) {
        if (teams == null || teams.length() == 0) return "";
        StringBuilder text = new StringBuilder("CLASIFICACIÓN POR EQUIPOS\n");
        // A team id above zero marks a player who belongs to a team. Otherwise the "Tu equipo"
        // line is left out.
        if (me != null && me.optInt("team") > 0) {
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.optJSONObject(i);
                if (team.optInt("id") == me.optInt("team")) {
                    text.append("Tu equipo: ").append(team.optString("name")).append("\n");
                }
            }
        }
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            text.append(team.optString("name")).append(" · ").append(team.optInt("score"))
                    .append(" pts · ").append(team.optInt("members")).append(" jugadores\n");
            // Without a players array, no member-name lines are written under the teams.
            if (players != null) {
                boolean first = true;
                for (int player = 0; player < players.length(); player++) {
                    JSONObject member = players.optJSONObject(player);
                    // Players are matched to a team by comparing their team field with the team's
                    // id.
                    if (member.optInt("team") != team.optInt("id")) continue;
                    if (!first) text.append(", ");
                    text.append(member.optString("name")); first = false;
                }
                text.append("\n");
            }
        }
        // trim drops the trailing newline left by the last appended line.
        return text.toString().trim();
    }
}
