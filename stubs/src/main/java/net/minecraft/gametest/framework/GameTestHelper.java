package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the host class net.minecraft.gametest.framework.GameTestHelper. Positions are relative to
 * origin; whoever runs a test calls tick() after each server tick to run the scheduled checks.
 */
public class GameTestHelper {
    private record Task(long at, Runnable check, boolean retry) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> tasks = new ArrayList<>();
    public boolean succeeded;
    public Throwable failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() { return level; }

    public BlockPos m_177449_(BlockPos relative) { return origin.m_7918_(relative.m_123341_(), relative.m_123342_(), relative.m_123343_()); }

    public Vec3 m_177227_(Vec3 relative) { return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()); }

    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
        BlockPos pos = m_177449_(relative);
        E entity = type.m_20615_(level);
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        level.m_7967_(entity);
        return entity;
    }

    public void m_177245_(BlockPos relative, Block block) { m_177252_(relative, block.m_49966_()); }

    public void m_177252_(BlockPos relative, BlockState state) { level.m_7731_(m_177449_(relative), state, 3); }

    public void m_177306_(long delay, Runnable check) { tasks.add(new Task(level.m_46467_() + delay, check, false)); }

    /** The check runs every tick until it passes, then the test succeeds. */
    public void m_177361_(Runnable check) { tasks.add(new Task(level.m_46467_(), () -> { check.run(); m_177412_(); }, true)); }

    public void m_177412_() { succeeded = true; }

    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * No timeout is enforced here, so a check from m_177361_ that never passes retries every tick
     * and the test never ends, while Minecraft's runner fails it once its timeout passes.
     */
    public void tick() {
        for (Task task : List.copyOf(tasks)) {
            if (task.at > level.m_46467_() || failure != null) continue;
            try {
                task.check.run();
                tasks.remove(task);
            } catch (GameTestAssertException retry) {
                if (!task.retry) failure = retry;
            } catch (Throwable error) {
                failure = error;
            }
        }
    }
}
