/*
 * Handles concealment for two glasses items, whose on/off state lives in their own tag under
 * Edith-prefixed keys, and decides whether a living entity counts as hidden. Toggling records the
 * current phase as the new start, so glassesPhase animates from there toward the requested state.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class OpticalConcealment {
    private OpticalConcealment() {
    }

    public static boolean glasses(ItemStack stack) {
        return stack.m_150930_(ModItems.EDITH_SUNGLASSES.get()) || stack.m_150930_(ModItems.IRON_GLASSES.get());
    }

    public static boolean glassesRequested(ItemStack stack) {
        return glasses(stack) && stack.m_41782_() && stack.m_41783_().m_128471_("EdithOpticalRequested");
    }

    public static float glassesPhase(ItemStack stack, long time) {
        // Items other than the glasses, or stacks with no tag, read as phase 0.
        if (!glasses(stack) || !stack.m_41782_()) {
            return 0.0F;
        }
        CompoundTag tag = stack.m_41783_();
        return OpticalPanelAnimation.progress(
                tag.m_128457_("EdithOpticalFrom"),
                tag.m_128471_("EdithOpticalRequested"),
                Math.max(0L, time - tag.m_128454_("EdithOpticalStarted"))
        );
    }

    public static boolean toggleGlasses(ItemStack stack, long time) {
        if (!glasses(stack)) {
            return false;
        }
        CompoundTag tag = stack.m_41784_();
        // Toggles within 5 ticks of the last accepted one are ignored.
        if (tag.m_128441_("EdithOpticalToggleAt")
                && time - tag.m_128454_("EdithOpticalToggleAt") < 5L) {
            return false;
        }
        // Read before the start time and request change; afterwards elapsed would be 0 and the old
        // start value would come back.
        float from = glassesPhase(stack, time);
        tag.m_128350_("EdithOpticalFrom", from);
        tag.m_128356_("EdithOpticalStarted", time);
        tag.m_128356_("EdithOpticalToggleAt", time);
        tag.m_128379_("EdithOpticalRequested", !glassesRequested(stack));
        return true;
    }

    public static boolean hidden(LivingEntity living) {
        ItemStack armour = Mark85Data.equipped(living);
        // Either a fully concealed suit or head-slot glasses at phase 0.995 or more counts as
        // hidden.
        return Mark86Optics.fullyConcealed(armour, living.m_9236_().m_46467_())
                || glassesPhase(living.m_6844_(EquipmentSlot.HEAD), living.m_9236_().m_46467_()) >= 0.995F;
    }
}
