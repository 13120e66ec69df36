/*
 * Lists the three web modes in a fixed order, each paired with the translation key of its message;
 * byIndex maps any int, negative ones included, onto that order with wraparound.
 */
package com.soldemex.ironmanmark85.item;

public enum IronSpiderWebMode {
    NORMAL("message.ironmanmark85.iron_spider_web_normal"),
    ELECTRIC("message.ironmanmark85.iron_spider_web_electric"),
    BURST("message.ironmanmark85.iron_spider_web_burst");

    private final String translationKey;

    IronSpiderWebMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    public static IronSpiderWebMode byIndex(int index) {
        IronSpiderWebMode[] values = values();
        return values[Math.floorMod(index, values.length)];
    }
}
