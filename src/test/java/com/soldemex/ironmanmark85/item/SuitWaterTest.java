/*
 * Fills a 3 by 3 column of water from y 60 to 85 around the origin, stands the player in it at
 * (0.5, 64, 0.5) with a deployed Mark 42, and after 100 ticks, five seconds at 20 per second,
 * expects the suit's electrical system to report water above zero.
 */
package com.soldemex.ironmanmark85.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class SuitWaterTest {
    /** A Mark 42 worn 20 blocks under water takes water into its circuits within five seconds. */
    @Test
    void suitUnderWaterTakesInWater() throws Exception {
        Launcher.boot(false);
        ServerPlayer player = Launcher.player;
        // The column's top layer is y 85, 21 blocks above the player's feet at y 64, and each
        // layer spans x and z from -1 to 1.
        for (int y = 60; y < 86; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++) Launcher.level.m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
        player.m_6034_(0.5D, 64.0D, 0.5D);
        ItemStack suit = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(suit, 42);
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        for (int i = 0; i < 100; i++) Launcher.tick();
        assertTrue(SuitElectricalSystem.water(suit) > 0.0F);
    }
}
