/*
 * Decides whether an entity gets a contact outline for the local player: only while the head-slot
 * item counts as glasses, and only for living monsters, other players or Mark7 suits in the
 * player's level, within 30 blocks vertically and 56 blocks overall, that optical concealment does
 * not hide.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.OpticalConcealment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class EdithContactOutline {
    private EdithContactOutline() {}

    public static boolean visible(Entity entity) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player == entity || entity.m_9236_() != player.m_9236_()
                || !entity.m_6084_() || !OpticalConcealment.glasses(player.m_6844_(EquipmentSlot.HEAD))) return false;
        boolean hostile = entity instanceof Monster || entity instanceof Player || entity instanceof Mark7SuitEntity;
        // 3136 is 56 squared, because m_20280_ returns a squared distance.
        if (!hostile || Math.abs(entity.m_20186_() - player.m_20186_()) > 30 || entity.m_20280_(player) > 3136) return false;
        return !(entity instanceof LivingEntity living && OpticalConcealment.hidden(living));
    }
}
