/*
 * Turns a player-shaped model into a suit that opens from the back for entry, built from the
 * standard 64x64 player mesh. Each base part and its 0.25 px overlay is rebuilt as a hand-drawn
 * box (Shell), whose back face is split into two doors. m_6973_ first applies the inherited pose,
 * then flight, aiming and entry adjustments, and stores the eased entry progress in open.
 * renderShell then reads open to swing the doors, so m_6973_ must run before rendering for the
 * doors to match. renderLining redraws only the base boxes, slightly shrunk, grey and facing
 * inward, so the inside of the open shell shows a surface.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class Mark7SuitModel extends PlayerModel<Mark7SuitEntity> {
    /**
     * Eased entry progress in 0..1; it is written by m_6973_ and read by renderShell as the door
     * angle factor.
     */
    private float open;

    Mark7SuitModel() {
        // Builds a fresh 64x64 mesh with no deformation; both false arguments select the non-slim
        // variant.
        super(LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64).m_171564_(), false);
    }

    /**
     * Field initializers run after the super constructor, so the inherited parts referenced here
     * already exist. Entries come in pairs on identical boxes: inflate 0 is the base, and 0.25 is
     * the overlay drawn just outside it. UV origins follow the standard 64x64 player skin layout.
     */
    private final Shell[] shells = {
            new Shell(f_102808_, -4.0f, -8.0f, -4.0f, 8, 8, 8, 0, 0, 0.0f),
            new Shell(f_102809_, -4.0f, -8.0f, -4.0f, 8, 8, 8, 32, 0, 0.25f),
            new Shell(f_102810_, -4.0f, 0.0f, -2.0f, 8, 12, 4, 16, 16, 0.0f),
            new Shell(f_103378_, -4.0f, 0.0f, -2.0f, 8, 12, 4, 16, 32, 0.25f),
            new Shell(f_102811_, -3.0f, -2.0f, -2.0f, 4, 12, 4, 40, 16, 0.0f),
            new Shell(f_103375_, -3.0f, -2.0f, -2.0f, 4, 12, 4, 40, 32, 0.25f),
            new Shell(f_102812_, -1.0f, -2.0f, -2.0f, 4, 12, 4, 32, 48, 0.0f),
            new Shell(f_103374_, -1.0f, -2.0f, -2.0f, 4, 12, 4, 48, 48, 0.25f),
            new Shell(f_102813_, -2.0f, 0.0f, -2.0f, 4, 12, 4, 0, 16, 0.0f),
            new Shell(f_103377_, -2.0f, 0.0f, -2.0f, 4, 12, 4, 0, 32, 0.25f),
            new Shell(f_102814_, -2.0f, 0.0f, -2.0f, 4, 12, 4, 16, 48, 0.0f),
            new Shell(f_103376_, -2.0f, 0.0f, -2.0f, 4, 12, 4, 0, 48, 0.25f)
    };

    @Override
    public void m_6973_(Mark7SuitEntity entity, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, age, yaw, pitch);
        // Powered flight replaces the inherited limb angles with a fixed pose: legs slightly swung
        // and straight, arms slightly forward and tilted outward in opposite directions.
        if (entity.poweredFlight()) {
            float spread = 0.05f;
            this.f_102813_.f_104203_ = spread;
            this.f_102814_.f_104203_ = spread;
            this.f_102813_.f_104205_ = 0.0f;
            this.f_102814_.f_104205_ = 0.0f;
            this.f_102813_.f_104204_ = 0.0f;
            this.f_102814_.f_104204_ = 0.0f;
            this.f_102812_.f_104203_ = 0.12f;
            this.f_102811_.f_104203_ = 0.12f;
            this.f_102812_.f_104205_ = -0.12f;
            this.f_102811_.f_104205_ = 0.12f;
            // flightPitch is given age minus f_19797_ and returns degrees, which are converted to
            // radians before being added to the f_102808_ part.
            this.f_102808_.f_104203_ += entity.flightPitch(age - entity.f_19797_) * ((float) Math.PI / 180f);
            // The inherited setup already copied poses into the overlays, so overlays whose base
            // parts changed in this branch are re-copied here. The f_103374_ and f_103375_
            // overlays are copied once at the end instead.
            this.f_102809_.m_104315_(this.f_102808_);
            this.f_103376_.m_104315_(this.f_102814_);
            this.f_103377_.m_104315_(this.f_102813_);
        }
        if (entity.aiming()) {
            ModelPart arm = entity.aimingRight() ? this.f_102811_ : this.f_102812_;
            // −1.4 rad points the chosen arm forward, and adding the f_102808_ part's angles makes
            // the arm follow where that part is turned.
            arm.f_104203_ = -1.4f + this.f_102808_.f_104203_;
            arm.f_104204_ = this.f_102808_.f_104204_;
        }
        this.open = entity.entryProgress(age - entity.f_19797_);
        this.open = this.open * this.open * (3f - 2f * this.open);
        // Applied after the flight and aiming changes, so the arms spread outward by up to 0.22
        // rad in opposite directions on top of whatever pose they have.
        this.f_102812_.f_104205_ -= 0.22f * this.open;
        this.f_102811_.f_104205_ += 0.22f * this.open;
        // These copies come last so the overlays pick up every arm change made above.
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
        // All twelve shells are drawn in array order with the caller's colour and overlay in place
        // of the inherited rendering, so each overlay is drawn after its base.
        for (Shell shell : shells) renderShell(pose, vertices, light, overlay, shell, false, r, g, b, a);
    }

    void renderLining(PoseStack pose, VertexConsumer vertices, int light) {
        for (Shell shell : shells) {
            // Only base boxes get a lining; overlays at 0.25 would only duplicate it.
            if (shell.inflate == 0.0f) {
                renderShell(pose, vertices, light, OverlayTexture.f_118083_, shell, true, 0.33f, 0.37f, 0.41f, 1f);
            }
        }
    }

    private void renderShell(PoseStack pose, VertexConsumer vertices, int light, int overlay, Shell shell, boolean inside,
                             float r, float g, float b, float a) {
        // Skips a part whose f_104207_ flag is false or whose f_233556_ flag is set, matching what
        // the inherited parts would draw.
        if (!shell.part.f_104207_ || shell.part.f_233556_) return;
        // The lining shrinks the box by 0.045 px per side, and outer shells grow by inflate; an
        // overlay box from −4 to 4 becomes −4.25 to 4.25.
        float w = inside ? -0.045f : shell.inflate;
        float x0 = shell.x - w, y0 = shell.y - w, z0 = shell.z - w;
        float x1 = shell.x + shell.w + w, y1 = shell.y + shell.h + w, z1 = shell.z + shell.d + w;
        int u = shell.u, v = shell.v, sx = shell.w, sy = shell.h, sz = shell.d;
        pose.m_85836_();
        shell.part.m_104299_(pose);
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        // Faces in order are front (−z), −x, +x, top and bottom, with UV rectangles laid out as in
        // standard box texturing from the origin (u, v) and sizes sx, sy, sz.
        face(pose, vertices, light, overlay, inside, r, g, b, a, u + sz, v + sz, u + sz + sx, v + sz + sy, new float[][]{
                {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, 0, 0, -1);
        face(pose, vertices, light, overlay, inside, r, g, b, a, u, v + sz, u + sz, v + sz + sy, new float[][]{
                {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}, -1, 0, 0);
        face(pose, vertices, light, overlay, inside, r, g, b, a, u + sz + sx, v + sz, u + 2 * sz + sx, v + sz + sy, new float[][]{
                {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}, 1, 0, 0);
        face(pose, vertices, light, overlay, inside, r, g, b, a, u + sz, v, u + sz + sx, v + sz, new float[][]{
                {x1, y0, z1}, {x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}}, 0, -1, 0);
        face(pose, vertices, light, overlay, inside, r, g, b, a, u + sz + sx, v, u + sz + 2 * sx, v + sz, new float[][]{
                {x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}}, 0, 1, 0);
        // The back face becomes two doors, each half as wide as the box and hinged on an outer
        // vertical edge. For a box from −4 to 4, halfWidth is 4: side 0 spans local 0..4 from x0
        // and side 1 spans −4..0 from x1, so they meet in the middle when closed.
        float halfWidth = (x1 - x0) * 0.5f;
        for (int side = 0; side < 2; side++) {
            pose.m_85836_();
            pose.m_252880_(side == 0 ? x0 : x1, y0, z1);
            // The doors rotate in opposite directions about Axis f_252436_, up to 100° at open =
            // 1.
            pose.m_252781_(Axis.f_252436_.m_252977_((side == 0 ? -1 : 1) * 100 * this.open));
            float sxMin = side == 0 ? 0.0f : -halfWidth;
            float sxMax = side == 0 ? halfWidth : 0.0f;
            // Each door takes its half of the back texture; for u 16, sz 4 and sx 8 this is u
            // 32..36 for side 0 and 36..40 for side 1.
            face(pose, vertices, light, overlay, inside, r, g, b, a, u + 2 * sz + sx + side * sx / 2.0f, v + sz,
                    u + 2 * sz + sx + (side + 1) * sx / 2.0f, v + sz + sy, new float[][]{
                            {sxMin, 0, 0}, {sxMax, 0, 0}, {sxMax, y1 - y0, 0}, {sxMin, y1 - y0, 0}}, 0, 0, 1);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    private static void face(PoseStack pose, VertexConsumer vertices, int light, int overlay, boolean inside,
                             float r, float g, float b, float a, float u0, float v0, float u1, float v1,
                             float[][] pos, float nx, float ny, float nz) {
        float[][] uv = {{u0 / 64f, v0 / 64f}, {u1 / 64f, v0 / 64f},
                {u1 / 64f, v1 / 64f}, {u0 / 64f, v1 / 64f}};
        // For the lining, the whole 0..1 texture is stretched over each face instead of a skin
        // rectangle.
        if (inside) {
            uv = new float[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        }
        for (int n = 0; n < 4; n++) {
            // Reversing the vertex order flips the winding, and negating the normal points it
            // inward, so lining faces are seen from inside the box.
            int i = inside ? 3 - n : n;
            float sign = inside ? -1f : 1f;
            vertices.m_252986_(pose.m_85850_().m_252922_(), pos[i][0], pos[i][1], pos[i][2])
                    .m_85950_(r, g, b, a)
                    .m_7421_(uv[i][0], uv[i][1])
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), nx * sign, ny * sign, nz * sign)
                    .m_5752_();
        }
    }

    /**
     * x, y, z are the box's minimum corner and w, h, d its size in model pixels; u, v is the
     * texture origin in 64 px units, and inflate is how far the box grows on each side.
     */
    private record Shell(ModelPart part, float x, float y, float z, int w, int h, int d, int u, int v,
                         float inflate) {}
}
