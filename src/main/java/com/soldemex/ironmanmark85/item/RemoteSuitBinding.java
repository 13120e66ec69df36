/*
 * Ties a remote suit stack to one wearer with a random lease UUID stored on both the stack and the
 * wearer's persistent data, then checks the pair through ForcedSuitLease.valid. migrateLegacy
 * issues a lease only for remote suits that have none on either side while the wearer's Mark7
 * forced-target flag is set.
 */
package com.soldemex.ironmanmark85.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class RemoteSuitBinding {
    private static final String LEASE = "ForcedSuitLease";
    private static final String WEARER = "ForcedSuitWearer";
    private static final String ACTIVE = "ironmanmark85ForcedSuitLease";

    private RemoteSuitBinding() {}

    public static void issue(LivingEntity wearer, ItemStack stack) {
        UUID lease = UUID.randomUUID();
        Mark85Data.data(stack).m_128362_(LEASE, lease);
        Mark85Data.data(stack).m_128362_(WEARER, wearer.m_20148_());
        // Each call overwrites ACTIVE, so a stack issued earlier keeps a lease that no longer
        // equals the wearer's stored value.
        wearer.getPersistentData().m_128362_(ACTIVE, lease);
    }

    public static boolean valid(LivingEntity wearer, ItemStack stack) {
        // Stacks that are not remote suits pass without any lease check.
        if (!Mark85Data.remoteSuit(stack)) {
            return true;
        }
        CompoundTag data = Mark85Data.data(stack);
        CompoundTag state = wearer.getPersistentData();
        return ForcedSuitLease.valid(
                wearer.m_20148_(),
                data.m_128403_(WEARER) ? data.m_128342_(WEARER) : null,
                data.m_128403_(LEASE) ? data.m_128342_(LEASE) : null,
                state.m_128403_(ACTIVE) ? state.m_128342_(ACTIVE) : null,
                state.m_128471_("ironmanmark85Mark7ForcedTarget")
        );
    }

    public static void migrateLegacy(LivingEntity wearer, ItemStack stack) {
        if (Mark85Data.remoteSuit(stack)
                && !Mark85Data.data(stack).m_128403_(LEASE)
                && !wearer.getPersistentData().m_128403_(ACTIVE)
                && wearer.getPersistentData().m_128471_("ironmanmark85Mark7ForcedTarget")) {
            issue(wearer, stack);
        }
    }
}
