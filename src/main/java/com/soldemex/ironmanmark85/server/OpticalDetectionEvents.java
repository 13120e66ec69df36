package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.soldemex.ironmanmark85.item.OpticalConcealment;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Makes Mark 86 optical camouflage affect mob target acquisition and targeting behavior. */
@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class OpticalDetectionEvents {
    // Strong cover hides the target beyond a detection range that shrinks as cover grows.
    private static boolean hidden(Mob observer, LivingEntity target) {
        // Full concealment hides the target at any range.
        if (OpticalConcealment.hidden(target)) return true;
        float cover = Mark86Optics.concealment(Mark85Data.equipped(target));
        // Detection range runs from 30 blocks at no cover down to 2 at full cover; at 0.8 cover it
        // is 7.6.
        double detectable = 2 + (1 - cover) * 28;
        // Squared distance is compared with the squared range to avoid a square root.
        return cover > 0.65F && observer.m_20280_(target) > detectable * detectable;
    }

    /** Stops mobs from acquiring a hidden target. */
    @SubscribeEvent
    public static void acquire(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob && event.getNewTarget() != null && hidden(mob, event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    /** Keeps concealed entities invisible and drops targets that became hidden without a target change event. */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Invisibility lasts 12 ticks and is renewed every 5, so it never lapses between
        // refreshes.
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity().f_19797_ % 5 == 0
            && OpticalConcealment.hidden(event.getEntity())) {
            event.getEntity().m_7292_(new MobEffectInstance(MobEffects.f_19609_, 12, 0, true, false, false));
        }
        // Checked every 10 ticks to catch targets that became hidden after being acquired.
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity() instanceof Mob mob && mob.f_19797_ % 10 == 0
            && mob.m_5448_() != null && hidden(mob, mob.m_5448_())) {
            mob.m_6710_(null);
            // Path navigation is stopped so the mob does not keep walking toward the lost target.
            mob.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
            // Dealing damage breaks the attacker's camouflage, whoever is hit.
            Mark86Optics.reveal(Mark85Data.equipped(attacker));
        }
    }
}
