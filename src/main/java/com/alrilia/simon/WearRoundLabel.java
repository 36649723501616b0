/*
 * Builds the round header: the room before round one, a plain round count for one game, otherwise
 * game and round.
 */
package com.alrilia.simon;

final class WearRoundLabel {
    static String text(String room, int round, int total, int games, int roundsPerGame) {
        if (round <= 0) return "Sala " + room;
        if (games <= 1) return "Ronda " + round + " / " + total;
        int size = Math.max(1, roundsPerGame);
        // With round 7, three rounds per game and three games: game 6 / 3 + 1 = 3, and round 6 % 3
        // + 1 = 1.
        int current = Math.min(games, ((Math.max(1, round) - 1) / size) + 1);
        int roundInGame = ((Math.max(1, round) - 1) % size) + 1;
        return "Partida " + current + "/" + games + " · Ronda " + roundInGame + "/" + size;
    }
}
