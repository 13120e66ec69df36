package net.minecraft.world.inventory;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.inventory.ContainerLevelAccess. */
public interface ContainerLevelAccess {
    <T> T evaluate(BiFunction<Level, BlockPos, T> function, T absent);

    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T absent) {
                // Null results stay null here; the host returns absent.
                return function.apply(level, pos);
            }
        };
    }
}
