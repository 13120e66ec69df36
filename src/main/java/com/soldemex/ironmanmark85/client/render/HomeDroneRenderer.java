/*
 * Draws the drone from scaled block models: a body of three boxes, four arms with spinning rotors,
 * and a sagging rope line to its rope target. Per-part integrity values choose the hull and sensor
 * blocks and decide whether the rotors turn. box wraps each part in its own push and pop so no
 * transform leaks between parts. The rope is drawn after the body's pose has been popped.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.client.SuitCameraView;
import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

public final class HomeDroneRenderer extends EntityRenderer<HomeDroneEntity> {
    public HomeDroneRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = .45f;
    }

    /**
     * Renders a one-unit block model moved to corner x,y,z and scaled to sx,sy,sz; the hull,
     * starting at -0.23 with width 0.46, is centred on the x axis.
     */
    private void box(PoseStack pose, MultiBufferSource buffers, int light, Block block, float x, float y, float z,
                     float sx, float sy, float sz) {
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_85841_(sx, sy, sz);
        Minecraft.m_91087_().m_91289_().m_110912_(block.m_49966_(), pose, buffers, light,
                OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    @Override
    public void m_7392_(HomeDroneEntity drone, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // A hidden drone skips everything, including the super call.
        if (SuitCameraView.hides(drone)) return;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        // The tilt grows with the x component of m_20184_, at 12 degrees per unit.
        pose.m_252781_(Axis.f_252403_.m_252977_((float) (drone.m_20184_().f_82479_ * 12.0)));
        // A hull integrity below 35 switches the hull block; the sensor block changes once sensor
        // integrity is 0 or less.
        var hull = drone.integrity("Hull") < 35 ? Blocks.f_152595_ : Blocks.f_50075_;
        box(pose, buffers, light, hull, -.23f, .03f, -.2f, .46f, .18f, .4f);
        box(pose, buffers, light, drone.integrity("Sensor") > 0 ? Blocks.f_50386_ : Blocks.f_50505_,
                -.1f, .02f, -.28f, .2f, .12f, .1f);
        box(pose, buffers, light, Blocks.f_152589_, -.05f, -.08f, -.42f, .1f, .1f, .36f);

        // Four corners at (±0.52, ±0.42), each about 0.668 from the centre horizontally, close to
        // the 0.68 arm length.
        for (var x : new float[]{-.52f, .52f}) {
            for (var z : new float[]{-.42f, .42f}) {
                pose.m_85836_();
                pose.m_85837_(0.0, 0.1, 0.0);
                // Turns the arm, which runs along z from the origin, by atan2(x, z) degrees; for
                // (0.52, 0.42) that is about 51.1.
                pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(x, z))));
                box(pose, buffers, light, Blocks.f_50075_, -.035f, 0f, 0f, .07f, .045f, .68f);
                pose.m_85849_();
                pose.m_85836_();
                pose.m_85837_(x, 0.25, z);
                // 47 degrees per tick, with partialTick added for smooth motion; when propulsion
                // is gone the factor is 0 and the rotor stays still.
                pose.m_252781_(Axis.f_252436_.m_252977_((drone.f_19797_ + partialTick)
                        * (drone.integrity("Propulsion") > 0 ? 47f : 0f)));
                // Each rotor is two thin crossed boxes.
                box(pose, buffers, light, Blocks.f_50505_, -.24f, 0f, -.035f, .48f, .025f, .07f);
                box(pose, buffers, light, Blocks.f_50505_, -.035f, 0f, -.24f, .07f, .025f, .48f);
                pose.m_85849_();
            }
        }
        // Popped before the rope so the rope offsets, taken along world axes, are not turned by
        // the yaw or tilt.
        pose.m_85849_();

        var target = drone.m_9236_().m_6815_(drone.ropeTarget());
        // The rope is drawn only when the lookup of ropeTarget returns an entity.
        if (target != null) {
            var offset = target.m_20191_().m_82399_().m_82546_(drone.m_20182_());
            var lines = buffers.m_6299_(RenderType.m_110504_());
            var mat = pose.m_85850_().m_252922_();
            var normal = pose.m_85850_().m_252943_();
            for (var i = 0; i < 16; i++) {
                var t0 = i / 16f;
                var t1 = (i + 1) / 16f;
                // Linear in height minus a parabolic sag of 1.6*t*(1-t), deepest at t = 0.5, where
                // it hangs 0.4 below the straight line.
                var y0 = (float) (offset.f_82480_ * t0) - (1.6f * t0 * (1f - t0));
                var y1 = (float) (offset.f_82480_ * t1) - (1.6f * t1 * (1f - t1));
                // Each segment's two vertices use that segment's own direction as their normal.
                var direction = new Vector3f((float) offset.f_82479_ / 16f, y1 - y0, (float) offset.f_82481_ / 16f)
                        .normalize();
                lines.m_252986_(mat, (float) offset.f_82479_ * t0, y0, (float) offset.f_82481_ * t0)
                        .m_6122_(190, 207, 207, 230).m_252939_(normal, direction.x, direction.y, direction.z)
                        .m_5752_();
                lines.m_252986_(mat, (float) offset.f_82479_ * t1, y1, (float) offset.f_82481_ * t1)
                        .m_6122_(190, 207, 207, 230).m_252939_(normal, direction.x, direction.y, direction.z)
                        .m_5752_();
            }
        }
        // The superclass render runs after all custom drawing.
        super.m_7392_(drone, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(HomeDroneEntity drone) {
        return InventoryMenu.f_39692_;
    }
}
