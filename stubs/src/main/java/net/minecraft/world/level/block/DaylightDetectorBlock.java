package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Stand-in for the host class net.minecraft.world.level.block.DaylightDetectorBlock. The power is not recomputed from daylight. */
public class DaylightDetectorBlock extends Block {
    public static final IntegerProperty f_52377_ = new IntegerProperty("power", 0, 15);

    public DaylightDetectorBlock(Properties properties) {
        super(properties);
    }

    public void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only power here; the host also has inverted.
        builder.m_61104_(f_52377_);
    }
}
