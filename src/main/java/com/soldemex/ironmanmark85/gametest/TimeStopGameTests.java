/*
 * One game test walks a time stop session with a fake player holding the time stone and a primed
 * TNT whose fuse starts at 80. It tracks the fuse: it stays at 80 while frozen, drops to 79 once a
 * strike exempts the TNT, and drops to 78 after time resumes. WorldTimeStop and WorldRewind are
 * reached through static calls, so their state outlives the test. The finally block therefore
 * toggles the stop off, but only if it is still active.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.WorldRewind;
import com.soldemex.ironmanmark85.server.WorldTimeStop;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime checks for time stop freezing, strike exemptions, and fuse resumption. */
@PrefixGameTestTemplate(false)
@GameTestHolder("ironmanmark85")
public final class TimeStopGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "time_stop", m_177042_ = 40)
    public static void stopExemptionAndTimerResume(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.randomUUID(), "TimeStopCheck"));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TIME_STONE.get()));
        final PrimedTnt tnt = EntityType.f_20515_.m_20615_(level);
        helper.m_246336_(tnt != null, "TNT must exist");
        // 80 is the baseline that each later fuse check counts down from.
        tnt.m_32085_(80);
        try {
            helper.m_246336_(WorldTimeStop.toggle(player), "Owner can stop time");
            helper.m_246336_(!WorldRewind.active(), "Pause is not rewind");
            helper.m_246336_(!WorldRewind.freezeEntity(player), "Owner stays mobile");
            helper.m_246336_(WorldRewind.freezeEntity(tnt), "TNT is frozen");
            // After m_8647_ the fuse must still read 80, showing the frozen TNT did not count
            // down.
            level.m_8647_(tnt);
            helper.m_246336_(tnt.m_32100_() == 80, "Core tick guard preserves fuse");

            final AttackEntityEvent strike = new AttackEntityEvent(player, tnt);
            // The first strike cancels the attack event and lifts the freeze on the TNT, so the
            // next m_8647_ takes the fuse from 80 to 79.
            WorldTimeStop.attack(strike);
            helper.m_246336_(strike.isCanceled() && !WorldRewind.freezeEntity(tnt),
                    "Strike exempts target without damage");
            level.m_8647_(tnt);
            helper.m_246336_(tnt.m_32100_() == 79, "Exempt target ticks");
            // A second strike on the same target puts it back under the freeze.
            WorldTimeStop.attack(new AttackEntityEvent(player, tnt));
            helper.m_246336_(WorldRewind.freezeEntity(tnt), "Second strike freezes target again");
            helper.m_246336_(WorldTimeStop.blocksFrozen(), "Scheduled world ticks are paused");
            helper.m_246336_(WorldRewind.begin(player), "Rewind can begin inside a pause session");

            try {
                // finish is reached reflectively and invoked with a null receiver, which requires
                // it to be static. It ends the rewind begun above while the stop stays active.
                final Method finish = WorldRewind.class.getDeclaredMethod("finish");
                finish.setAccessible(true);
                finish.invoke(null);
            } catch (final ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
            helper.m_246336_(WorldTimeStop.active() && WorldRewind.freezeEntity(tnt),
                    "Finishing rewind preserves time stop");

            // Toggling again ends the stop, and the fuse then goes from 79 to 78, so it resumes
            // rather than resetting to 80.
            WorldTimeStop.toggle(player);
            level.m_8647_(tnt);
            helper.m_246336_(tnt.m_32100_() == 78 && !WorldTimeStop.blocksFrozen(),
                    "Resume continues existing fuse, not reset");
            helper.m_177412_();
        } finally {
            // The check matters because toggle also turns the stop on when it is off, as at the
            // start of the test.
            if (WorldTimeStop.active()) WorldTimeStop.toggle(player);
            tnt.m_146870_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
