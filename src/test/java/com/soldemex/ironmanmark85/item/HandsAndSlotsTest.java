/*
 * Drives the mod's items through one shared server player without a client. Before each test the
 * player is moved to a fixed spot facing along +z and made empty-handed, and zombieAhead places
 * mobs straight ahead along that axis. The tests cover taking off a deployed Mark 42, which must
 * leave a suit entity standing beside the player, a Mjolnir hit calling lightning, an Ultron spawn
 * egg used on a block, and a vanilla bow firing the mod's electric arrows. Each ends by checking
 * the world: entities in boxes around the player or target, stack counts and the mob's saved
 * effects.
 */
package com.soldemex.ironmanmark85.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.UltronEntity;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The mod's items as the player's hands and slots meet them: a suit taken off, a hammer's hit, a spawn egg, a bow's ammunition. */
class HandsAndSlotsTest {
    /**
     * Set once in boot and shared by every test; reset restores the player before each test.
     */
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(false);
        level = Launcher.level;
        player = Launcher.player;
    }

    /** The player stands at (200.5, 64, 200.5) looking along +z, empty-handed. */
    @BeforeEach
    void reset() {
        player.m_7678_(200.5D, 64.0D, 200.5D, 0.0F, 0.0F);
        player.m_150109_().m_6211_();
    }

    /**
     * Keeps the player's x and height and adds the distance along +z, which is straight ahead
     * given the facing set in reset; the tests use 1.5 for a melee hit and 6 for a bow shot.
     */
    private Zombie zombieAhead(double distance) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(200.5D, 64.0D, 200.5D + distance);
        level.m_7967_(zombie);
        return zombie;
    }

    @Test
    void deployedMark42TakenOffStaysStanding() {
        ItemStack suit = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.configureSuitVersion(suit, 42);
        Mark85Data.setAllPartsDeployed(suit, true);
        player.m_8061_(EquipmentSlot.CHEST, suit);
        // One tick with the suit worn lets the deployed suit be handled before the slot is
        // emptied.
        Launcher.tick();
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        assertFalse(Mark85Data.anyPartDeployed(suit), "the parts left the stack");
        // Exactly one suit entity owned by this player must be found within 4 blocks of the
        // player's box.
        assertEquals(1, level.m_6443_(Mark7SuitEntity.class, player.m_20191_().m_82400_(4.0D), s -> s.isOwnedBy(player.m_20148_())).size(),
                "and stand beside the player");
    }

    @Test
    void mjolnirHitCallsLightning() {
        // At 1.5 blocks the zombie is within the player's hitting reach.
        Zombie zombie = zombieAhead(1.5D);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MJOLNIR.get()));
        player.m_5706_(zombie);
        // Lightning is searched for in the zombie's box grown by 1, so the bolt must strike at the
        // target.
        assertFalse(level.m_45976_(LightningBolt.class, zombie.m_20191_().m_82400_(1.0D)).isEmpty());
        zombie.m_146870_();
    }

    @Test
    void spawnEggSpawnsUltronOnTheBlock() {
        // The stone at (202, 63, 202) is used on its top face, so the Ultron must appear in the
        // block space directly above it.
        BlockPos ground = new BlockPos(202, 63, 202);
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        ItemStack egg = new ItemStack(ModItems.ULTRON_EGG.get());
        player.m_21008_(InteractionHand.MAIN_HAND, egg);
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, ground, Direction.UP);
        assertEquals(1, level.m_45976_(UltronEntity.class, new AABB(ground.m_7494_())).size());
        assertTrue(egg.m_41619_(), "the egg is used up");
    }

    @Test
    void bowShootsElectricArrowsThatSlowTheMobHit() {
        Zombie zombie = zombieAhead(6.0D);
        // A plain vanilla bow is built directly; the mod's only part in this test is the
        // ammunition.
        ItemStack bow = new ItemStack(new BowItem(new Item.Properties()));
        player.m_21008_(InteractionHand.MAIN_HAND, bow);
        // Four electric arrows go into slot 5, so one shot leaves three there.
        player.m_150109_().m_6836_(5, new ItemStack(ModItems.ELECTRIC_ARROW.get(), 4));
        bow.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        // The bow is held for 20 ticks, a full vanilla draw, before release.
        for (int i = 0; i < 20; i++) Launcher.tick();
        player.releaseUsingItem();
        // Four more ticks let the arrow cover the 6 blocks to the zombie.
        for (int i = 0; i < 4; i++) Launcher.tick();
        assertEquals(3, player.m_150109_().m_8020_(5).m_41613_(), "one arrow was shot");
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "it hit the zombie");
        // The zombie's saved tag is read, and its ActiveEffects list of compound tags (type 10)
        // must hold exactly one effect.
        assertEquals(1, zombie.m_20240_(new CompoundTag()).m_128437_("ActiveEffects", 10).size(), "and the shock slowed it");
        zombie.m_146870_();
    }
}
