package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

/** Stand-in for the host class net.minecraftforge.client.gui.overlay.ForgeGui. */
public class ForgeGui extends Gui {
    public ForgeGui(Minecraft minecraft) {}
}
