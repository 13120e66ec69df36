/*
 * Computes the visor panel positions from screen size. Layout is compact when width is under 440
 * or height under 250, and dense when not compact but under 310 tall. Two side panels of width
 * span sit 10 px from each edge, with the dial, resources, auxiliary and weapon rows stacked at
 * the derived y positions.
 */
package com.soldemex.ironmanmark85.client;

/** Screen-size dependent placement of the visor HUD panels. */
public record HolographicVisorLayout(int width, int height, int span, boolean compact,
                                     int dialY, int radius, int resourcesY,
                                     int auxiliaryY, int weaponY) {
    public static HolographicVisorLayout of(int width, int height) {
        boolean compact = width < 440 || height < 250;
        // For example, 854 wide gives min(152, 170) = 152, and a compact 400 wide gives min(100,
        // 155) = 100.
        int span = compact ? Math.min(100, (width - 90) / 2) : Math.min(152, width / 5);
        boolean densePanels = !compact && height < 310;
        // Short windows get a smaller dial and panels placed higher up.
        int radius = compact ? 29 : Math.min(densePanels ? 40 : 49, span / 2 - 10);
        int dialY = compact ? 78 : densePanels ? 82 : 104;
        // The resources panel starts 15 px below the dial's bottom edge.
        int resourcesY = dialY + radius + 15;
        // Anchored to the bottom of the screen but never above the layout's minimum; at height
        // 480, not dense, this is max(151, 322) = 322.
        int auxiliaryY = Math.max(compact ? 36 : densePanels ? 128 : 151,
                height - (densePanels ? 122 : 158));
        int weaponY = height - 55;
        return new HolographicVisorLayout(width, height, span, compact, dialY, radius,
                resourcesY, auxiliaryY, weaponY);
    }

    public int leftX() { return 10; }
    public int rightX() { return width - span - 10; }
    public int leftCenter() { return leftX() + span / 2; }
    public int rightCenter() { return rightX() + span / 2; }
    /**
     * Repeats the densePanels condition from of, so the two must be changed together.
     */
    public boolean dense() { return !compact && height < 310; }
    public int auxiliaryHeight() { return dense() ? 60 : 96; }
}
