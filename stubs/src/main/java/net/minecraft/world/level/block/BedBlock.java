package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Stand-in for the host class net.minecraft.world.level.block.BedBlock. */
public class BedBlock extends Block {
    public static final EnumProperty<net.minecraft.core.Direction> f_54117_ = StairBlock.f_56841_;
    public static final EnumProperty<BedPart> f_49440_ = new EnumProperty<>("part", List.of(BedPart.values()));

    public BedBlock(Properties properties) {
        super(properties);
    }

    /**
     * The game's bed state also has an occupied property, which is left out here.
     */
    public void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, f_49440_);
    }
}
