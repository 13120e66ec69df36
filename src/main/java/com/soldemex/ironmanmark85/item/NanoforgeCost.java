/*
 * Flat 60000 for the nano particle box; otherwise 3000, plus 1000 per 64 over m_41741_ (4000 at
 * 16), 10000 per m_41791_ ordinal, and 15000 when m_41763_ holds.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.world.item.ItemStack;

public final class NanoforgeCost {
    private NanoforgeCost() {
    }

    public static int estimate(ItemStack stack) {
        if (stack.m_150930_(ModItems.NANO_PARTICLE_BOX.get())) {
            return 60000;
        }
        return 3000
                + (64 / Math.max(1, stack.m_41741_())) * 1000
                + stack.m_41791_().ordinal() * 10000
                + (stack.m_41763_() ? 15000 : 0);
    }
}
