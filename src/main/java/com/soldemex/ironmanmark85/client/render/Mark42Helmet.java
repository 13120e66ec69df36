/*
 * Draws a two-layer helmet box on the head model part and animates its face covering from the
 * stack's animation tick count and open flags. render turns ticks plus the partial tick into an
 * eased 0..1 open fraction. When Mark85Data.isMark43 is true it hands that fraction to the
 * multi-panel retracting path, driven by HelmetMechanism panel values; otherwise it draws a fixed
 * box whose front quad swings on a hinge. Both paths push the pose, apply the head part's
 * transform, scale to pixel units and emit vertices through quad against a 64x64 texture.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.HelmetMechanism;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class Mark42Helmet {
    static void render(PoseStack pose, VertexConsumer vertices, ModelPart headPart, ItemStack helmet, float partial, int light) {
        // The animation lasts 12 ticks, so the partial tick is added before dividing to keep
        // motion smooth between ticks; for example anim 6 with partial 0.5 gives 6.5 / 12 ≈ 0.54,
        // and anything past 12 is held at 1.
        float prog = Mth.m_14036_((Mark85Data.helmetAnim(helmet) + partial) / 12f, 0f, 1f);
        // Once the tick count reaches 12 the animation is finished, so the stored open flag alone
        // picks fully open or closed; before that, opening uses the progress directly and closing
        // runs it backwards.
        float open = Mark85Data.helmetAnim(helmet) >= 12
                ? (Mark85Data.helmetOpen(helmet) ? 1f : 0f)
                : (Mark85Data.helmetOpening(helmet) ? prog : (1f - prog));
        // Smoothstep easing (3t² − 2t³) keeps 0, 0.5 and 1 fixed but slows both ends, e.g. 0.25
        // becomes 0.15625.
        open = open * open * (3f - 2f * open);
        if (Mark85Data.isMark43(helmet)) {
            renderRetracting(pose, vertices, headPart, open, light);
            return;
        }

        // Popped at the end of the method; the head transform plus 1/16 scale make the coordinates
        // below model pixels that follow the head's rotation.
        pose.m_85836_();
        headPart.m_104299_(pose);
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        // Layer 0 sits 0.06 px outside the 8 px head and layer 1 another 0.25 px out, with its
        // texture 32 px to the right, so the second shell wraps the first.
        for (int layer = 0; layer < 2; layer++) {
            float hx = 4.06f + layer * 0.25f;
            float top = -8.06f - layer * 0.25f;
            float bot = 0.06f + layer * 0.25f;
            int o = layer * 32;

            // Back face at +hx, then left, right and top; no bottom face is drawn, and the front
            // is handled separately so it can hinge.
            quad(pose, vertices, light, o + 24, 8, o + 32, 16, new float[][]{
                    {hx, top, hx}, {-hx, top, hx}, {-hx, bot, hx}, {hx, bot, hx}}, 0, 0, 1);
            quad(pose, vertices, light, o, 8, o + 8, 16, new float[][]{
                    {-hx, top, hx}, {-hx, top, -hx}, {-hx, bot, -hx}, {-hx, bot, hx}}, -1, 0, 0);
            quad(pose, vertices, light, o + 16, 8, o + 24, 16, new float[][]{
                    {hx, top, -hx}, {hx, top, hx}, {hx, bot, hx}, {hx, bot, -hx}}, 1, 0, 0);
            quad(pose, vertices, light, o + 8, 0, o + 16, 8, new float[][]{
                    {-hx, top, hx}, {hx, top, hx}, {hx, top, -hx}, {-hx, top, -hx}}, 0, -1, 0);

            // A nested push confines the hinge rotation to this one quad: the origin moves to the
            // top front edge, and rotating by −112·open degrees about Axis f_252529_ swings the
            // plate around that edge.
            pose.m_85836_();
            pose.m_252880_(0, top, -hx);
            pose.m_252781_(Axis.f_252529_.m_252977_(-112f * open));
            // Drawn in hinge-local space, so the plate spans from 0 down to bot − top, which is
            // 8.12 px for layer 0.
            quad(pose, vertices, light, o + 8, 8, o + 16, 16, new float[][]{
                    {-hx, 0, 0}, {hx, 0, 0}, {hx, bot - top, 0}, {-hx, bot - top, 0}}, 0, 0, -1);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    private static void renderRetracting(PoseStack pose, VertexConsumer vertices, ModelPart headPart, float open, int light) {
        HelmetMechanism.Panels panel = HelmetMechanism.at(open);
        // A fully stowed helmet draws nothing; returning before the push keeps the pose stack
        // balanced.
        if (panel.stow() >= 1f) return;
        pose.m_85836_();
        headPart.m_104299_(pose);
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        for (int layer = 0; layer < 2; layer++) {
            float hx = 4.06f + layer * 0.25f;
            float top = -8.06f - layer * 0.25f;
            float bot = 0.06f + layer * 0.25f;
            int o = layer * 32;
            // Stow slides the hinge point down by up to 9 px and back by 0.4 px; with stow 0.5 on
            // layer 0, y is −8.06 + 4.5 = −3.56.
            float y = top + panel.stow() * 9f;
            float z = hx + panel.stow() * 0.4f;

            // The front plate hangs off the far end of the canopy: the canopy rotation is applied
            // at the back top edge, the origin moves 2·hx forward along the canopy, and the face
            // rotation then folds the plate by up to 90°.
            pose.m_85836_();
            pose.m_252880_(0, y, z);
            pose.m_252781_(Axis.f_252529_.m_252977_(95f * panel.canopy()));
            pose.m_252880_(0, 0, -2f * hx);
            pose.m_252781_(Axis.f_252529_.m_252977_(90f * panel.face()));
            quad(pose, vertices, light, o + 8, 8, o + 16, 16, new float[][]{
                    {-hx, 0, 0}, {hx, 0, 0}, {hx, bot - top, 0}, {-hx, bot - top, 0}}, 0, 0, -1);
            pose.m_85849_();

            // Side −1 draws the −x cheek and side 1 the +x cheek; the −side factor moves each one
            // inward by up to 1.2 px. Both also move 10 px along +y and 0.4 px along +z,
            // independently of stow.
            for (int side = -1; side <= 1; side += 2) {
                pose.m_85836_();
                pose.m_252880_(-side * panel.cheeks() * 1.2f, panel.cheeks() * 10f, panel.cheeks() * 0.4f);
                if (side < 0) {
                    quad(pose, vertices, light, o, 8, o + 8, 16, new float[][]{
                            {-hx, top, hx}, {-hx, top, -hx}, {-hx, bot, -hx}, {-hx, bot, hx}}, -1, 0, 0);
                } else {
                    quad(pose, vertices, light, o + 16, 8, o + 24, 16, new float[][]{
                            {hx, top, -hx}, {hx, top, hx}, {hx, bot, hx}, {hx, bot, -hx}}, 1, 0, 0);
                }
                pose.m_85849_();
            }

            // The canopy top spans local z 0 to −2·hx, so it covers the head from back to front
            // when unrotated.
            pose.m_85836_();
            pose.m_252880_(0, y, z);
            pose.m_252781_(Axis.f_252529_.m_252977_(95f * panel.canopy()));
            quad(pose, vertices, light, o + 8, 0, o + 16, 8, new float[][]{
                    {-hx, 0, 0}, {hx, 0, 0}, {hx, 0, -2f * hx}, {-hx, 0, -2f * hx}}, 0, -1, 0);
            // Undoing the canopy rotation after the top quad keeps the back plate upright at the
            // shared stowed hinge point.
            pose.m_252781_(Axis.f_252529_.m_252977_(-95f * panel.canopy()));
            quad(pose, vertices, light, o + 24, 8, o + 32, 16, new float[][]{
                    {hx, 0, 0}, {-hx, 0, 0}, {-hx, bot - top, 0}, {hx, bot - top, 0}}, 0, 0, 1);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Each corner p[i] gets the matching UV corner in the order (u0,v0), (u1,v0), (u1,v1),
     * (u0,v1). Pixel UVs are divided by 64 for the 64x64 texture. Vertices are opaque white with
     * the no-overlay value, the given light, and a normal transformed by the pose's normal matrix.
     */
    private static void quad(PoseStack pose, VertexConsumer vertices, int light, float u0, float v0, float u1, float v1,
                             float[][] p, float nx, float ny, float nz) {
        float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        for (int i = 0; i < 4; i++) {
            vertices.m_252986_(pose.m_85850_().m_252922_(), p[i][0], p[i][1], p[i][2])
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(uv[i][0] / 64.0f, uv[i][1] / 64.0f)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
                    .m_5752_();
        }
    }
}
