package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Stand-in for the host class net.minecraft.world.level.block.SlabBlock. */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = new EnumProperty<>("type", List.of(SlabType.values()));

    public SlabBlock(Properties properties) {
        super(properties);
    }

    /**
     * The game's slab also has a waterlogged property, which is absent here.
     */
    public void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56353_);
    }
}
