/*
 * Compares a stored suit owner with a controller id; a null stored owner never matches.
 */
package com.soldemex.ironmanmark85.item;

import java.util.UUID;

public final class SuitOwnership {
    private SuitOwnership() {
    }

    public static boolean matches(UUID storedOwner, UUID controller) {
        return storedOwner != null && storedOwner.equals(controller);
    }
}
