package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** Stand-in for the host class net.minecraft.world.item.BlockItem. */
public class BlockItem extends Item {
    public final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    /**
     * A player places the held block at pos, as the host does on a right click: the spot must be air, a cancelled
     * EntityPlaceEvent takes the block back, then setPlacedBy runs and a survival player's stack shrinks.
     */
    public InteractionResult place(Level level, Player player, InteractionHand hand, BlockPos pos) {
        ItemStack stack = player.m_21120_(hand);
        BlockState before = level.m_8055_(pos), state = block.m_49966_();
        // Only an air spot takes the block here, while the host also places into replaceable
        // blocks such as grass.
        if (!before.m_60795_() || !level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        if (!level.f_46443_ && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, player))) {
            level.m_7731_(pos, before, 11);
            return InteractionResult.FAIL;
        }
        block.m_6402_(level, pos, state, player, stack);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
