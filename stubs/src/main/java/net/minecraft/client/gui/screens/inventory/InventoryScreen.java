package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** Stand-in for the host class net.minecraft.client.gui.screens.inventory.InventoryScreen. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) { super(player.f_36095_, Component.m_237115_("container.crafting")); }

    /**
     * Draws nothing, whereas the game renders the entity there.
     */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mx, float my, LivingEntity entity) {}
}
