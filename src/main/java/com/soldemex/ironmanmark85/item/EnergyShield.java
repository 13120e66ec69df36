/*
 * Lets an armor stack's energy shield take part of incoming damage. intercept pays stack energy to
 * absorb up to 94% of a hit, records the impact on the stack's data and turns shield mode off when
 * the energy runs out or does not cover the cost.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class EnergyShield {
    private EnergyShield() {}

    public record Interception(float remaining, float absorbed, int energy) {}

    public static Interception intercept(ItemStack stack, float damage, long tick) {
        // Invalid or non-positive damage, shield mode off or arc offline passes the damage through
        // untouched at no energy cost.
        if (!Float.isFinite(damage)
                || damage <= 0f
                || !Mark85Data.shieldMode(stack)
                || Mark85Data.arcOffline(stack)) {
            return new Interception(damage, 0f, 0);
        }
        int available = Mark85Data.energy(stack);
        float desired = damage * 0.94f;
        // Cost is 240 energy per point absorbed, rounded up and at least 1: damage 10 wants 9.4,
        // which costs 2,256.
        int cost = Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.ceil(desired * 240.0)));
        // With only 1,128 energy, half of 2,256, the full reserve is spent and 4.7 is absorbed.
        int spent = Math.min(available, cost);
        // Absorption scales down when there is not enough energy to pay the full cost.
        float absorbed = desired * ((float) spent / (float) cost);
        Mark85Data.setEnergy(stack, available - spent);
        CompoundTag data = Mark85Data.data(stack);
        data.m_128356_("ShieldImpactTick", tick);
        data.m_128350_("ShieldAbsorbed", absorbed);
        // Impact strength saturates at 1 once 24 damage is absorbed.
        data.m_128350_("ShieldImpactStrength", Math.min(1f, absorbed / 24f));
        // Shield mode switches off when underpaid, and also when the payment empties the reserve
        // exactly.
        if (spent < cost || available == spent) Mark85Data.setShieldMode(stack, false);
        return new Interception(Math.max(0f, damage - absorbed), absorbed, spent);
    }
}
