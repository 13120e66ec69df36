/*
 * Client event handlers that hide optically concealed entities: body, living and hand rendering
 * are cancelled at highest priority, and name tags are denied. A name tag is also denied when
 * optics are nearly fully phased, even if the entity is not concealed. On logout the optical
 * render state is cleared through a render-thread call.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class Mark86OpticalEvents {
    private Mark86OpticalEvents() {
    }

    /**
     * Highest priority lets the cancel happen before normal-priority handlers for this event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void player(RenderPlayerEvent.Pre event) {
        if (OpticalConcealment.hidden(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void living(RenderLivingEvent.Pre<?, ?> event) {
        if (OpticalConcealment.hidden(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The local player may be null, for instance before a world is joined, so it is checked
        // before asking OpticalConcealment.
        if (player != null && OpticalConcealment.hidden(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The clear is queued with RenderSystem.recordRenderCall instead of being run directly in
        // this handler.
        RenderSystem.recordRenderCall(Mark86OpticalRender::clear);
    }

    @SubscribeEvent
    public static void name(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (OpticalConcealment.hidden(living)) {
            event.setResult(Event.Result.DENY);
            return;
        }
        ItemStack stack = Mark85Data.equipped(living);
        // Only a loaded shader, active optics, a fully deployed suit and concealment above 0.75
        // qualify. Any failed check leaves the name tag's result unchanged.
        if (Mark86OpticalRender.shader == null
                || !Mark86Optics.active(stack)
                || !Mark85Data.allPartsDeployed(stack)
                || Mark86Optics.concealment(stack) <= 0.75F) {
            return;
        }
        // Phase is sampled at the level's m_46467_ value with a partial tick of 0, and the tag is
        // denied from 0.98 upward.
        if (Mark86Optics.phase(stack, living.m_9236_().m_46467_(), 0.0F) >= 0.98F) {
            event.setResult(Event.Result.DENY);
        }
    }
}
