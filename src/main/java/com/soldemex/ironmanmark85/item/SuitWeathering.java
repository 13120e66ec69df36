/*
 * Tracks armor grime in a `Weathering` compound inside the circuits tag. Global `Soot` and `Dirt`
 * levels and per-part damage wear all stay in 0..1. `tick` accumulates and rinses grime from the
 * wearer's surroundings, `hit` adds part wear from certain damage, `clean` removes wear in
 * proportion to repaired health, and `merge` combines two records by taking the larger value.
 */
package com.soldemex.ironmanmark85.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Progressively records combat damage and environmental soiling on the armor's circuits. */
public final class SuitWeathering {
    private SuitWeathering() {}

    public static void tick(CompoundTag circuits, LivingEntity wearer, boolean deployed) {
        // Runs only on the server side, and only once every 20 ticks of the wearer's tick count.
        if (!deployed || wearer.m_9236_().f_46443_ || wearer.f_19797_ % 20 != 0) return;
        CompoundTag wear = circuits.m_128469_("Weathering");
        float soot = wear.m_128457_("Soot");
        float mud = wear.m_128457_("Dirt");
        // Lava adds 0.06 soot per check; being on fire out of lava adds 0.015.
        if (wearer.m_6060_() || wearer.m_20077_()) soot += wearer.m_20077_() ? 0.06F : 0.015F;
        // Dirt builds only while on the ground and moving, with a squared horizontal speed above
        // 0.005. Blocks whose hardness is below 1 count as soft.
        if (wearer.m_20096_() && wearer.m_20184_().m_165925_() > 0.005D) {
            // Soft ground soils the armor faster than hard ground.
            mud += wearer.m_9236_().m_8055_(wearer.m_20183_().m_7495_())
                    .m_60800_(wearer.m_9236_(), wearer.m_20183_().m_7495_()) < 1F ? 0.006F : 0.001F;
        }
        // Water or rain at the wearer's position rinses off dirt five times faster than soot.
        if (wearer.m_20072_() || wearer.m_9236_().m_46758_(wearer.m_20183_())) {
            mud -= 0.015F;
            soot -= 0.003F;
        }
        wear.m_128350_("Soot", Mth.m_14036_(soot, 0F, 1F));
        wear.m_128350_("Dirt", Mth.m_14036_(mud, 0F, 1F));
        circuits.m_128365_("Weathering", wear);
    }

    /**
     * Non-finite or non-positive fractions do nothing. For example, a fraction of 0.25 lowers that
     * part's wear by 0.5, and soot and dirt by 0.125 each, never below 0.
     */
    public static void clean(CompoundTag circuits, Mark85Part part, float restoredHealthFraction) {
        if (!Float.isFinite(restoredHealthFraction) || restoredHealthFraction <= 0F) return;
        CompoundTag wear = circuits.m_128469_("Weathering");
        float restored = Mth.m_14036_(restoredHealthFraction, 0F, 1F);
        wear.m_128350_(part.key(), Math.max(0F, wear.m_128457_(part.key()) - restored * 2F));
        wear.m_128350_("Soot", Math.max(0F, wear.m_128457_("Soot") - restored * 0.5F));
        wear.m_128350_("Dirt", Math.max(0F, wear.m_128457_("Dirt") - restored * 0.5F));
        circuits.m_128365_("Weathering", wear);
    }

    /**
     * Only sources carrying one of two damage-type tags leave wear. Each point adds 0.01, so 20
     * damage adds 0.2, capped at 1.
     */
    public static void hit(CompoundTag circuits, DamageSource source, float amount, Mark85Part part) {
        if (!source.m_269533_(DamageTypeTags.f_268745_) && !source.m_269533_(DamageTypeTags.f_268415_)) return;
        CompoundTag wear = circuits.m_128469_("Weathering");
        wear.m_128350_(part.key(), Mth.m_14036_(wear.m_128457_(part.key()) + Math.max(0F, amount) / 100F, 0F, 1F));
        circuits.m_128365_("Weathering", wear);
    }

    /**
     * Keys that exist only in `target` keep their values. Shared and source-only keys take the
     * larger of the two.
     */
    public static void merge(CompoundTag target, CompoundTag source) {
        CompoundTag targetWear = target.m_128469_("Weathering");
        CompoundTag sourceWear = source.m_128469_("Weathering");
        for (String key : sourceWear.m_128431_())
            targetWear.m_128350_(key, Math.max(targetWear.m_128457_(key), sourceWear.m_128457_(key)));
        target.m_128365_("Weathering", targetWear);
    }
}
