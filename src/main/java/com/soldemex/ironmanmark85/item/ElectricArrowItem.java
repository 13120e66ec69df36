/*
 * Supplies electric arrows as bow and crossbow ammunition for players and turns each fired one
 * into a vanilla Arrow carrying a persistent-data flag. supplyAmmunition is a static handler
 * registered on the Forge event bus for this mod id and chooses the projectile stack. m_6394_
 * builds the arrow that is fired, and ELECTRIC_ARROW_TAG is the boolean key that marks it.
 */
package com.soldemex.ironmanmark85.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingGetProjectileEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class ElectricArrowItem extends ArrowItem {
    public static final String ELECTRIC_ARROW_TAG = "ironmanmark85ElectricArrow";

    public ElectricArrowItem(Item.Properties properties) {
        super(properties);
    }

    @SubscribeEvent
    public static void supplyAmmunition(LivingGetProjectileEvent event) {
        // Only players using a bow or crossbow are handled; any other shooter or weapon leaves the
        // event unchanged.
        if (!(event.getEntity() instanceof Player player) || !(event.getProjectileWeaponItemStack().m_41720_() instanceof BowItem
                || event.getProjectileWeaponItemStack().m_41720_() instanceof CrossbowItem)) return;
        // Arrows held in either hand take priority over other ammunition.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_41720_() instanceof ElectricArrowItem) {
                event.setProjectileItemStack(held);
                return;
            }
        }
        // Inventory slots are searched only when the current projectile stack reports m_41619_;
        // the first matching slot by index is then used.
        if (!event.getProjectileItemStack().m_41619_()) return;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack ammunition = player.m_150109_().m_8020_(i);
            if (ammunition.m_41720_() instanceof ElectricArrowItem) {
                event.setProjectileItemStack(ammunition);
                return;
            }
        }
    }

    @Override
    public AbstractArrow m_6394_(Level level, ItemStack stack, LivingEntity shooter) {
        Arrow arrow = new Arrow(level, shooter);
        // The arrow is a plain Arrow; the boolean flag under ELECTRIC_ARROW_TAG in its persistent
        // data is what marks it as electric.
        arrow.getPersistentData().m_128379_(ELECTRIC_ARROW_TAG, true);
        arrow.m_36781_(2.4);
        arrow.m_36762_(true);
        return arrow;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip text comes from this translation key, shown in aqua.
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.electric_arrow")
                .m_130940_(ChatFormatting.AQUA));
    }
}
