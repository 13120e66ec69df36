package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Stand-in for the host class net.minecraft.server.level.ServerPlayerGameMode: a player's clicks on blocks. */
public class ServerPlayerGameMode {
    public final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /**
     * A right click on a face of pos: RightClickBlock may cancel it, then the block's use runs; if it passes, a held block item
     * places its block, or a held spawn egg spawns its entity, against that face.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos))) return InteractionResult.PASS;
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        // Use runs even for a crouching player holding an item; the host skips it then.
        InteractionResult result = state.m_60734_().m_6227_(state, level, pos, player, hand, new BlockHitResult(Vec3.m_82512_(pos), face, pos, false));
        if (result != InteractionResult.PASS) return result;
        BlockPos against = pos.m_7918_(face.dx, face.dy, face.dz);
        if (player.m_21120_(hand).m_41720_() instanceof ForgeSpawnEggItem egg) return egg.spawn(level, player, hand, against);
        return player.m_21120_(hand).m_41720_() instanceof BlockItem item ? item.place(level, player, hand, against) : result;
    }

    /** A player breaks the block at pos: a cancelled BreakEvent keeps it. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player)) && level.m_46953_(pos, true, player);
    }
}
