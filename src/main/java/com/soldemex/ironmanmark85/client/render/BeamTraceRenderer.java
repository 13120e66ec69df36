/*
 * Keeps a short-lived queue of beam packets and draws each one as a fading hexagonal tube during
 * level rendering. add stores a packet with the m_46467_ time at which it arrived. render runs at
 * the AFTER_PARTICLES stage: it expires old entries, then builds two nested six-sided prisms per
 * beam into a single batch. Both methods share TRACES and world, and each first empties the queue
 * when mc.f_91073_ differs from the stored world, so traces never carry over between levels.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class BeamTraceRenderer {
    /**
     * Pairs a beam with the m_46467_ time at which it was added; render measures each trace's age
     * from this value.
     */
    private record Trace(BeamVisualPacket beam, long tick) {
    }

    /**
     * Held oldest first; add caps it at 64 entries and render prunes it by age.
     */
    private static final ArrayDeque<Trace> TRACES = new ArrayDeque<>();
    /**
     * Last seen mc.f_91073_, compared by identity only.
     */
    private static Object world;

    public static void add(BeamVisualPacket beam) {
        var mc = Minecraft.m_91087_();
        // This check runs before the null check below, so a null mc.f_91073_ also empties the
        // queue.
        if (world != mc.f_91073_) {
            TRACES.clear();
            world = mc.f_91073_;
        }
        var distance = beam.start().m_82554_(beam.end());
        // Rejects a NaN or infinite distance or charge, and any beam longer than 128, before it
        // takes queue space.
        if (mc.f_91073_ == null || !Double.isFinite(distance)
                || distance > 128.0D || !Float.isFinite(beam.charge()))
            return;
        // Removes from the head, so the oldest traces give way; at 64 entries one is dropped
        // before the new one is added.
        while (TRACES.size() >= 64)
            TRACES.remove();
        TRACES.add(new Trace(beam, mc.f_91073_.m_46467_()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        var mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            TRACES.clear();
            world = mc.f_91073_;
        }
        if (mc.f_91073_ == null || TRACES.isEmpty())
            return;
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        // Expires traces aged 6 or more and any stamped later than now, which happens if the time
        // value goes backwards.
        TRACES.removeIf(candidate -> now - candidate.tick() >= 6.0D || now < candidate.tick());
        var pose = event.getPoseStack();
        var eye = event.getCamera().m_90583_();
        pose.m_85836_();
        // Shifting the pose by minus the camera position lets world coordinates be passed straight
        // to point.
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        var buffers = mc.m_91269_().m_110104_();
        var consumer = buffers.m_6299_(RenderType.m_110502_());
        for (var sampled : TRACES) {
            var trace = sampled.beam();
            var axis = trace.end().m_82546_(trace.start()).m_82541_();
            var ortho = axis.m_82537_(new Vec3(0, 1, 0));
            // Fallback for when ortho comes out too short to normalise, as happens for an axis
            // close to (0,1,0).
            if (ortho.m_82556_() < 0.001D)
                ortho = new Vec3(1, 0, 0);
            ortho = ortho.m_82541_();
            var up = axis.m_82537_(ortho).m_82541_();
            // Quadratic falloff over six ticks: at age 3, (1 - 3/6)^2 = 0.25; at age 6 or more it
            // is 0.
            var fade = (float) Math.pow(Math.max(0, 1 - (now - sampled.tick()) / 6.0D), 2);
            var unibeam = trace.weapon() == Mark85Weapon.UNIBEAM.ordinal();
            var laser = trace.weapon() == Mark85Weapon.LASER.ordinal();
            var stone = trace.stone();
            // A base radius chosen by type, scaled by charge clamped to 1..2; a unibeam at charge
            // 3 gets 0.15 * 2 = 0.30.
            var thickness = (stone != 0 ? 0.095D : unibeam ? 0.15D : laser ? 0.025D : 0.055D)
                    * Math.min(2f, Math.max(1f, trace.charge()));
            // Pass 0 is a wide, faint shell (1.7x radius, 25% of fade); pass 1 is a narrow, bright
            // core (0.38x, 95%). A 0.30 radius gives 0.51 and 0.114.
            for (var pass = 0; pass < 2; pass++) {
                var outer = thickness * (pass == 0 ? 1.7D : 0.38D);
                var alpha = fade * (pass == 0 ? 0.25f : 0.95f);
                var color = switch (stone) {
                    case 1 -> 0xB532FF;
                    case 2 -> 0x287AFF;
                    case 3 -> 0xFF3046;
                    case 4 -> 0xFF8A19;
                    case 5 -> 0x37FF78;
                    case 6 -> 0xFFE12B;
                    default -> 0x53D8FF;
                };
                // The core is always white; for a laser with no stone, the shell takes the laser
                // colour instead of the default.
                if (pass == 1)
                    color = 0xFFFFFF;
                else if (stone == 0)
                    color = laser ? 0xFF533D : color;
                // Six quads at 60 degree steps form a hexagonal prism from start to end, each
                // joining ring points side and side + 1.
                for (var side = 0; side < 6; side++) {
                    var first = ortho.m_82490_(Math.cos(side * Math.PI / 3) * outer)
                            .m_82549_(up.m_82490_(Math.sin(side * Math.PI / 3) * outer));
                    var second = ortho.m_82490_(Math.cos((side + 1) * Math.PI / 3) * outer)
                            .m_82549_(up.m_82490_(Math.sin((side + 1) * Math.PI / 3) * outer));
                    var matrix = pose.m_85850_().m_252922_();
                    point(consumer, matrix, trace.start().m_82549_(first), color, alpha);
                    point(consumer, matrix, trace.end().m_82549_(first), color, alpha);
                    point(consumer, matrix, trace.end().m_82549_(second), color, alpha);
                    point(consumer, matrix, trace.start().m_82549_(second), color, alpha);
                }
            }
        }
        // Flushes this render type's batch while the camera-shifted pose is still pushed.
        buffers.m_109912_(RenderType.m_110502_());
        pose.m_85849_();
    }

    /**
     * Unpacks 0xRRGGBB into floats from 0 to 1; for example, 0x112233 becomes 17/255, 34/255 and
     * 51/255.
     */
    private static void point(VertexConsumer consumer, Matrix4f matrix, Vec3 point, int rgb, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, alpha)
                .m_5752_();
    }
}
