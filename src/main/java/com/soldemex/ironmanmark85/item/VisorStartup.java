package com.soldemex.ironmanmark85.item;

/** The helmet software takes time to come online once all faceplates are closed. */
public final class VisorStartup {
    public static final int OPEN = -2;
    public static final int POWER_LOSS = -1;
    public static final int DURATION = 60;

    private VisorStartup() {
    }

    /**
     * An open faceplate reports OPEN and missing power reports POWER_LOSS; otherwise the boot only
     * has to be replayed while a recovery is pending, else the visor is ready at once.
     */
    public static int recoveryTick(int progress, boolean closed, boolean powered,
            boolean recoveryPending) {
        if (!closed) return OPEN;
        if (!powered) return POWER_LOSS;
        // With no recovery pending the boot is not replayed and the visor reports DURATION right
        // away.
        return recoveryPending ? advance(progress, true, true) : DURATION;
    }

    public static int advance(int previous, boolean maskClosed, boolean powered) {
        if (!maskClosed) return OPEN;
        if (!powered) return POWER_LOSS;
        // Any negative state (OPEN or POWER_LOSS) restarts the count at 0. From there it climbs
        // one per tick and holds at DURATION.
        if (previous < 0) return 0;
        return previous >= DURATION ? DURATION : previous + 1;
    }
}
