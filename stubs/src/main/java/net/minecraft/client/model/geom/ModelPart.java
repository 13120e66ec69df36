package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

/** Stand-in for the host class net.minecraft.client.model.geom.ModelPart: a named pose tree without cubes. */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1, f_233554_ = 1, f_233555_ = 1;
    public boolean f_104207_ = true, f_233556_;
    public final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this.children = children; }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Back to the initial pose: at the origin, unturned, unscaled. */
    public void m_233569_() {
        f_104200_ = f_104201_ = f_104202_ = f_104203_ = f_104204_ = f_104205_ = 0;
        f_233553_ = f_233554_ = f_233555_ = 1;
    }

    public void m_104315_(ModelPart from) {
        f_104203_ = from.f_104203_; f_104204_ = from.f_104204_; f_104205_ = from.f_104205_;
        f_104200_ = from.f_104200_; f_104201_ = from.f_104201_; f_104202_ = from.f_104202_;
    }

    /** Moves the pose to this part's pivot (in 1/16 blocks), turns it Z, Y, X and scales it. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16, f_104201_ / 16, f_104202_ / 16);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    public void m_104301_(PoseStack pose, VertexConsumer vertices, int light, int overlay) { m_104306_(pose, vertices, light, overlay, 1, 1, 1, 1); }
    /**
     * Draws nothing here, unlike Minecraft, which emits this part's cubes and then its children.
     */
    public void m_104306_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {}
}
