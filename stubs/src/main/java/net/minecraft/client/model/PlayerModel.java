package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host class net.minecraft.client.model.PlayerModel. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;

    /**
     * The slim flag is ignored here and in the mesh builder, unlike the game, and no ear or cloak
     * parts are read.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        f_103374_ = root.getChild("left_sleeve"); f_103375_ = root.getChild("right_sleeve");
        f_103376_ = root.getChild("left_pants"); f_103377_ = root.getChild("right_pants"); f_103378_ = root.getChild("jacket");
    }

    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        return new MeshDefinition(List.of("head", "hat", "body", "jacket", "right_arm", "right_sleeve", "left_arm", "left_sleeve",
                "right_leg", "right_pants", "left_leg", "left_pants"));
    }

    @Override
    public ModelPart[] parts() {
        return new ModelPart[]{f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_103374_, f_103375_, f_103376_, f_103377_, f_103378_};
    }

    /** The outer layers follow the limbs and body they cover. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, age, headYaw, headPitch);
        f_103374_.m_104315_(f_102812_); f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_); f_103377_.m_104315_(f_102813_); f_103378_.m_104315_(f_102810_);
    }
}
