package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingGetProjectileEvent;

/** Stand-in for the host class net.minecraft.world.item.BowItem: drawn while used, it shoots its ammunition when let go. */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    /** The host's own ammunition is the vanilla arrows, of which the stand-in has none: LivingGetProjectileEvent listeners give it. */
    private static ItemStack ammunition(Player player, ItemStack bow) {
        LivingGetProjectileEvent event = new LivingGetProjectileEvent(player, bow, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getProjectileItemStack();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        if (ammunition(player, bow).m_41619_()) return InteractionResultHolder.m_19100_(bow);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    /** A bow can be held drawn for an hour. */
    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    /** Let go, it shoots one arrow of its ammunition along the look, at up to 3 blocks a tick when drawn for 20 ticks or more. */
    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity living, int timeLeft) {
        int drawn = m_8105_(bow) - timeLeft;
        if (!(living instanceof Player player) || level.f_46443_ || drawn <= 0) return;
        ItemStack ammunition = ammunition(player, bow);
        if (!(ammunition.m_41720_() instanceof ArrowItem arrows)) return;
        AbstractArrow arrow = arrows.m_6394_(level, ammunition, player);
        // Speed grows linearly with draw here, while the host's bow uses (f*f + 2f) / 3 with f =
        // ticks / 20, so 10 ticks give 1.25, not 1.5.
        arrow.m_20256_(player.m_20154_().m_82490_(3 * Math.min(1, drawn / 20.0)));
        level.m_7967_(arrow);
        if (!player.m_150110_().f_35937_) ammunition.m_41774_(1);
    }
}
