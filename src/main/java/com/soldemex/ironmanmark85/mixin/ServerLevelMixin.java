package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.server.WorldRewind;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The core tick guard: a frozen entity skips its tick while time is stopped or rewound. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    @Inject(method = "m_8647_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$freezeEntity(Entity entity, CallbackInfo ci) {
        // Cancelling at the head skips the whole method for this entity; WorldRewind.freezeEntity
        // alone decides who is frozen.
        if (WorldRewind.freezeEntity(entity)) ci.cancel();
    }
}
