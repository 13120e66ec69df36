package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.server.WorldRewind;
import com.soldemex.ironmanmark85.server.WorldTimeStop;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses block writes during a rewind, journals every other write with the state it replaced, and
 * holds block entities still while time is stopped.
 */
@Mixin(Level.class)
public abstract class LevelMixin {
    /** One capture per setBlock in progress on this level; a write may set further blocks before it returns. */
    private final List<WorldRewind.BlockMemory> ironmanmark85$captures = new ArrayList<>();

    @Inject(method = "m_6933_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$captureBlock(BlockPos pos, BlockState state, int flags, int recursion,
                                            CallbackInfoReturnable<Boolean> cir) {
        Level level = (Level) (Object) this;
        if (!WorldRewind.blockUpdatesAllowed(level)) {
            // A refused write pushes no capture; the RETURN hook matches only the method's own
            // returns, so it does not run for this cancel and the pairing below holds.
            cir.setReturnValue(false);
            return;
        }
        // Captured before any nested setBlock can run, so each capture holds the state from before
        // its own write.
        ironmanmark85$captures.add(WorldRewind.captureBlock(level, pos));
    }

    @Inject(method = "m_6933_", at = @At("RETURN"))
    private void ironmanmark85$commitBlock(BlockPos pos, BlockState state, int flags, int recursion,
                                           CallbackInfoReturnable<Boolean> cir) {
        // Nested writes return before the outer one, so the last capture is always this call's
        // own; removing any other would commit the wrong previous state.
        WorldRewind.BlockMemory before = ironmanmark85$captures.remove(ironmanmark85$captures.size() - 1);
        WorldRewind.commitBlock((Level) (Object) this, pos, before, cir.getReturnValue());
    }

    @Inject(method = "m_46463_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$freezeBlockEntities(CallbackInfo ci) {
        // Cancelled at the head, so no block entity in this level advances while WorldTimeStop
        // holds them still.
        if (WorldTimeStop.blockEntitiesFrozen((Level) (Object) this)) ci.cancel();
    }
}
