/*
 * Forces true from Minecraft's m_91314_ for any entity that EdithContactOutline reports as
 * visible; every other entity gets the method's own answer.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.client.EdithContactOutline;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Outlines the contacts that the worn glasses show. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Inject(method = "m_91314_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$contactOutline(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // This hook can only turn the answer on: a false from visible never hides an outline the
        // game would draw anyway.
        if (EdithContactOutline.visible(entity)) cir.setReturnValue(true);
    }
}
