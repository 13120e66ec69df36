package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

/** Stand-in for the host class net.minecraft.client.renderer.entity.MobRenderer. */
public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    /**
     * No leash is drawn, unlike the game.
     */
    protected MobRenderer(EntityRendererProvider.Context context, M model, float shadow) { super(context, model, shadow); }
}
