/*
 * Before the listener's m_7185_ runs, WorldRewind.freezeMovement is given the listener; a true
 * answer cancels the method so that packet has no effect.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.server.WorldRewind;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops a frozen player's movement packets while time is stopped or rewound. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Inject(method = "m_7185_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$freezeMovement(CallbackInfo ci) {
        // The packet is dropped rather than deferred: this hook keeps nothing that could be
        // applied later.
        if (WorldRewind.freezeMovement((ServerGamePacketListenerImpl) (Object) this)) ci.cancel();
    }
}
