/*
 * Covers the suit's weapons, damage model, repair and nanoforge on the server, each reached as the
 * game reaches it: a packet on Mark85Network.CHANNEL or a hurt through the player's damage path.
 * Launcher is booted without the client, and reset runs before every test to put the shared player
 * at the origin looking along +z with an empty inventory, no chest item and full health. wear
 * gives a fully deployed suit with the helmet closed, and headHit deals 20 damage from a source
 * placed at head height, so results are compared as lost part ratio and spent energy or nano.
 */
package com.soldemex.ironmanmark85.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.entity.Mark85HomingMissileEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark85ActionPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85BeamPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85ForgeItemPacket;
import com.soldemex.ironmanmark85.network.packet.Mark85RepairPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Part 2 of Mark85ServerEvents on the stand-in host: weapons, the damage model, repair and the
 * nanoforge, each reached the way the game reaches it, through the channel or a hurt.
 */
class Mark85ServerEventsWeaponsTest {
    /**
     * Shared with every test; the beam test places a block in it that stays there afterwards.
     */
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        // Booted with false; none of these tests needs client input.
        Launcher.boot(false);
        level = Launcher.level;
        player = Launcher.player;
    }

    /** The player stands at the origin of a clear area looking along +z, empty-handed and unhurt. */
    @BeforeEach
    void reset() {
        player.m_6034_(0.5D, 64.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.m_150109_().m_6211_();
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        // Zeroed here and again before every hit, so an earlier hurt cannot block the next one.
        player.f_19802_ = 0;
        // Restores full health so each test starts unhurt.
        player.m_21153_(player.m_21233_());
    }

    /** A worn, fully deployed suit with the helmet closed. */
    private static ItemStack wear(ItemStack suit) {
        player.m_8061_(EquipmentSlot.CHEST, suit);
        Mark85Data.setAllPartsDeployed(suit, true);
        Mark85Data.setHelmetOpen(suit, false);
        return suit;
    }

    /** A 20-point hit landing at head height on the player. */
    private static void headHit() {
        player.f_19802_ = 0;
        // The source's position is 1.6 above the player's feet, so the damage model treats the hit
        // as landing on the helmet.
        DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268433_), player.m_20182_().m_82520_(0.0D, 1.6D, 0.0D));
        player.m_6469_(source, 20.0F);
    }

    @Test
    void beamDamagesTheMobInFrontAndBreaksABlock() {
        // Attack mode is switched on before firing, and the same is done for the missile test.
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()));
        Mark85Data.setAttackMode(suit, true);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // The zombie stands 5 blocks ahead along +z, on the line the player is looking.
        zombie.m_6034_(0.5D, 64.0D, 5.5D);
        level.m_7967_(zombie);
        int energy = Mark85Data.energy(suit);
        // The first shot is handled on the send: the zombie is hurt and energy is lower at once.
        Mark85Network.CHANNEL.sendToServer(new Mark85BeamPacket(true, 0));
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the repulsor hits the zombie ahead");
        assertTrue(Mark85Data.energy(suit) < energy, "the shot costs energy");
        zombie.m_146870_();

        // Turned round, the next shot meets a wall block and breaks it over the next level tick.
        BlockPos wall = new BlockPos(0, 65, -4);
        // The wall block is 4 blocks behind the start, at z -4 and one block up.
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        // Yaw 180 turns the player to face -z toward the block.
        player.m_146922_(180.0F);
        Mark85Network.CHANNEL.sendToServer(new Mark85BeamPacket(false, 80));
        Launcher.tick();
        // Checked after Launcher.tick, because the block breaks over the next level tick.
        assertTrue(level.m_8055_(wall).m_60795_(), "the beam breaks the block it hits");
    }

    @Test
    void missileActionSpawnsAHomingMissile() {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()));
        Mark85Data.setAttackMode(suit, true);
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(Mark85ActionPacket.FIRE_MISSILE));
        List<Mark85HomingMissileEntity> missiles = level.m_6443_(Mark85HomingMissileEntity.class,
                player.m_20191_().m_82400_(4.0D), missile -> true);
        assertEquals(1, missiles.size(), "one missile leaves the suit");
        assertFalse(missiles.get(0).isNuclear(), "nothing nuclear is loaded");
        // Removes the missile so it does not fly on in the shared level.
        missiles.forEach(missile -> missile.m_146870_());
    }

    @Test
    void headHitWearsTheMark43HelmetLessThanTheMark42() {
        // lost holds the helmet's lost share for version 42 at index 0 and version 43 at index 1.
        float[] lost = new float[2];
        int[] versions = {42, 43};
        for (int i = 0; i < versions.length; i++) {
            ItemStack suit = new ItemStack(ModItems.ARC_REACTOR_1.get());
            Mark85Data.configureSuitVersion(suit, versions[i]);
            wear(suit);
            headHit();
            // Loss is 1 minus the helmet's part ratio; a ratio of 0.75 would give 0.25.
            lost[i] = 1.0F - Mark85Data.partRatio(suit, Mark85Part.HELMET);
            // The head hit must leave the chest at full ratio.
            assertEquals(1.0F, Mark85Data.partRatio(suit, Mark85Part.CHEST), "the chest is not hit");
        }
        assertTrue(lost[0] > 0.0F && lost[1] > 0.0F, "both helmets take the hit");
        assertTrue(lost[1] < lost[0], "the Mark 43 helmet loses less");
    }

    @Test
    void shieldInterceptsBeforeTheArmour() {
        ItemStack bare = wear(new ItemStack(ModItems.MARK_85.get()));
        headHit();
        // Baseline helmet loss without the shield, for comparison below.
        float unshielded = 1.0F - Mark85Data.partRatio(bare, Mark85Part.HELMET);

        // Called directly to clear the first hit and its suit before the shielded run.
        reset();
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()));
        Mark85Network.CHANNEL.sendToServer(new Mark85ActionPacket(Mark85ActionPacket.TOGGLE_SHIELD));
        assertTrue(Mark85Data.shieldMode(suit), "the shield comes up");
        int energy = Mark85Data.energy(suit);
        headHit();
        assertTrue(Mark85Data.energy(suit) < energy, "the shield pays for the hit");
        // ShieldImpactTick must equal the level's current game time, as the hit happened this
        // tick.
        assertEquals(level.m_46467_(), Mark85Data.data(suit).m_128454_("ShieldImpactTick"), "the shield records the impact");
        // Less helmet loss than the baseline shows the shield took its share before the armour.
        assertTrue(1.0F - Mark85Data.partRatio(suit, Mark85Part.HELMET) < unshielded,
                "what the shield lets through wears the helmet less");
    }

    @Test
    void repairStepRaisesAPartsDurability() {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()));
        // Half of the arm's maximum durability; a maximum of 800 would give 400.
        int half = Mark85Data.getMaxPartDurability(suit, Mark85Part.LEFT_ARM) / 2;
        Mark85Data.setPart(suit, Mark85Part.LEFT_ARM, half);
        int nano = Mark85Data.nano(suit);
        // USE_STOCK together with the part's ordinal selects a repair that draws on the suit's
        // nano stock.
        Mark85Network.CHANNEL.sendToServer(new Mark85RepairPacket(Mark85RepairPacket.USE_STOCK,
                Mark85Part.LEFT_ARM.ordinal()));
        assertTrue(Mark85Data.part(suit, Mark85Part.LEFT_ARM) > half, "the arm is repaired");
        assertTrue(Mark85Data.nano(suit) < nano, "from the nano stock");
    }

    @Test
    void nanoforgeTakesThePlannedMaterialsAndGivesTheItem() {
        ItemStack suit = wear(new ItemStack(ModItems.MARK_85.get()));
        // arc_reactor_2 is the forge recipe used in both halves of this test.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "arc_reactor_2");

        // Without the recipe's materials nothing is taken or made.
        int nano = Mark85Data.nano(suit);
        // Ordered with an empty inventory, so the order must be refused: nano unchanged and no
        // item made.
        Mark85Network.CHANNEL.sendToServer(new Mark85ForgeItemPacket(id, 1));
        assertEquals(nano, Mark85Data.nano(suit), "a refused order costs no nano");
        assertEquals(0, count(ModItems.ARC_REACTOR_2.get()), "and makes nothing");

        // One of each material goes in slots 0 to 2; after forging the count of all three must be
        // 0 and one reactor given.
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.ARC_REACTOR_1.get()));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.ENERGY_CELL.get()));
        player.m_150109_().m_6836_(2, new ItemStack(ModItems.NANO_PARTICLE_BOX.get()));
        Mark85Network.CHANNEL.sendToServer(new Mark85ForgeItemPacket(id, 1));
        assertEquals(1, count(ModItems.ARC_REACTOR_2.get()), "the forged reactor is given");
        assertEquals(0, count(ModItems.ARC_REACTOR_1.get()) + count(ModItems.ENERGY_CELL.get())
                + count(ModItems.NANO_PARTICLE_BOX.get()), "the recipe's materials are used up");
        assertTrue(Mark85Data.nano(suit) < nano, "nano is spent");
    }

    /**
     * Sums stack sizes of every stack in the player's main inventory list that holds the item.
     */
    private static int count(net.minecraft.world.item.Item item) {
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }
}
