/*
 * Grants a lease only for a remote suit whose non-null wearer equals the stored wearer and whose
 * non-null stored lease equals the active lease, so a null stored wearer or a null active lease
 * also fails.
 */
package com.soldemex.ironmanmark85.item;

import java.util.UUID;

/** Pure ownership rule for a forced suit lease. */
public final class ForcedSuitLease {
    private ForcedSuitLease() {
    }

    public static boolean valid(
            UUID wearer, UUID storedWearer, UUID storedLease, UUID activeLease, boolean remoteSuit
    ) {
        return remoteSuit
                && wearer != null
                && wearer.equals(storedWearer)
                && storedLease != null
                && storedLease.equals(activeLease);
    }
}
