/*
 * Wraps LevelChunk's m_6978_ in a head hook and a return hook. The head asks WorldRewind whether
 * the chunk may change and, if so, captures the prior state at the position. The return hook hands
 * that capture and the method's result to WorldRewind.commitChunkBlock.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.server.WorldRewind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The chunk-level block write: refused during a rewind, otherwise journalled like Level's. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {
    /** One capture per write in progress on this chunk. */
    private final List<WorldRewind.BlockMemory> ironmanmark85$captures = new ArrayList<>();

    @Inject(method = "m_6978_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$captureChunkBlock(BlockPos pos, BlockState state, boolean moved,
                                                 CallbackInfoReturnable<BlockState> cir) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (!WorldRewind.chunkUpdatesAllowed(chunk)) {
            // Returning null here skips the write. The return hook is not reached on this path, so
            // no capture is pushed and none is popped.
            cir.setReturnValue(null);
            return;
        }
        ironmanmark85$captures.add(WorldRewind.captureChunkBlock(chunk, pos));
    }

    @Inject(method = "m_6978_", at = @At("RETURN"))
    private void ironmanmark85$commitChunkBlock(BlockPos pos, BlockState state, boolean moved,
                                                CallbackInfoReturnable<BlockState> cir) {
        // Captures work as a stack: a nested write on the same chunk pushes and pops its own entry
        // first, so taking the last entry pairs each return with its own head.
        WorldRewind.BlockMemory before = ironmanmark85$captures.remove(ironmanmark85$captures.size() - 1);
        WorldRewind.commitChunkBlock((LevelChunk) (Object) this, pos, before, cir.getReturnValue());
    }
}
