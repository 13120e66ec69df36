/*
 * Scales down the volume of step sounds played at a living entity while its equipped Mark 86
 * optics are active.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark86Optics;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Reduces footstep volume while Mark 86's optical camouflage is active. */
@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class Mark86OpticalSound {
    private Mark86OpticalSound() {}

    @SubscribeEvent
    public static void sound(PlayLevelSoundEvent.AtEntity event) {
        if (!(event.getEntity() instanceof LivingEntity living) || event.getSound() == null) return;
        // Only sounds whose m_135815_ string ends in ".step" are affected.
        if (!event.getSound().get().m_11660_().m_135815_().endsWith(".step")) return;
        var armor = Mark85Data.equipped(living);
        // Volume is multiplied by one minus concealment, so concealment 0.75 leaves a quarter of
        // the volume.
        if (Mark86Optics.active(armor)) event.setNewVolume(event.getNewVolume() * (1.0F - Mark86Optics.concealment(armor)));
    }
}
