package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Stand-in for the host class net.minecraft.world.level.block.BarrelBlock. A facing storage block. */
public class BarrelBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> f_49042_ = EndRodBlock.f_52588_;

    public BarrelBlock(Properties properties) {
        super(properties);
    }

    /**
     * Only facing is defined here; the game's barrel state also has an open property.
     */
    public void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_49042_);
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
