/*
 * Forge client handler that, on each movement input update, zeroes two float fields and clears two
 * boolean flags of the player's Input. It only does this while the equipped suit is in flight
 * mode, is not an iron spider, is not under remote control, and its arc is not offline.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;

import net.minecraft.client.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class JetFlightInput {
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        ItemStack stack = Mark85Data.equipped(event.getEntity());
        // The empty-stack check comes first, so a player with no suit keeps their input untouched.
        if (stack.m_41619_() || Mark85Data.isIronSpider(stack) || !Mark85Data.flightMode(stack)
                || Mark85Data.remoteControl(stack) || Mark85Data.arcOffline(stack)) return;
        Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    private JetFlightInput() {}
}
