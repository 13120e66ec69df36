/*
 * Runs at the head of ClientLevel's m_104639_ for each entity it is given. TemporalPlayback alone
 * decides the outcome, and a true answer cancels that whole call.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.client.TemporalPlayback;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds transient entities still on the client during a time stop or rewind. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    @Inject(method = "m_104639_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$freezeTransientEntity(Entity entity, CallbackInfo ci) {
        // A false answer lets the original method run exactly as it would without this hook.
        if (TemporalPlayback.freezeTransientEntity(entity)) ci.cancel();
    }
}
