/*
 * Game tests for WorldRewind that reach its private static members by reflection. The call helper
 * invokes methods by name, and the rewind helper sets the cursor field and then invokes the
 * private rewind method. Each test records a state, changes blocks, entities or inventories,
 * rewinds to the recorded game time and asserts the earlier state is back. Some tests also check
 * that a second rewind does not duplicate an entity, or that history stored in journal pages or
 * beyond track capacity is still restored.
 */
package com.soldemex.ironmanmark85.gametest;

import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.TemporalBlockJournal;
import com.soldemex.ironmanmark85.server.WorldRewind;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("ironmanmark85")
@PrefixGameTestTemplate(false)
public final class WorldRewindGameTests {
    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_mass_chunk", m_177042_ = 240)
    public static void restoresSixThousandDirectChunkChanges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(0, 30, 0));
        for (int i = 0; i < 6_000; ++i) {
            // The mapping x = i % 20, y = i / 20 % 15, z = i / 300 covers a 20 x 15 x 20 box,
            // giving 6,000 distinct positions. For example, i = 321 gives (1, 1, 1).
            BlockPos pos = origin.m_7918_(i % 20, i / 20 % 15, i / 300);
            // Flag 18 combines 2 (send to clients) and 16 (no neighbour shape updates), so filling
            // the box does not trigger reactions between the placed blocks.
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 18);
        }
        // The rewind target is the game time taken before any removal, so every later change falls
        // after it.
        long before = level.m_46467_();
        helper.m_177306_(2, () -> {
            for (int i = 0; i < 6_000; ++i) {
                BlockPos pos = origin.m_7918_(i % 20, i / 20 % 15, i / 300);
                // The change goes straight to the chunk rather than through the level, so it can
                // only be restored if direct chunk writes are journaled.
                level.m_46745_(pos).m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
            }
            try {
                Object history = call("history", level);
                Field field = history.getClass().getDeclaredField("blocks");
                field.setAccessible(true);
                TemporalBlockJournal journal = (TemporalBlockJournal) field.get(history);
                // Flushing pushes the pending journal entries out before the rewind, so the
                // restore must read them back from stored pages.
                journal.flush();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            // The succeedWhen callback is retried on later ticks until no assertion fails, so
            // rewind runs again on each attempt and can finish a restore that spans several tick
            // budgets.
            helper.m_177361_(() -> {
                rewind(helper, before);
                for (int i = 0; i < 6_000; ++i) {
                    BlockPos pos = origin.m_7918_(i % 20, i / 20 % 15, i / 300);
                    helper.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50069_), "Every recorded direct-chunk change is restored across disk pages and tick budgets");
                }
            });
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_birth_overflow", m_177042_ = 100)
    public static void removesFutureDropsEvenWhenTrackCapacityWasFull(GameTestHelper helper) {
        // The time is taken before the drop and the TNT exist, so both count as born after the
        // target and must be removed.
        long before = helper.m_177100_().m_46467_();
        helper.m_177306_(3, () -> {
            Object history = call("history", helper.m_177100_());
            List<UUID> added = new java.util.ArrayList<>();
            try {
                Field field = history.getClass().getDeclaredField("entities");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<UUID, Object> tracks = (Map<UUID, Object>) field.get(history);
                Class<?> type = Class.forName("com.soldemex.ironmanmark85.server.WorldRewind$Track");
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                // Pad the track map with dummy entries so the entities below get no snapshot
                while (tracks.size() < 2_048) {
                    UUID id = UUID.randomUUID();
                    // The dummy ids are kept so they can be removed again before the rewind,
                    // leaving only real tracks for it to process.
                    added.add(id);
                    tracks.put(id, constructor.newInstance());
                }
                BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
                ItemEntity drop = new ItemEntity(helper.m_177100_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), new ItemStack(net.minecraft.world.item.Items.f_42329_));
                helper.m_177100_().m_7967_(drop);
                PrimedTnt tnt = helper.m_177176_(EntityType.f_20515_, new BlockPos(1, 2, 1));
                // A fuse of 80 keeps the TNT from exploding before the rewind runs in this same
                // callback.
                tnt.m_32085_(80);
                // By now both entities have been spawned while the map was at 2,048 entries, so
                // neither received a track snapshot.
                added.forEach(tracks::remove);
                rewind(helper, before);
                // Both must be gone, which relies on birth-time data rather than a snapshot to
                // know they did not exist at the target time.
                helper.m_246336_(drop.m_213877_() && tnt.m_213877_(), "Birth metadata removes future drops/TNT beyond snapshot capacity");
                helper.m_177412_();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_disk", m_177042_ = 200)
    public static void restoresCompressedTerrainPage(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(1, 10, 1));
        level.m_7731_(pos, Blocks.f_50074_.m_49966_(), 2);
        long before = level.m_46467_();
        helper.m_177306_(2, () -> {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            try {
                Object history = call("history", level);
                Field field = history.getClass().getDeclaredField("blocks");
                field.setAccessible(true);
                TemporalBlockJournal journal = (TemporalBlockJournal) field.get(history);
                journal.flush();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            helper.m_177361_(() -> {
                rewind(helper, before);
                helper.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50074_), "Compressed disk page restores its exact block state");
            });
        });
    }

    /**
     * Returns the first declared method whose name and parameter count match and invokes it with a
     * null receiver, so only static methods can be reached. If two overloads have the same count,
     * the one chosen depends on reflection order.
     */
    private static Object call(String name, Object... args) {
        try {
            for (Method method : WorldRewind.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            // No matching method was found; the exception message is the requested name.
            throw new IllegalStateException(name);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void rewind(GameTestHelper helper, long time) {
        try {
            // Moving the static cursor sets the time the rewind goes back to, so callers pass the
            // game time they saved earlier.
            Field cursor = WorldRewind.class.getDeclaredField("cursor");
            cursor.setAccessible(true);
            cursor.setLong(null, time);
            FakePlayer user = FakePlayerFactory.getMinecraft(helper.m_177100_());
            // The rewind user is placed 40 blocks out on x and z, at a test-relative offset away
            // from the blocks and entities under test.
            BlockPos far = helper.m_177449_(new BlockPos(40, 5, 40));
            user.m_6034_(far.m_123341_(), far.m_123342_(), far.m_123343_());
            // history is called again on each rewind, so the rewind always works on the level's
            // current history object.
            call("rewind", helper.m_177100_(), call("history", helper.m_177100_()), user);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_mob_block", m_177042_ = 60)
    public static void restoresRecordedMobAndBlock(GameTestHelper helper) {
        Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
        zombie.m_21557_(true);
        zombie.m_20331_(true);
        Vec3 original = zombie.m_20182_();
        float health = zombie.m_21223_();
        BlockPos position = helper.m_177449_(new BlockPos(0, 0, 0));
        helper.m_177100_().m_7731_(position, Blocks.f_50069_.m_49966_(), 3);
        // The time is read before record, so the recorded snapshot and the target time share the
        // same tick.
        long time = helper.m_177100_().m_46467_();
        call("record", helper.m_177100_(), zombie, true);
        helper.m_177306_(5, () -> {
            helper.m_177100_().m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
            zombie.m_146884_(original.m_82520_(1.0, 0.0, 0.0));
            zombie.m_21153_(2.0F);
            // Rewind is called twenty times within one tick, and the assertions that follow expect
            // everything restored by then.
            for (int i = 0; i < 20; ++i) rewind(helper, time);
            // The zombie was moved 1 block on x, so a distance under 0.01 means it is back at the
            // recorded spot.
            helper.m_246336_(zombie.m_20182_().m_82554_(original) < .01, "Recorded position restored");
            helper.m_246336_(zombie.m_21223_() == health, "Recorded health restored");
            helper.m_246336_(helper.m_177100_().m_8055_(position).m_60713_(Blocks.f_50069_), "Destroyed block restored");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_mob_resurrection", m_177042_ = 60)
    public static void resurrectsRecordedMobWithoutDuplicate(GameTestHelper helper) {
        Zombie zombie = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 1, 1));
        zombie.m_21557_(true);
        zombie.m_20331_(true);
        UUID id = zombie.m_20148_();
        long time = helper.m_177100_().m_46467_();
        call("record", helper.m_177100_(), zombie, true);
        helper.m_177306_(5, () -> {
            // The death event is delivered to WorldRewind.death directly before the zombie is
            // discarded, so the rewind can hold data about the corpse.
            WorldRewind.death(new LivingDeathEvent(zombie, helper.m_177100_().m_269111_().m_269264_()));
            zombie.m_146870_();
            helper.m_177306_(2, () -> {
                // Two more ticks pass first, so the removed zombie is gone from the level when the
                // rewind runs.
                rewind(helper, time);
                Entity revived = helper.m_177100_().m_8791_(id);
                helper.m_246336_(revived != null && revived.m_6084_(), "Recorded corpse restored");
                // A second rewind to the same time must leave the instance already found under
                // this UUID, rather than spawning another.
                rewind(helper, time);
                helper.m_246336_(helper.m_177100_().m_8791_(id) == revived, "Same UUID is not spawned twice");
                helper.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_large", m_177042_ = 160)
    public static void capturesMoreThan512DestroyedBlocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos start = helper.m_177449_(new BlockPos(0, 12, 0));
        // The 25 x 25 layer holds 625 blocks, which is more than the 512 that the test name
        // requires to be captured.
        for (int x = 0; x < 25; ++x) for (int z = 0; z < 25; ++z) {
            level.m_7731_(start.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 2);
        }
        long before = level.m_46467_();
        helper.m_177306_(2, () -> {
            for (int x = 0; x < 25; ++x) for (int z = 0; z < 25; ++z) {
                // These writes go through the level with flag 2, so capture depends on the
                // level-side hook rather than direct chunk writes.
                level.m_7731_(start.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_(), 2);
            }
            // Rewind is repeated forty times in the same tick, so all 625 blocks must be back
            // after these calls.
            for (int i = 0; i < 40; ++i) rewind(helper, before);
            for (int x = 0; x < 25; ++x) for (int z = 0; z < 25; ++z) {
                helper.m_246336_(level.m_8055_(start.m_7918_(x, 0, z)).m_60713_(Blocks.f_50069_), "All 625 destroyed blocks restored by the Level hook");
            }
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_tnt", m_177042_ = 100)
    public static void resurrectsPrimedTntWithItsOriginalFuse(GameTestHelper helper) {
        PrimedTnt tnt = helper.m_177176_(EntityType.f_20515_, new BlockPos(1, 2, 1));
        // A fuse of 4 with a 10-tick delay means the TNT has exploded and left the level before
        // the checks run.
        tnt.m_32085_(4);
        call("record", helper.m_177100_(), tnt, true);
        UUID id = tnt.m_20148_();
        long before = helper.m_177100_().m_46467_();
        helper.m_177306_(10, () -> {
            helper.m_246336_(helper.m_177100_().m_8791_(id) == null, "TNT has exploded");
            for (int i = 0; i < 20; ++i) rewind(helper, before);
            Entity restored = helper.m_177100_().m_8791_(id);
            helper.m_246336_(restored instanceof PrimedTnt, "Primed TNT returned");
            // The restored fuse must be 4, the value when recorded, and not a fresh default.
            helper.m_246336_(((PrimedTnt) restored).m_32100_() == 4, "Fuse returns to the recorded value");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_items", m_177042_ = 100)
    public static void restoresDiscardedItemWithoutDuplicate(GameTestHelper helper) {
        // The stack holds 7, so the count check below shows the stack size was saved with the
        // entity.
        ItemEntity item = new ItemEntity(helper.m_177100_(), helper.m_177449_(new BlockPos(1, 1, 1)).m_123341_(), helper.m_177449_(new BlockPos(1, 1, 1)).m_123342_(), helper.m_177449_(new BlockPos(1, 1, 1)).m_123343_(), new ItemStack(Items.f_42415_, 7));
        helper.m_177100_().m_7967_(item);
        call("record", helper.m_177100_(), item, true);
        UUID id = item.m_20148_();
        long before = helper.m_177100_().m_46467_();
        helper.m_177306_(3, () -> {
            // The item is discarded, not killed, so the restore has to cope with an entity that
            // leaves without a death event.
            item.m_146870_();
            rewind(helper, before);
            Entity restored = helper.m_177100_().m_8791_(id);
            helper.m_246336_(restored instanceof ItemEntity, "Lost item restored");
            helper.m_246336_(((ItemEntity) restored).m_32055_().m_41613_() == 7, "Item quantity restored");
            // A second rewind must leave the same instance under the UUID instead of adding a
            // copy.
            rewind(helper, before);
            helper.m_246336_(helper.m_177100_().m_8791_(id) == restored, "No duplicate item UUID");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_inventory", m_177042_ = 60)
    public static void restoresInventoryWithoutCloningTimeStone(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.getMinecraft(helper.m_177100_());
        // Clearing first means the counts asserted later come only from the two stacks set here.
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.TIME_STONE.get()));
        player.m_150109_().m_6836_(1, new ItemStack(Items.f_42415_, 11));
        CompoundTag data = new CompoundTag();
        // The player's full data, inventory included, is saved into the tag while slot 1 still
        // holds 11 items.
        player.m_20240_(data);
        // Slot 1 is emptied after saving, simulating a loss that restorePlayer must undo from the
        // tag.
        player.m_150109_().m_6836_(1, ItemStack.f_41583_);
        call("restorePlayer", player, data);
        helper.m_246336_(player.m_150109_().m_8020_(1).m_41613_() == 11, "Inventory loss restored");
        // The saved tag also holds the stone from slot 0, so restoring must not add a second one
        // next to the one still in the inventory.
        helper.m_246336_(player.m_150109_().m_18947_(ModItems.TIME_STONE.get()) == 1, "Time Stone remains singular");
        call("restorePlayer", player, data);
        // Restoring twice from the same tag must still leave one stone, so a repeated restore is
        // idempotent for it.
        helper.m_246336_(player.m_150109_().m_18947_(ModItems.TIME_STONE.get()) == 1, "Repeated restore does not clone stone");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "forced_suit_test", m_177043_ = "temporal_freeze", m_177042_ = 60)
    public static void freezesPrimedTntDuringRewind(GameTestHelper helper) {
        PrimedTnt tnt = helper.m_177176_(EntityType.f_20515_, new BlockPos(1, 2, 1));
        tnt.m_32085_(60);
        try {
            // A non-null controller marks a rewind as in progress
            Field field = WorldRewind.class.getDeclaredField("controller");
            field.setAccessible(true);
            // Any random UUID works because only whether the field is null is tested.
            field.set(null, UUID.randomUUID());
            try {
                // One entity tick runs through the level while the controller is set, so an
                // unchanged fuse of 60 shows the tick hook skipped it.
                helper.m_177100_().m_8647_(tnt);
                helper.m_246336_(tnt.m_32100_() == 60, "Entity tick hook freezes fuse during rewind");
            } finally {
                // The controller is cleared in finally, so a failed assertion cannot leave the
                // rewind state in place for later ticks or tests.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        // The TNT is discarded before success, so its 60-tick fuse cannot run out and explode in
        // the test area afterward.
        tnt.m_146870_();
        helper.m_177412_();
    }

}
