/*
 * Tests item use with client and server running and one shared player. use puts a stack in the
 * main hand and calls the item's own use method, as pressing the use key would. One test checks
 * that the suit terminal opens its screen on the client after a tick. The other checks that worn
 * iron glasses add 6 attack damage and 10 maximum health exactly once and that the attack bonus
 * goes when they are taken off.
 */
package com.soldemex.ironmanmark85.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.soldemex.ironmanmark85.client.SuitTerminalScreen;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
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
        // The stack goes into the hand first, so whatever the item reads from that hand during use
        // is this stack.
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(Launcher.level, player, InteractionHand.MAIN_HAND);
    }

    @Test
    void terminalOpensTheSuitTerminalScreen() {
        use(new ItemStack(ModItems.SUIT_TERMINAL.get()));
        // A tick lets the client receive and open the screen before the check.
        Launcher.tick();
        assertInstanceOf(SuitTerminalScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void ironGlassesGiveTheirBonusesOnceWhileWorn() {
        double attack = player.m_21133_(Attributes.f_22281_);
        double health = player.m_21233_();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.IRON_GLASSES.get()));
        Launcher.tick();
        // A second tick is run so that a bonus added again on every tick would show; with attack
        // 1.0 the result must stay 7.0, not 13.0.
        Launcher.tick();
        assertEquals(attack + 6.0D, player.m_21133_(Attributes.f_22281_));
        assertEquals(health + 10.0D, player.m_21233_());
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        Launcher.tick();
        assertEquals(attack, player.m_21133_(Attributes.f_22281_));
    }
}
