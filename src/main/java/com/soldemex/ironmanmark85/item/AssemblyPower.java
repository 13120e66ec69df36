/*
 * Converts energy between a fixed 120,000 reserve scale and a capacity scale, and sizes capacity
 * from how many Mark85Part modules a bitmask selects, each worth MODULE_CAPACITY. share splits the
 * source's energy evenly over its modules and sums the shares of modules also set in transferMask.
 */
package com.soldemex.ironmanmark85.item;

public final class AssemblyPower {
    public static final int MODULE_CAPACITY = 20_000;

    private AssemblyPower() {}

    public static int wearEnergy(int reserve, int fullCapacity) {
        // Reserve is clamped to 0..120,000 and scaled in long arithmetic: 60,000 with capacity
        // 40,000 gives 20,000.
        return (int) ((long) Math.max(0, Math.min(120_000, reserve)) * fullCapacity / 120_000L);
    }

    public static int reserveEnergy(int energy, int fullCapacity) {
        // A zero or negative capacity yields 0 instead of dividing by it.
        return fullCapacity <= 0 ? 0
                : (int) (Math.max(0, Math.min(fullCapacity, energy)) * 120_000L / fullCapacity);
    }

    public static int capacity(int mask) {
        int count = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = MechanicalPartLayout.mask(part);
            // Parts whose layout mask is 0 never count toward capacity.
            if (bit != 0 && (mask & bit) != 0) count++;
        }
        return count * MODULE_CAPACITY;
    }

    public static int share(int energy, int sourceMask, int transferMask) {
        int count = capacity(sourceMask) / MODULE_CAPACITY;
        if (count == 0) return 0;
        int bounded = Math.max(0, Math.min(capacity(sourceMask), energy));
        // Example: energy 10 over 3 source modules gives 3 each, with the single remainder unit
        // going to the first; transferring the first and third yields 4 + 3 = 7.
        int result = 0;
        int index = 0;
        for (Mark85Part part : Mark85Part.values()) {
            int bit = MechanicalPartLayout.mask(part);
            if (bit == 0 || (sourceMask & bit) == 0) continue;
            // The remainder is spread one unit at a time over the first source modules.
            if ((transferMask & bit) != 0) result += bounded / count + (index < bounded % count ? 1 : 0);
            index++;
        }
        return result;
    }
}
