/*
 * Accepts an equipment change only when the event and the slot both match and it is seen 0 to 2
 * ticks after the permit was issued; doing the subtraction in long keeps extreme tick values from
 * overflowing int.
 */
package com.soldemex.ironmanmark85.item;

public final class EquipmentChangePermit {
    private EquipmentChangePermit() {}

    public static boolean accepts(
            int issuedTick, int observedTick, boolean eventMatches, boolean slotMatches) {
        long age = (long) observedTick - (long) issuedTick;
        return age >= 0 && age <= 2 && eventMatches && slotMatches;
    }
}
