package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntityType. A registry handle; blocks make their own entities. */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>();

    /** Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntityType.Builder. */
    public static class Builder<T extends BlockEntity> {
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // The factory and blocks are ignored; the host keeps both.
            return new Builder<>();
        }

        /** The argument is the data fixer type, which the stand-in has none of. */
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>();
        }
    }

    /** Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
