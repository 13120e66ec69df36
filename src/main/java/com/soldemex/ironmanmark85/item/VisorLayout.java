package com.soldemex.ironmanmark85.item;

public final class VisorLayout {
    private VisorLayout() {
    }

    /**
     * One third of the screen width, kept within 76..154 px.
     */
    public static int edgeWidth(int screenWidth) {
        return Math.max(76, Math.min(154, screenWidth / 3));
    }

    public static int rightX(int screenWidth) {
        // Leaves a 12 px right margin.
        return screenWidth - edgeWidth(screenWidth) - 12;
    }

    /** Number of 22px rows that fit below a 118px reserved area. */
    public static int listRows(int screenHeight) {
        return Math.max(1, (screenHeight - 118) / 22);
    }

    /** Number of 22px columns that fit the visor width after a 28px margin. */
    public static int listColumns(int screenWidth) {
        return Math.max(1, (screenWidth - 28) / 22);
    }
}
