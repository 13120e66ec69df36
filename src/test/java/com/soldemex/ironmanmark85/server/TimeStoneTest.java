/*
 * Exercises the time stone on a shared level and player through item use, network packets and
 * server ticks. Three tests reverse time: a reserved rewind must undo a missile blast, reviving a
 * zombie that was there before the reservation and erasing one spawned after it. A held rewind
 * must restore a block the player broke, and a self rewind must keep the stone while dropping the
 * stack it displaced. Two tests stop time by using the stone while looking up, then use it again
 * to resume.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.client.TemporalPlayback;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.TemporalControlPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The time stone's jobs on the server: WorldRewind undoing what happened (here a nuclear blast), and WorldTimeStop. */
class TimeStoneTest {
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(true);
        level = Launcher.level;
        player = Launcher.player;
    }

    /**
     * Resets position and both rotation values before each test, because the time-stop tests tilt
     * the view up before using the stone and that tilt must not carry into tests that never set
     * it.
     */
    @BeforeEach
    void stand() {
        player.m_6034_(0.5D, 64.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
    }

    private static Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(x, 64.0D, z);
        level.m_7967_(zombie);
        return zombie;
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) Launcher.server.tick();
    }

    /**
     * The stack is put in the main hand before the item's use is called, so the item acts from the
     * hand it is actually in.
     */
    private static void use(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
    }

    @Test
    void reservedRewindUndoesANuclearBlast() {
        BlockPos wall = new BlockPos(0, 64, 12);
        // Builds a face of 5 by 4 = 20 blocks at z 12 (x -2 to 2, y 63 to 66); wall is one of them
        // and stands for the whole face in the checks.
        for (int x = -2; x <= 2; x++) for (int y = 63; y <= 66; y++) level.m_7731_(new BlockPos(x, y, 12), Blocks.f_50069_.m_49966_(), 3);
        Zombie victim = zombie(3.5D, 9.5D);
        ticks(20);
        // Reserved with the stone in the off hand: in 3 seconds the world rewinds to now.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.TIME_STONE.get()));
        Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(1, 3, false));
        // One tick lets the reservation take hold before the newcomer spawns, which places the
        // newcomer after the reservation and so outside what the rewind restores.
        ticks(1);
        Zombie newcomer = zombie(0.5D, 9.5D);
        ItemStack suit = new ItemStack(ModItems.MARK_85.get());
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setAttackMode(suit, true);
        use(new ItemStack(ModItems.NUCLEAR_MISSILE.get()));
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(Mark85ActionPacket.FIRE_MISSILE));
        // Forty ticks give the fired missile time to take effect before the damage is checked.
        ticks(40);
        assertTrue(level.m_8055_(wall).m_60795_(), "the blast breaks the wall");
        assertTrue(victim.m_213877_() && newcomer.m_213877_(), "and kills both zombies");
        while (!WorldRewind.active()) ticks(1);
        assertTrue(TemporalPlayback.rewinds(victim), "the client replays the rewind");
        while (WorldRewind.active()) ticks(1);
        assertFalse(level.m_8055_(wall).m_60795_(), "the journal restores the wall");
        // The victim is looked up again by UUID instead of through the old reference, so a
        // restored entity under the same id passes.
        assertTrue(level.m_8791_(victim.m_20148_()) instanceof LivingEntity back && back.m_6084_(), "the victim lives again");
        assertNull(level.m_8791_(newcomer.m_20148_()), "the zombie born after the reservation is gone");
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
    }

    @Test
    void timeStopSparesOnlyWhatTheStoneStrikes() {
        Zombie zombie = zombie(2.5D, 2.5D);
        ItemStack stone = new ItemStack(ModItems.TIME_STONE.get());
        player.m_146926_(-90.0F);
        use(stone);
        assertTrue(WorldTimeStop.active(), "using the stone looking up stops time");
        assertTrue(TemporalPlayback.animationPaused(zombie), "the client freezes the zombie");
        float health = zombie.m_21223_();
        zombie.m_6469_(level.m_269111_().m_269264_(), 4.0F);
        assertEquals(health, zombie.m_21223_(), "a frozen zombie takes no damage");
        player.m_5706_(zombie);
        assertEquals(health, zombie.m_21223_(), "the stone's strike does no damage");
        zombie.f_19802_ = 0;
        zombie.m_6469_(level.m_269111_().m_269264_(), 4.0F);
        assertTrue(zombie.m_21223_() < health, "but frees the zombie from the stop");
        // The pitch is still -90 here, because stand() runs only before a test, so this second use
        // reaches the same toggle.
        use(stone);
        assertFalse(WorldTimeStop.active(), "using it again resumes time");
        zombie.m_146870_();
    }

    @Test
    void timeStopHoldsAMovingMobUntilTimeResumes() {
        Zombie zombie = zombie(-3.5D, 2.5D);
        zombie.m_20256_(new Vec3(0.2D, 0.0D, 0.0D));
        ItemStack stone = new ItemStack(ModItems.TIME_STONE.get());
        player.m_146926_(-90.0F);
        use(stone);
        Vec3 stopped = zombie.m_20182_();
        ticks(4);
        assertEquals(stopped, zombie.m_20182_(), "the stopped zombie does not move");
        use(stone);
        ticks(4);
        // After 4 more ticks only a larger x is required, not a set distance, so the test does not
        // depend on how much of the 0.2 velocity remains after the stop.
        assertTrue(zombie.m_20185_() > stopped.f_82479_, "it moves again once time resumes");
        zombie.m_146870_();
    }

    @Test
    void rewindRestoresABlockThePlayerBroke() {
        BlockPos pos = new BlockPos(-3, 64, -3);
        level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        // With the placing at tick 0 and the break at tick 40, the stone is used at tick 50. At 2
        // ticks back per tick, 10 ticks reach back to tick 30, which is after the placing and
        // before the break.
        ticks(40);
        player.gameMode.destroyBlock(pos);
        ticks(10);
        use(new ItemStack(ModItems.TIME_STONE.get()));
        // The rewind goes back 2 ticks a tick: 10 ticks reach before the break, not before the placing.
        ticks(10);
        player.releaseUsingItem();
        while (WorldRewind.active()) ticks(1);
        assertFalse(level.m_8055_(pos).m_60795_(), "the broken block stands again");
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void selfRewindDropsWhatTheStoneDisplacesFromAFullInventory() {
        // All 36 slots hold 64 dirt, so the inventory has no room for a displaced stack.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42329_, 64));
        ticks(40);
        // Sent with true before the use and with false at the end of the test, so later tests do
        // not inherit it.
        Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(0, 0, true));
        // The stone takes the selected hotbar slot that held dirt before.
        use(new ItemStack(ModItems.TIME_STONE.get()));
        ticks(10);
        player.releaseUsingItem();
        while (WorldRewind.active()) ticks(1);
        assertTrue(player.m_21205_().m_150930_(ModItems.TIME_STONE.get()), "the stone keeps its slot");
        // Counts dirt item entities within 2 blocks of the player's box; exactly 1 rules out both
        // a missing drop and a repeated one.
        assertEquals(1, level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(2.0D),
                item -> item.m_32055_().m_150930_(Items.f_42329_)).size(), "the dirt it pushes out of the full inventory is dropped, once");
        Mark85Network.CHANNEL.sendToServer(new TemporalControlPacket(0, 0, false));
        player.m_150109_().m_6211_();
    }
}
