/*
 * Draws a web entity as a bundle of line segments that run from a point offset beside its owner to
 * the entity itself. Every point is built relative to the entity, as the entity renderer's pose
 * stack already sits there, and each segment goes to a lines render type. How far the strands sag
 * depends on the slack between Mark85Data.webLength and the current span. Colours are packed ARGB
 * ints, which line() unpacks for each vertex.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.IronSpiderWebEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders a web line as several sagging strands with occasional crossing threads. */
public final class IronSpiderWebRenderer extends EntityRenderer<IronSpiderWebEntity> {
    /**
     * Only returned by m_5478_; the lines take their colour from each vertex, not from this
     * texture.
     */
    private static final ResourceLocation EMPTY = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public IronSpiderWebRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(IronSpiderWebEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        Player owner = entity.owner();
        if (owner == null) {
            return;
        }
        // The start point is the owner's m_20318_ at partialTick, raised by 0.72 times m_20206_.
        Vec3 origin = owner.m_20318_(partialTick).m_82520_(0.0D, owner.m_20206_() * 0.72D, 0.0D);
        Vec3 right = owner.m_20252_(partialTick).m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // A near-zero result gives no usable sideways direction, so the fixed x axis is used
        // instead of normalising it.
        if (right.m_82556_() < 0.001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        // Moves the start 0.36 along right for the right hand, or the same distance the other way
        // for the left.
        origin = origin.m_82549_(right.m_82490_(entity.rightHand() ? 0.36D : -0.36D));
        Vec3 end = entity.m_20318_(partialTick);
        // delta runs from the entity to the hand point, so u = 0 is the web end and u = 1 is the
        // hand.
        Vec3 delta = origin.m_82546_(end);
        int colour = entity.webMode() == 1 ? 0x72D8FFFF : 0xD8F5F8FF;
        VertexConsumer linesBuffer = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        double distance = delta.m_82553_();
        ItemStack stack = Mark85Data.equipped(owner);
        // With nothing equipped, anchor equals distance, which makes tension 0.
        double anchor = stack.m_41619_() ? distance : Mark85Data.webLength(stack, entity.rightHand());
        // Tension is the slack, clamped to 0..8; for example, anchor 10 and distance 6 give 4,
        // while a web stretched past its anchor gives 0.
        float tension = Mth.m_14036_((float) Math.max(0.0D, anchor - distance), 0.0F, 8.0F);
        // About 1.35 segments per block, clamped to 18..52.
        int segments = Mth.m_14045_((int) Math.ceil(distance * 1.35D), 18, 52);
        // Seven strands are spaced 0.008 apart, from -0.024 to +0.024 around strand 3.
        for (int strand = 0; strand < 7; strand++) {
            double lateral = (strand - 3) * 0.008D;
            Vec3 side = right.m_82490_(lateral);
            Vec3 previous = side;
            for (int i = 1; i <= segments; i++) {
                double u = (double) i / segments;
                // sin(u·π) is 0 at both ends and peaks mid-span; for example, distance 10 and
                // tension 4 give an amplitude of 0.025 + 0.88 + 0.04 = 0.945, which stays under
                // the 1.25 cap.
                double sag = Math.sin(u * Math.PI) * Mth.m_14036_(0.025F + tension * 0.22F + (float) distance * 0.004F, 0.02F, 1.25F);
                // This is a tiny 0.005 ripple, phase-shifted per strand so neighbouring strands do
                // not coincide.
                double wobble = Math.sin(u * Math.PI * 8.0D + strand * 0.82D) * 0.005D;
                Vec3 point = delta.m_82490_(u).m_82520_(0.0D, -sag, 0.0D).m_82549_(right.m_82490_(lateral + wobble));
                line(linesBuffer, matrix, normal, previous, point, colour);
                // The two outer strands add a crossing thread every fourth segment, reaching 0.02
                // past the centre on the opposite side.
                if ((strand == 0 || strand == 6) && i % 4 == 0) {
                    Vec3 crossing = delta.m_82490_(u).m_82520_(0.0D, -sag, 0.0D).m_82549_(right.m_82490_(strand == 0 ? 0.02D : -0.02D));
                    line(linesBuffer, matrix, normal, point, crossing, colour);
                }
                previous = point;
            }
        }
        // Small cross marking the web end.
        line(linesBuffer, matrix, normal, new Vec3(-0.07D, 0.0D, 0.0D), new Vec3(0.07D, 0.0D, 0.0D), colour);
        line(linesBuffer, matrix, normal, new Vec3(0.0D, -0.07D, 0.0D), new Vec3(0.0D, 0.07D, 0.0D), colour);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, light);
    }

    /**
     * Each call writes two vertices in the same colour, with alpha taken from the top byte and
     * red, green and blue from the lower three; the normal is fixed upward.
     */
    private static void line(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, Vec3 start, Vec3 end, int colour) {
        float red = ((colour >> 16) & 255) / 255.0F;
        float green = ((colour >> 8) & 255) / 255.0F;
        float blue = (colour & 255) / 255.0F;
        float alpha = ((colour >>> 24) & 255) / 255.0F;
        buffer.m_252986_(matrix, (float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_).m_85950_(red, green, blue, alpha).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
        buffer.m_252986_(matrix, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_).m_85950_(red, green, blue, alpha).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(IronSpiderWebEntity entity) {
        return EMPTY;
    }
}
