package com.soldemex.ironmanmark85.item;

/** Bit masks for mechanical suit parts; the chest bit always carries the arc reactor bit with it. */
public final class MechanicalPartLayout {
    private MechanicalPartLayout() {
    }

    public static int mask(Mark85Part part) {
        if (part == Mark85Part.ARC_REACTOR) {
            return 0;
        }
        return (1 << part.ordinal())
                | (part == Mark85Part.CHEST ? 1 << Mark85Part.ARC_REACTOR.ordinal() : 0);
    }

    public static int selection(int mask) {
        int chest = mask(Mark85Part.CHEST);
        // Selecting the chest always pulls in the arc reactor bit with it.
        return (mask & chest) != 0 ? mask | chest : mask;
    }
}
