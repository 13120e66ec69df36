/*
 * A hammer item with three effects. A melee hit on the server calls down lightning, adds 10
 * damage, throws the target away from the wielder and disrupts any suit it wears. Holding use
 * charges a storm that, every 8 ticks, strikes a ring of bolts and damages and pushes nearby
 * living entities. applySmash adds a closing-speed bonus plus a smash bonus from the attacker's
 * f_19789_ value. malfunctionSuit serves both hit and storm.
 */
package com.soldemex.ironmanmark85.item;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public final class MjolnirItem extends Item {
    /**
     * Tiered bonus: 4 per unit for the first 3, 2 per unit for the next 5, 1 per unit beyond 8,
     * capped at 100; distance 10 gives 12 + 10 + 2 = 24.
     */
    public static float smashBonus(float distance) {
        float fall = Math.max(0.0F, distance);
        float first = Math.min(fall, 3.0F) * 4.0F;
        float second = Math.min(Math.max(0.0F, fall - 3.0F), 5.0F) * 2.0F;
        float third = Math.max(0.0F, fall - 8.0F);
        return Math.min(100.0F, first + second + third);
    }

    public static void applySmash(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only direct hits count: both entity accessors of the source must return the same
        // LivingEntity, its id must be "player" or "mob", and that attacker's m_21205_ stack must
        // hold a MjolnirItem.
        if (!(source.m_7640_() instanceof LivingEntity attacker)
                || source.m_7639_() != attacker
                || (!"player".equals(source.m_19385_()) && !"mob".equals(source.m_19385_()))
                || !(attacker.m_21205_().m_41720_() instanceof MjolnirItem)) {
            return;
        }

        Vec3 direction = event.getEntity().m_20191_().m_82399_()
                .m_82546_(attacker.m_20191_().m_82399_());
        // The attacker's m_20184_ minus the target's, projected on the unit vector between box
        // centres; moving apart gives 0, and near-coincident centres give 0 so a zero vector is
        // never normalised.
        double closingSpeed = direction.m_82556_() < 0.001
                ? 0.0
                : Math.max(0.0, attacker.m_20184_()
                .m_82546_(event.getEntity().m_20184_())
                .m_82526_(direction.m_82541_()));
        event.setAmount(event.getAmount() + speedBonus(closingSpeed));

        // The smash part needs f_19789_ above 1.5, a negative vertical m_20184_ component and
        // m_21255_ false; otherwise only the speed bonus applies.
        if (attacker.f_19789_ <= 1.5F || attacker.m_20184_().f_82480_ >= 0.0 || attacker.m_21255_()) {
            return;
        }

        event.setAmount(event.getAmount() + smashBonus(attacker.f_19789_));
        attacker.getPersistentData().m_128356_("MjolnirSmashUntil",
                attacker.m_9236_().m_46467_() + 20L);
        // Zeroing f_19789_ keeps a later hit from collecting the same smash bonus, since the check
        // above needs a value above 1.5.
        attacker.f_19789_ = 0.0F;
        if (attacker.m_9236_() instanceof ServerLevel level) {
            LivingEntity target = event.getEntity();
            level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 0.5,
                    target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_175830_, target.m_20185_(), target.m_20186_() + 0.3,
                    target.m_20189_(), 32, 1.3, 0.25, 1.3, 0.08);
            // Each other live entity within 3 blocks of the target's box that m_7307_ does not
            // exclude gets a 0.65 push using the negated horizontal offset from the target.
            for (LivingEntity nearby : level.m_6443_(LivingEntity.class,
                    target.m_20191_().m_82400_(3.0),
                    living -> living != attacker && living != target
                            && living.m_6084_() && !attacker.m_7307_(living))) {
                Vec3 push = nearby.m_20182_().m_82546_(target.m_20182_());
                nearby.m_147240_(0.65, -push.f_82479_, -push.f_82481_);
            }
        }
    }

    public static float speedBonus(double closingSpeed) {
        return MjolnirImpactMath.speedBonus(closingSpeed);
    }

    public MjolnirItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        Level level = target.m_9236_();
        if (!level.f_46443_ && level instanceof ServerLevel world) {
            strikeLightning(world, target.m_20182_(), attacker instanceof ServerPlayer player ? player : null);
            target.m_6469_(level.m_269111_().m_269548_(), 10.0F);
            Vec3 push = target.m_20182_().m_82546_(attacker.m_20182_());
            // If both entities share a position, the attacker's m_20154_ vector is used, so
            // normalising never meets a zero vector.
            if (push.m_82556_() < 0.001) {
                push = attacker.m_20154_();
            }
            target.m_20256_(target.m_20184_()
                    .m_82549_(push.m_82541_().m_82490_(2.25)).m_82520_(0.0, 0.82, 0.0));
            target.f_19864_ = true;
            malfunctionSuit(target, 0.62F);
            world.m_5594_(null, target.m_20183_(), SoundEvents.f_12521_,
                    SoundSource.PLAYERS, 1.0F, 1.12F);
        }
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        if (!level.f_46443_) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12517_,
                    SoundSource.PLAYERS, 0.72F, 0.82F);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remainingUseDuration) {
        if (level.f_46443_ || !(level instanceof ServerLevel world)) {
            return;
        }

        // used is ticks held, as m_8105_'s 72000 minus what remains; pulses fire at 8, 16, 24 and
        // so on.
        int used = m_8105_(stack) - remainingUseDuration;
        if (used < 8 || used % 8 != 0) {
            return;
        }

        // Charge reaches 1 after 80 ticks and radius grows from 4 to 13; at used 40, charge is
        // 0.5, radius 8.5, and 3 + 2 = 5 bolts fall.
        float charge = Mth.m_14036_(used / 80.0F, 0.0F, 1.0F);
        double radius = 4.0 + charge * 9.0;
        world.m_5594_(null, living.m_20183_(), SoundEvents.f_12090_,
                SoundSource.PLAYERS, 0.38F + charge * 0.42F, 1.42F - charge * 0.26F);

        for (int i = 0; i < 3 + Mth.m_14143_(charge * 4.0F); i++) {
            // Angles repeat every three bolts, so bolts i and i+3 share a direction and differ
            // only in distance: 1.8 plus the radius scaled by a value from m_188500_.
            double angle = used * 0.47 + i * 6.2831855F / 3.0;
            double dist = 1.8 + living.m_217043_().m_188500_() * radius;
            Vec3 pos = living.m_20182_().m_82520_(Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist);
            strikeLightning(world, pos, living instanceof ServerPlayer player ? player : null);
        }

        AABB area = living.m_20191_().m_82377_(radius, 5.0, radius);
        for (LivingEntity target : world.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_() && entity != living)) {
            // Distance is floored at 0.75 and strength clamped to 0.15..1. At full charge, radius
            // 13, distance 7: strength 0.5, damage 6.25, push 2.04 with 0.62 lift, suit intensity
            // 0.75.
            double distance = Math.max(0.75, target.m_20270_(living));
            float strength = (float) Mth.m_14008_(1.0 - distance / (radius + 1.0), 0.15, 1.0);
            target.m_6469_(level.m_269111_().m_269548_(), 2.5F + charge * 7.5F * strength);
            Vec3 push = target.m_20182_().m_82546_(living.m_20182_());
            if (push.m_82556_() > 0.001) {
                target.m_20256_(target.m_20184_()
                        .m_82549_(push.m_82541_().m_82490_(0.82 + charge * 1.22))
                        .m_82520_(0.0, 0.28 + charge * 0.34, 0.0));
                target.f_19864_ = true;
            }
            malfunctionSuit(target, strength * (0.55F + charge * 0.95F));
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
        if (!level.f_46443_) {
            level.m_5594_(null, living.m_20183_(), SoundEvents.f_12516_,
                    SoundSource.PLAYERS, 0.82F, 0.72F);
        }
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.mjolnir.flight")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.mjolnir.storm")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.ironmanmark85.mjolnir.smash")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * cause is null unless the source is a ServerPlayer; particles spawn even when no bolt could
     * be created.
     */
    private static void strikeLightning(ServerLevel level, Vec3 pos, ServerPlayer cause) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            bolt.m_20879_(cause);
            level.m_7967_(bolt);
        }
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_ + 0.35, pos.f_82481_, 22,
                0.36, 0.62, 0.36, 0.16);
    }

    private static void malfunctionSuit(LivingEntity target, float intensity) {
        // Mark7SuitEntity targets only get a short circuit of 0.34 plus intensity and skip the
        // worn-suit path.
        if (target instanceof Mark7SuitEntity mark7) {
            mark7.electricShortCircuit(0.34F + intensity);
            return;
        }

        ItemStack suit = Mark85Data.equipped(target);
        if (suit.m_41619_() || !Mark85Data.anyPartDeployed(suit)) {
            return;
        }

        // At melee intensity 0.62, a non-Mark7 suit loses 900 + 1302 = 2202 energy, with 673
        // reactor and 313 chest damage; a Mark7 suit would lose 4124 energy.
        int energyDrain = Math.round(900.0F + intensity * (Mark85Data.isMark7(suit) ? 5200.0F : 2100.0F));
        Mark85Data.consumeEnergy(suit, energyDrain);
        Mark85Data.damagePart(suit, Mark85Part.ARC_REACTOR, Math.round(140.0F + intensity * 860.0F));
        Mark85Data.damagePart(suit, Mark85Part.CHEST, Math.round(90.0F + intensity * 360.0F));
        // Intensities above 0.38, which every melee hit exceeds, switch off attack and shield
        // modes.
        if (intensity > 0.38F) {
            Mark85Data.setAttackMode(suit, false);
            Mark85Data.setShieldMode(suit, false);
        }
        // Durations grow with intensity, 122 and 148 ticks at 0.62; the second effect's amplifier
        // rises to 2 above 0.85.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19604_,
                Math.round(60.0F + intensity * 100.0F), 0, true, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19599_,
                Math.round(80.0F + intensity * 110.0F), intensity > 0.85F ? 2 : 1,
                true, true, true));
    }
}
