/*
 * One game test checks that TemporalAnimationOverrides changes the flags Ultron and Thanos expose
 * to models without touching their saved data. It snapshots each entity's saved tag and current
 * flags, sets overrides, and compares both flags and saved tags. It then removes the overrides and
 * expects the original flags back. The finally block removes them again, so a failed check leaves
 * no override on either entity.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.soldemex.ironmanmark85.entity.UltronEntity;
import com.soldemex.ironmanmark85.item.TemporalAnimationOverrides;
import com.soldemex.ironmanmark85.registry.ModEntities;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime checks for recorded animation overlays on mob renderers. */
@PrefixGameTestTemplate(false)
@GameTestHolder("ironmanmark85")
public final class TemporalVisualGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_visual", m_177042_ = 40)
    public static void visualReplayDoesNotMutateMobGameplay(final GameTestHelper helper) {
        final UltronEntity ultron = ModEntities.ULTRON.get().m_20615_(helper.m_177100_());
        final ThanosEntity thanos = ModEntities.THANOS.get(0).get().m_20615_(helper.m_177100_());
        helper.m_246336_(ultron != null && thanos != null, "Animated entities exist");

        // Saved tags and flags are taken before any override because they are the baseline for
        // both later comparisons.
        final CompoundTag ultronData = ultron.m_20240_(new CompoundTag());
        final CompoundTag thanosData = thanos.m_20240_(new CompoundTag());
        final boolean originalFlying = ultron.flying();
        final boolean originalCasting = ultron.casting();
        final int originalStone = thanos.activeStone();
        try {
            // Setting FLYING to the opposite of its current value means a changed flag proves the
            // override, whichever state Ultron started in.
            TemporalAnimationOverrides.set(ultron, "FLYING", originalFlying ? 0.0 : 1.0);
            TemporalAnimationOverrides.set(ultron, "CAST", 12.0);
            // A CAST value of 3.0 on Thanos must show up as activeStone 3.
            TemporalAnimationOverrides.set(thanos, "CAST", 3.0);
            helper.m_246336_(ultron.flying() != originalFlying && ultron.casting()
                    && thanos.activeStone() == 3, "Recorded flight and casting flags are visible to models");
            // Equal saved tags show that the overrides stayed out of what each entity writes.
            helper.m_246336_(ultronData.equals(ultron.m_20240_(new CompoundTag()))
                    && thanosData.equals(thanos.m_20240_(new CompoundTag())),
                    "Visual override never mutates persisted gameplay");

            TemporalAnimationOverrides.remove(ultron);
            TemporalAnimationOverrides.remove(thanos);
            helper.m_246336_(ultron.flying() == originalFlying && ultron.casting() == originalCasting
                    && thanos.activeStone() == originalStone, "Render completion restores current authoritative flags");
            helper.m_177412_();
        } finally {
            TemporalAnimationOverrides.remove(ultron);
            TemporalAnimationOverrides.remove(thanos);
        }
    }
}
