/*
 * Lets TemporalMobAnimations override the float that LivingEntityRenderer's m_6930_ returns for an
 * entity and partial tick. The recorded age replaces the result only when one is given.
 */
package com.soldemex.ironmanmark85.mixin;

import com.soldemex.ironmanmark85.client.TemporalMobAnimations;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Drives a mob's animation age from the temporal recording; NaN leaves the live age. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    @Inject(method = "m_6930_", at = @At("HEAD"), cancellable = true)
    private void ironmanmark85$animationAge(LivingEntity entity, float partial, CallbackInfoReturnable<Float> cir) {
        float age = TemporalMobAnimations.animationAge(entity, partial);
        // Setting a return value cancels the original method, so its own computation is skipped
        // for this call.
        if (!Float.isNaN(age)) cir.setReturnValue(age);
    }
}
