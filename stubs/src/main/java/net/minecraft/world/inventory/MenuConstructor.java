package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the host class net.minecraft.world.inventory.MenuConstructor. */
@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu m_39953_(int id, Inventory inventory, Player player);
}
