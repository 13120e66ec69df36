/*
 * An item type that carries a fixed integer level, set once at construction, which it returns from
 * level() and passes as the argument of its tooltip translation; the static isDriver lets other
 * code test any stack for this item type.
 */
package com.soldemex.ironmanmark85.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DriverItem extends Item {
    private final int level;

    public DriverItem(int level, Properties properties) {
        super(properties);
        this.level = level;
    }

    public int level() {
        return level;
    }

    /**
     * Checks m_41619_() first, so a stack for which it is true returns false before its item is
     * looked at; both conditions must hold for true.
     */
    public static boolean isDriver(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof DriverItem;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.ironmanmark85.driver", this.level).m_130940_(ChatFormatting.AQUA));
    }
}
