package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Stand-in for the host class net.minecraft.world.item.Item. */
public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public final int maxStackSize, maxDamage;
    public final Rarity rarity;

    public Item(Properties properties) {
        maxStackSize = properties.maxStackSize;
        maxDamage = properties.maxDamage;
        rarity = properties.rarity;
    }

    public Item m_5456_() {
        return this;
    }

    public String getDescriptionId() {
        ResourceLocation id = Registry.of(Registries.ITEM).m_7981_(this);
        // A slash in the path stays as is; the host turns it into a dot.
        return "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Always passes; the host starts eating an edible item here.
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remainingUseDuration) {}

    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {}

    public int m_8105_(ItemStack stack) {
        return 0;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    public boolean m_5812_(ItemStack stack) {
        // Always false; the host glints enchanted stacks.
        return false;
    }

    public boolean m_142522_(ItemStack stack) {
        return stack.m_41773_() > 0;
    }

    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - stack.m_41773_() * 13.0F / maxDamage);
    }

    /** Green at full durability fading to red. */
    public int m_142159_(ItemStack stack) {
        // Blends red and green linearly, so half durability gives a dim olive; the host steps
        // through hue and gives yellow there.
        int green = Math.round(255 * Math.max(0, maxDamage - stack.m_41773_()) / (float) maxDamage);
        return (255 - green) << 16 | green << 8;
    }

    public boolean isDamageable(ItemStack stack) {
        return maxDamage > 0;
    }

    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return null;
    }

    /** Client rendering extensions are not used by the stand-in. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    public String toString() {
        // Gives namespace and path; the host gives the path only.
        return String.valueOf(Registry.of(Registries.ITEM).m_7981_(this));
    }

    /** Stand-in for the host class net.minecraft.world.item.Item.Properties. */
    public static class Properties {
        public int maxStackSize = 64, maxDamage;
        public Rarity rarity = Rarity.COMMON;

        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }

        /** Fire and lava do not exist in the stand-in, so there is nothing to resist. */
        public Properties m_41486_() {
            return this;
        }
    }
}
