package com.soldemex.ironmanmark85.client;

/** GUI geometry of the visor for a given viewport size. */
public record VisorLayout(boolean compact, int span, int powerY, int stationY) {
    public static VisorLayout forViewport(int width, int height) {
        // Compact below 440 wide or 250 high, with a narrower span and different lower limits for
        // the power row.
        boolean compact = width < 440 || height < 250;
        return new VisorLayout(compact, compact ? 78 : 124,
                compact ? Math.max(105, height - 112) : Math.max(136, height - 116),
                height - 51);
    }
}
