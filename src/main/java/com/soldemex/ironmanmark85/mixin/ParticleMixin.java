/*
 * Each particle's m_5989_ first calls TemporalPlayback.particleTick with the particle itself; a
 * true answer cancels the rest of that method for this call.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.client.TemporalPlayback;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records particles while time runs and skips their tick while it doesn't. */
@Mixin(Particle.class)
public abstract class ParticleMixin {
    @Inject(method = "m_5989_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$particleTick(CallbackInfo ci) {
        // particleTick runs even when it returns false, so it sees every live tick before the
        // original body does.
        if (TemporalPlayback.particleTick((Particle) (Object) this)) ci.cancel();
    }
}
