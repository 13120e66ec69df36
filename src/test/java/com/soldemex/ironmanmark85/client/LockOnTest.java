package com.soldemex.ironmanmark85.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

class LockOnTest {
    /** The suit is put on and the zombie spawned on the server only: the client sees both, and I locks onto the zombie ahead. */
    @Test
    void lockOnFindsTheMobAhead() throws Exception {
        Launcher.boot(true);
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer player = Launcher.player;
        LocalPlayer local = mc.f_91074_;
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        // Both flags are set on the stack before it is equipped, so the suit reaches the slot
        // fully deployed and with the helmet closed.
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setHelmetOpen(suit, false);
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Zombie zombie = EntityType.f_20501_.m_20615_(Launcher.level);
        // The position is read from the client player's copy and offset 6.0 along z only, so the
        // zombie sits at the same x and height six blocks away.
        zombie.m_6034_(local.m_20185_(), local.m_20186_(), local.m_20189_() + 6.0D);
        Launcher.level.m_7967_(zombie);
        Launcher.tick();
        // The key stays down across the following tick, so the press is seen while the game
        // advances; it is released only afterwards.
        mc.key(GLFW.GLFW_KEY_I, true);
        Launcher.tick();
        mc.key(GLFW.GLFW_KEY_I, false);
        LivingEntity target = Mark85ClientEvents.currentLockTarget();
        // The client keeps its own entity object for the zombie, so identity must differ and the
        // match is made by UUID on the next line.
        assertNotSame(zombie, target, "the client's own copy");
        assertEquals(zombie.m_20148_(), target.m_20148_());
        // LOCKED_TARGETS is a private static field, so it is read by reflection, and get(null) is
        // used because no instance is needed; the map is keyed by the server player and holds the
        // target's UUID.
        Field locks = Mark85ServerEvents.class.getDeclaredField("LOCKED_TARGETS");
        locks.setAccessible(true);
        assertEquals(zombie.m_20148_(), ((Map<?, ?>) locks.get(null)).get(player), "the server holds the lock");
    }
}
