/*
 * Unlike the game's, no Model superclass or render-type lookup.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

/** Stand-in for the host class net.minecraft.client.model.EntityModel. */
public abstract class EntityModel<T extends Entity> {
    public float f_102608_;
    public boolean f_102609_, f_102610_ = true;

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch);
    public abstract void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a);
}
