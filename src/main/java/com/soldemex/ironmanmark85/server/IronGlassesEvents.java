/*
 * Each tick, at the END phase and only when the player's level has a false f_46443_ flag, checks
 * whether the head slot holds the iron glasses item. It then adds or removes four additive
 * attribute modifiers, each with a fixed UUID, to match. Afterwards current health is clamped to
 * the maximum.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the strength-boosting glasses helmet's effect tied to the equipped item. */
@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class IronGlassesEvents {
    /**
     * Fixed ids let a later tick find and remove the exact modifier it added; each attribute gets
     * its own id, differing only in the last digit.
     */
    private static final UUID ARMOR = UUID.fromString("5e951bf7-e839-4a67-8d40-65c5a01a25a1");
    private static final UUID TOUGHNESS = UUID.fromString("5e951bf7-e839-4a67-8d40-65c5a01a25a2");
    private static final UUID ATTACK = UUID.fromString("5e951bf7-e839-4a67-8d40-65c5a01a25a3");
    private static final UUID HEALTH = UUID.fromString("5e951bf7-e839-4a67-8d40-65c5a01a25a4");

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        boolean active = event.player.m_6844_(EquipmentSlot.HEAD).m_150930_(ModItems.IRON_GLASSES.get());
        // The bonuses are +16, +4, +6 and +10, applied with ADDITION to the four attributes in
        // turn.
        modifier(event.player.m_21051_(Attributes.f_22284_), ARMOR, 16.0D, active);
        modifier(event.player.m_21051_(Attributes.f_22285_), TOUGHNESS, 4.0D, active);
        modifier(event.player.m_21051_(Attributes.f_22281_), ATTACK, 6.0D, active);
        modifier(event.player.m_21051_(Attributes.f_22276_), HEALTH, 10.0D, active);
        // Clamp health once the bonus maximum health has been removed.
        if (event.player.m_21223_() > event.player.m_21233_()) event.player.m_21153_(event.player.m_21233_());
    }

    /**
     * Calling this every tick never stacks a bonus: it adds only when the id is absent and removes
     * only when it is present, so an unchanged state does nothing.
     */
    private static void modifier(AttributeInstance attribute, UUID id, double amount, boolean active) {
        // A player without this attribute instance is skipped.
        if (attribute == null) return;
        if (active && attribute.m_22111_(id) == null) {
            attribute.m_22118_(new AttributeModifier(id, "Iron glasses", amount, AttributeModifier.Operation.ADDITION));
        } else if (!active && attribute.m_22111_(id) != null) {
            attribute.m_22120_(id);
        }
    }
}
