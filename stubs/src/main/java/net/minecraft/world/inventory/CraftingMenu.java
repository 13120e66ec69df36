package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.CraftingTableBlock;

/** Stand-in for the host class net.minecraft.world.inventory.CraftingMenu. The grid itself is not simulated. */
public class CraftingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(id);
        this.access = access;
    }

    public boolean m_6875_(Player player) {
        // Any CraftingTableBlock passes; the host requires the crafting table itself.
        return stillValid(access, player, block -> block instanceof CraftingTableBlock);
    }
}
