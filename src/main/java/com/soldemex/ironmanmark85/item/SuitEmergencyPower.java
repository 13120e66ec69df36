/*
 * Keeps a small emergency energy reserve spread across the suit's deployed parts, stored as a 0..1
 * fill fraction per part. When main energy gets critically low, the reserve is drained into the
 * main store. While flying with plenty of energy, the main store slowly refills the reserve
 * instead. `tick` builds the part mask and energy ceiling from the item stack and passes them to
 * `step`. `step` does the arithmetic on the circuits tag and also keeps the `EmergencyActive` flag
 * that `active` reads.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class SuitEmergencyPower {

    private SuitEmergencyPower() {
    }

    /**
     * The whole reserve is 10% of `max`, shared equally between deployed parts. For example, with
     * max 100000 and 4 parts, `perPart` is 2500. If stored is 4000 (under the 5% line) and the
     * reserve is full, delta is min(10000, 5500 - 4000) = 1500, so the method returns 5500.
     * Returns `stored` unchanged when nothing is deployed or `max` is not positive.
     */
    public static int step(CompoundTag circuits, int deployed, int stored, int max, boolean flying) {
        if (deployed == 0 || max <= 0) return stored;
        CompoundTag emergency = circuits.m_128469_("EmergencyPower");
        int parts = 0;
        for (Mark85Part part : Mark85Part.values()) if ((deployed & MechanicalPartLayout.mask(part)) != 0) parts++;
        if (parts == 0) return stored;
        double perPart = (max * 0.10D) / parts;
        double capacity = 0;
        for (Mark85Part part : Mark85Part.values())
            if ((deployed & MechanicalPartLayout.mask(part)) != 0)
                capacity += Mth.m_14008_(emergency.m_128459_(part.key()), 0, 1) * perPart;

        // Draining needs at least one whole unit in the reserve, because the amount is truncated
        // to an int.
        boolean critical = stored < max * 0.05d && capacity >= 1;
        // A critical delta is positive and tops the store up to 5.5% of max. A flying delta is
        // negative and takes at most max/2000 per call (at least 1), never more than the reserve
        // is missing.
        int delta = critical
                ? Math.min((int) capacity, Math.max(1, (int) Math.ceil(max * 0.055d) - stored))
                : flying && stored > max * 0.25d ? -Math.min(Math.max(1, max / 2000), Math.max(0, (int) (max * 0.10d - capacity))) : 0;
        double transfer = Math.abs(delta);
        // Parts are drained or filled in enum order, so earlier parts empty or fill first. When
        // delta is 0, every fraction is just rewritten clamped.
        for (Mark85Part part : Mark85Part.values()) {
            if ((deployed & MechanicalPartLayout.mask(part)) == 0) continue;
            double current = Mth.m_14008_(emergency.m_128459_(part.key()), 0, 1) * perPart;
            double amount = Math.min(transfer, delta > 0 ? current : perPart - current);
            current += delta > 0 ? -amount : amount;
            transfer -= amount;
            emergency.m_128347_(part.key(), Mth.m_14008_(current / perPart, 0, 1));
        }
        circuits.m_128365_("EmergencyPower", emergency);
        // Hysteresis: once active, the flag stays on until stored energy rises to 12% of max, even
        // after the 5% critical condition ends.
        boolean active = critical || circuits.m_128471_("EmergencyActive") && stored < max * 0.12d;
        circuits.m_128379_("EmergencyActive", active);
        return Mth.m_14045_(stored + delta, 0, max);
    }

    public static void tick(ItemStack stack, boolean flying) {
        CompoundTag circuits = Mark85Data.data(stack).m_128469_("Circuits");
        int deployed = 0;
        for (Mark85Part part : Mark85Part.values()) if (Mark85Data.partDeployed(stack, part)) deployed |= MechanicalPartLayout.mask(part);
        // Suits that are not Mark 7 always use every part, and so does a Mark 7 with nothing
        // deployed.
        if (deployed == 0 || !Mark85Data.isMark7(stack))
            for (Mark85Part part : Mark85Part.values()) deployed |= MechanicalPartLayout.mask(part);
        int stored = Mark85Data.energy(stack);
        int max = Mark85Data.isMark7(stack)
                ? AssemblyPower.wearEnergy(AssemblyPower.capacity(deployed), Mark85Data.getMaxEnergy(stack))
                : Mark85Data.getMaxEnergy(stack);
        int next = step(circuits, deployed, stored, max, flying);
        Mark85Data.data(stack).m_128365_("Circuits", circuits);
        // Energy is written back only when `step` changed it.
        if (next != stored) Mark85Data.setEnergy(stack, next);
    }

    public static boolean active(ItemStack stack) {
        return Mark85Data.data(stack).m_128469_("Circuits").m_128471_("EmergencyActive");
    }
}
