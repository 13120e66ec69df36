package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Stand-in for the host class net.minecraft.world.level.block.EndRodBlock. */
public class EndRodBlock extends Block {
    public static final EnumProperty<Direction> f_52588_ = new EnumProperty<>("facing", List.of(Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));

    public EndRodBlock(Properties properties) {
        super(properties);
    }

    public void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52588_);
    }
}
