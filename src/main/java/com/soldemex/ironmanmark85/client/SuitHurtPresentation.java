/*
 * At the start of each render tick, reads the local player's equipped Mark85 stack and, while
 * Mark85Data.deployedCoverage is above 0.5, sets the player's f_20916_ to 0 so that frame is drawn
 * without it.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Removes vanilla's hurt visual while more than half of the suit is deployed. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class SuitHurtPresentation {
    @SubscribeEvent
    public static void renderTick(TickEvent.RenderTickEvent event) {
        // Acting only in the START phase means the reset happens once per frame, before that frame
        // is drawn.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        ItemStack stack = Mark85Data.equipped(player);
        // An empty stack means nothing is equipped, and coverage must be strictly above 0.5, so
        // exactly half leaves f_20916_ alone.
        if (!stack.m_41619_() && Mark85Data.deployedCoverage(stack) > 0.5F) {
            player.f_20916_ = 0;
        }
    }
}
