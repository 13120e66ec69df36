package com.soldemex.ironmanmark85.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.client.SuitTerminalScreen;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.WorldRewind;
import com.soldemex.ironmanmark85.server.WorldTimeStop;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class ItemUseTest {
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(true);
        player = Launcher.player;
    }

    /** Uses the stack in the main hand as the host does when the use key is pressed. */
    private static void use(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(Launcher.level, player, InteractionHand.MAIN_HAND);
    }

    @Test
    void timeStoneStopsTimeLookingUpAndRewindsOtherwise() {
        ItemStack stone = new ItemStack(ModItems.TIME_STONE.get());
        player.m_146926_(-70.0F);
        use(stone);
        assertTrue(WorldTimeStop.active());
        use(stone);
        assertFalse(WorldTimeStop.active());
        player.m_146926_(0.0F);
        use(stone);
        assertTrue(WorldRewind.active());
        player.releaseUsingItem();
        Launcher.tick();
        assertFalse(WorldRewind.active());
    }

    @Test
    void chipSyringeLetsItsOwnerIntoAStandaloneSuit() throws Exception {
        ItemStack reactor = new ItemStack(ModItems.ARC_REACTOR_1.get());
        Mark85Data.setOwner(reactor, player.m_20148_());
        player.m_8061_(EquipmentSlot.CHEST, reactor);
        Mark7SuitEntity suit = ModEntities.MARK_7_SUIT.get().m_20615_(Launcher.level);
        suit.setOwner(player.m_20148_());
        suit.captureDurability(reactor);
        suit.m_20219_(player.m_20182_());
        Launcher.level.m_7967_(suit);
        Method canAttach = Mark7SuitEntity.class.getDeclaredMethod("canAttachTo", LivingEntity.class);
        canAttach.setAccessible(true);
        assertFalse((Boolean) canAttach.invoke(suit, player));
        ItemStack syringes = new ItemStack(ModItems.MARK_7_CHIP_SYRINGE.get(), 2);
        use(syringes);
        assertTrue((Boolean) canAttach.invoke(suit, player));
        assertEquals(1, syringes.m_41613_());
    }

    @Test
    void terminalOpensTheSuitTerminalScreen() {
        use(new ItemStack(ModItems.SUIT_TERMINAL.get()));
        Launcher.tick();
        assertInstanceOf(SuitTerminalScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void ironGlassesGiveTheirBonusesOnceWhileWorn() {
        double attack = player.m_21133_(Attributes.f_22281_);
        double health = player.m_21233_();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.IRON_GLASSES.get()));
        Launcher.tick();
        Launcher.tick();
        assertEquals(attack + 6.0D, player.m_21133_(Attributes.f_22281_));
        assertEquals(health + 10.0D, player.m_21233_());
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Launcher.tick();
        assertEquals(attack, player.m_21133_(Attributes.f_22281_));
    }
}
