/*
 * Tony Stark entity variant that differs from its parent only in its default suit item: an arc
 * reactor stack whose suit parts start undeployed and whose helmet starts open.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TonyStarkMark7Entity extends TonyStarkEntity {
    public TonyStarkMark7Entity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack createDefaultSuitStack() {
        // A new stack is built on every call, so callers never share one stack.
        ItemStack stack = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.data(stack);
        Mark85Data.setAllPartsDeployed(stack, false);
        Mark85Data.setHelmetOpen(stack, true);
        return stack;
    }
}
