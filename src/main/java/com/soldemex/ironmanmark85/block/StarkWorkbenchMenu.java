/*
 * Reuses the vanilla crafting grid but keeps the ContainerLevelAccess passed to CraftingMenu, so
 * its validity check can test for the Stark workbench block.
 */
package com.soldemex.ironmanmark85.block;

import com.soldemex.ironmanmark85.registry.ModBlocks;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;

public final class StarkWorkbenchMenu extends CraftingMenu {
    private final ContainerLevelAccess access;

    public StarkWorkbenchMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(id, inventory, access);
        this.access = access;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while m_38889_ finds the registered STARK_WORKBENCH at the
        // stored access; this is why the access is kept in a field.
        return m_38889_(access, player, ModBlocks.STARK_WORKBENCH.get());
    }
}
