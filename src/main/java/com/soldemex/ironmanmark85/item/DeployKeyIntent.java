/*
 * Turns modifier key state into a deploy intent; shift takes precedence when both shift and
 * control are held.
 */
package com.soldemex.ironmanmark85.item;

public enum DeployKeyIntent {
    DEPLOY,
    SHIFT_DEPLOY,
    REMOTE;

    public static DeployKeyIntent capture(boolean shift, boolean control) {
        return shift ? SHIFT_DEPLOY : control ? REMOTE : DEPLOY;
    }
}
