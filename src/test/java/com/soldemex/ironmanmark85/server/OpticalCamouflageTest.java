/*
 * Drives the Mark 86 optical stealth on a server player: the suit goes in the chest slot with all
 * parts deployed, the stealth toggle is sent over the network channel, and 40 ticks pass before
 * concealment and invisibility are read. The hidden state is then probed in order, first a
 * zombie's targeting and then a footstep sound on the Forge bus. Only after both probes does the
 * wearer strike, because the strike lowers concealment and would spoil them.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Mark 86 camouflage through the events the host fires: OpticalDetectionEvents on ticks, target changes and hurts, Mark86OpticalSound on footsteps. */
class OpticalCamouflageTest {
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(false);
        player = Launcher.player;
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) Launcher.server.tick();
    }

    @Test
    void mark86CamouflageHidesTheWearerUntilItStrikes() {
        ItemStack suit = new ItemStack(ModItems.MARK_86.get());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(Mark85ActionPacket.TOGGLE_OPTICAL_STEALTH));
        ticks(40);
        assertEquals(1.0F, Mark86Optics.concealment(suit), "the panels cover the suit");
        assertTrue(player.m_20145_(), "the wearer turns invisible");
        Zombie zombie = EntityType.f_20501_.m_20615_(Launcher.level);
        zombie.m_6034_(player.m_20185_() + 12.0D, player.m_20186_(), player.m_20189_());
        Launcher.level.m_7967_(zombie);
        // The target is set and read back with no tick in between, so a null result comes from the
        // handling of the target change itself, not from mob AI.
        zombie.m_6710_(player);
        assertNull(zombie.m_5448_(), "a mob cannot take the hidden wearer as its target");
        // A new AtEntity event starts with its new volume equal to the 1.0 passed here, so reading
        // 0 afterwards means a bus listener changed it.
        PlayLevelSoundEvent.AtEntity step = new PlayLevelSoundEvent.AtEntity(player,
                new Holder<>(null, new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block.stone.step"))), 1.0F);
        MinecraftForge.EVENT_BUS.post(step);
        assertEquals(0.0F, step.getNewVolume(), "footsteps are silenced");
        player.m_5706_(zombie);
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the wearer strikes");
        assertTrue(Mark86Optics.concealment(suit) < 1.0F, "and the strike reveals the suit");
        // The player sits in a static field of Launcher, so the zombie is removed and the chest
        // slot emptied to leave nothing behind for later tests.
        zombie.m_146870_();
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
    }
}
