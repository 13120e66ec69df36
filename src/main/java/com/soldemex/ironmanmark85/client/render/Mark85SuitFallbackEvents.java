/*
 * Draws the Mark 85 suit as a fallback after a player is rendered by a renderer whose class is not
 * exactly PlayerRenderer. Mark85SuitRenderer reports whether it already drew this player this
 * frame, and this handler steps aside when it has.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class Mark85SuitFallbackEvents {
    private Mark85SuitFallbackEvents() {
    }

    @SubscribeEvent
    public static void renderFallback(RenderPlayerEvent.Post event) {
        if (event.getRenderer().getClass() == PlayerRenderer.class) return;
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        // Prevents a second copy of the suit when the regular path already drew it for this
        // partial tick.
        if (Mark85SuitRenderer.renderedThisFrame(player, event.getPartialTick())) return;
        ItemStack stack = Mark85Data.equipped(player);
        // Returns when m_41619_ is true or the suit shows nothing: no part deployed, not
        // transformed and mode 0.
        if (stack.m_41619_() || !(Mark85Data.anyPartDeployed(stack)
                || Mark85Data.transformed(stack) || Mark85Data.mode(stack) != 0)) return;
        new Mark85SuitRenderer(event.getRenderer()).m_6494_(
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), player, 0f, 0f,
                event.getPartialTick(), player.f_19797_ + event.getPartialTick(), player.f_20885_, player.m_146909_());
    }
}
