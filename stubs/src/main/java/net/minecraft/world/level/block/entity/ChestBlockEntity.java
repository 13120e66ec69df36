package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the host class net.minecraft.world.level.block.entity.ChestBlockEntity. 27 storage slots. */
public class ChestBlockEntity extends BlockEntity implements Container {
    public final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        m_6211_();
    }

    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
    }

    public boolean m_7983_() {
        return Arrays.stream(items).allMatch(ItemStack::m_41619_);
    }
}
