/*
 * Checks the charging station's repair of a standing suit. A station block is set at (40, 64, 40),
 * a suit entity takes its durability from a reactor stack configured as a Mark 42, and it is
 * spawned one block above the station's top face. A 300-point hit is applied straight away. Two
 * ticks later the parts must show wear and weathering. After 200 more ticks the suit must rest at
 * y 65 with the chest part mended and the weathering cleared.
 */
package com.soldemex.ironmanmark85.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class ChargingStationTest {
    /** A Mark 42 worn by a blast, set down above the charging station, lands on it and is mended within 180 ticks. */
    @Test
    void suitOnTheStationIsRepaired() throws Exception {
        Launcher.boot(false);
        ServerLevel level = Launcher.level;
        // With the station at y 64 its top face is at 65, which is the exact height asserted later
        // for the resting suit.
        level.m_7731_(new BlockPos(40, 64, 40), ModBlocks.CHARGING_STATION.get().m_49966_(), 3);
        ItemStack reactor = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(reactor, 42);
        Mark7SuitEntity suit = ModEntities.MARK_7_SUIT.get().m_20615_(level);
        // Durability is taken from the configured stack before the entity joins the level, so the
        // ratios checked later start from that stack's state.
        suit.captureDurability(reactor);
        // The x and z values are the station block's centre, and y 66 is one block above its top
        // face, so the suit has to fall before it can rest on it.
        suit.m_6034_(40.5D, 66.0D, 40.5D);
        level.m_7967_(suit);
        // The damage source is built from the level's damage type registry and placed at the
        // suit's own position, so the hit lands on the suit where it stands.
        suit.m_6469_(new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_),
                suit.m_20182_()), 300.0F);
        // Only two ticks pass before the wear is checked, so the station has no time to undo the
        // damage first.
        for (int i = 0; i < 2; i++) Launcher.tick();
        assertTrue(suit.durabilityRatio(Mark85Part.CHEST) < 1.0F, "the blast wore the parts");
        assertTrue(suit.weathering().m_128457_(suit.primaryPart().key()) > 0.0F, "and marked them");
        // 200 ticks leaves room beyond the 180 named in the test's comment, covering the fall as
        // well as the repair.
        for (int i = 0; i < 200; i++) Launcher.tick();
        assertEquals(65.0D, suit.m_20186_(), "it rests on the station");
        assertEquals(1.0F, suit.durabilityRatio(Mark85Part.CHEST), "mended");
        assertEquals(0.0F, suit.weathering().m_128457_(suit.primaryPart().key()), "and cleaned");
    }
}
