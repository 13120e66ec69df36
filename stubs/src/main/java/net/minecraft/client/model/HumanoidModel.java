/*
 * Unlike the game's model, no arm poses, limb swing or baby scaling exist, and parts() stands in
 * for its separate head and body part lists.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host class net.minecraft.client.model.HumanoidModel. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.getChild("head"); f_102809_ = root.getChild("hat"); f_102810_ = root.getChild("body");
        f_102811_ = root.getChild("right_arm"); f_102812_ = root.getChild("left_arm");
        f_102813_ = root.getChild("right_leg"); f_102814_ = root.getChild("left_leg");
    }

    public ModelPart[] parts() { return new ModelPart[]{f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_}; }

    public void m_8009_(boolean visible) { for (ModelPart part : parts()) part.f_104207_ = visible; }

    /** The head turns with the look angles (degrees) and the hat follows it; limbs keep their pose. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {
        f_102808_.f_104204_ = headYaw * (float) (Math.PI / 180);
        f_102808_.f_104203_ = headPitch * (float) (Math.PI / 180);
        f_102809_.m_104315_(f_102808_);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart part : parts()) part.m_104306_(pose, vertices, light, overlay, r, g, b, a);
    }

    public void m_102872_(HumanoidModel<T> other) {
        other.f_102608_ = f_102608_; other.f_102609_ = f_102609_; other.f_102610_ = f_102610_; other.f_102817_ = f_102817_;
        ModelPart[] from = parts(), to = other.parts();
        for (int i = 0; i < Math.min(from.length, to.length); i++) to[i].m_104315_(from[i]);
    }
}
