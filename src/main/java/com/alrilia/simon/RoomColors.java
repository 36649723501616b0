/*
 * Holds the fixed colour, symbol and name tables indexed by pad, plus the grid arithmetic for a
 * given pad count.
 */
package com.alrilia.simon;

final class RoomColors {
    static final int MAX = 9;
    static final int[] COLORS = {
            0xFFEB5063, 0xFF4E84EF, 0xFF39B98C, 0xFFEFC54C, 0xFF9B62EA,
            0xFFF49A3E, 0xFF28C9D5, 0xFFEC74BD, 0xFFF1F4F9};
    static final String[] SHAPES = {"◆", "●", "■", "▲", "✦", "⬟", "⬢", "♥", "★"};
    static final String[] NAMES = {"Rojo", "Azul", "Verde", "Amarillo", "Violeta",
            "Naranja", "Turquesa", "Rosa", "Blanco"};

    /**
     * Clamps to 4..MAX.
     */
    static int count(int value) { return Math.max(4, Math.min(MAX, value)); }
    static int columns(int count) { return count == 4 ? 2 : 3; }
    /**
     * Ceiling division: 5 pads in 3 columns give 2 rows, and 9 give 3.
     */
    static int rows(int count) { return (count + columns(count) - 1) / columns(count); }
    /**
     * Only index 8, the near-white colour, gets dark text.
     */
    static int foreground(int index) { return index == 8 ? 0xFF202229 : 0xFFFFFFFF; }
}
