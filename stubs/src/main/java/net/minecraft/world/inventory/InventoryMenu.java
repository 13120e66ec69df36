package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the host class net.minecraft.world.inventory.InventoryMenu. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /**
     * Builds no slots, unlike the host; arguments are ignored.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
    }

    public boolean m_6875_(Player player) {
        return true;
    }
}
