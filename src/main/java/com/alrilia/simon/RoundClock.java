/*
 * Decides from server-clock times whether a player may answer now, and which colour is lit at a
 * given moment.
 */
package com.alrilia.simon;

final class RoundClock {
    static boolean canAnswer(String gameState, String roundState, boolean ready,
                             double serverNow, double startAt, double endAt) {
        // The window includes startAt and excludes endAt.
        return ready && "playing".equals(gameState) && "playing".equals(roundState)
                && serverNow >= startAt && serverNow < endAt;
    }

    // Each color is lit during the first 72% of its slot; -1 means none.
    static int lit(double serverNow, double startAt, double endAt, int colorCount) {
        if (colorCount <= 0 || endAt <= startAt || serverNow < startAt || serverNow >= endAt) return -1;
        // Example: startAt 0, endAt 4000, 4 colours gives a cycle of 1000. At 2500, progress is
        // 2.5, so index 2 is lit. At 2800, the fraction 0.8 is past the lit share, so the result
        // is -1.
        double cycle = (endAt - startAt) / colorCount;
        double progress = (serverNow - startAt) / cycle;
        int index = (int) progress;
        // index < colorCount guards against rounding that pushes progress up to colorCount just
        // before endAt.
        return index < colorCount && progress - index < 0.72 ? index : -1;
    }
}
