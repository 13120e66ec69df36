/*
 * Asks WorldRewind.freezePlayerTick at the head of ServerPlayer's m_8119_ and cancels that whole
 * tick when the answer is true.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.server.WorldRewind;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips a frozen player's tick. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    @Inject(method = "m_8119_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$freezeTick(CallbackInfo ci) {
        // A false answer leaves the tick untouched; true skips all of it, with nothing run in its
        // place.
        if (WorldRewind.freezePlayerTick((ServerPlayer) (Object) this)) ci.cancel();
    }
}
