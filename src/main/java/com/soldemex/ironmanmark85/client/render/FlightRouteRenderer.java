/*
 * Draws a dashed guide line ahead of the player while Mark85Data reports flight mode on an
 * equipped suit whose arc is online. The end point comes from the Route coordinates in the suit
 * data when RouteTick is under 12 ticks old. Otherwise it is a point 20 units out along one of two
 * player vectors. The end point is capped at 64 units, and the line is cut short and recoloured
 * where a block collider meets it.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class FlightRouteRenderer {
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        var suit = Mark85Data.equipped(mc.f_91074_);
        if (suit.m_41619_() || !Mark85Data.flightMode(suit) || Mark85Data.arcOffline(suit)) return;

        var origin = mc.f_91074_.m_20318_(event.getPartialTick()).m_82520_(0, .4, 0);
        var data = Mark85Data.data(suit);
        // A route stored 12 or more ticks ago counts as stale, and the fallback direction is used
        // instead.
        var active = data.m_128441_("RouteTick")
                && mc.f_91073_.m_46467_() - data.m_128454_("RouteTick") < 12L;
        var destination = active
                ? new Vec3(data.m_128459_("RouteX"), data.m_128459_("RouteY"), data.m_128459_("RouteZ"))
                : origin.m_82549_(mc.f_91074_.m_20184_().m_82556_() > .01D
                ? mc.f_91074_.m_20184_().m_82541_().m_82490_(20D)
                : mc.f_91074_.m_20154_().m_82490_(20D));
        // Keeps the direction but caps the length: a stored route 100 units away ends 64 units
        // from origin.
        if (destination.m_82554_(origin) > 64D) {
            destination = origin.m_82549_(destination.m_82546_(origin).m_82541_().m_82490_(64D));
        }
        // Fluids are ignored, so only block colliders stop the line.
        var hit = mc.f_91073_.m_45547_(new ClipContext(origin, destination,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
        var blocked = hit.m_6662_() == HitResult.Type.BLOCK;
        if (blocked) destination = hit.m_82450_();

        var pose = event.getPoseStack();
        var buffers = mc.m_91269_().m_110104_();
        var lines = buffers.m_6299_(RenderType.m_110504_());
        var camera = event.getCamera().m_90583_();
        // Odd i yields 12 dashes, each covering 1/24 of the way, from 1/24-2/24 up to 23/24-24/24,
        // with equal gaps between them and before the first.
        for (var i = 1; i < 24; i += 2) {
            // Points are made relative to the camera here, because the pose is not shifted in this
            // method.
            var a = origin.m_165921_(destination, i / 24D).m_82546_(camera);
            var b = origin.m_165921_(destination, (i + 1) / 24D).m_82546_(camera);
            // Both vertices of a dash carry the dash's own direction as their normal.
            var normal = b.m_82546_(a).m_82541_();
            var red = blocked ? 1f : .2f;
            var green = blocked ? .4f : .9f;
            lines.m_252986_(pose.m_85850_().m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                    .m_85950_(red, green, 1f, .55f).m_252939_(pose.m_85850_().m_252943_(),
                            (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
            lines.m_252986_(pose.m_85850_().m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                    .m_85950_(red, green, 1f, .55f).m_252939_(pose.m_85850_().m_252943_(),
                            (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
        }
        // Flushes the line batch once all 12 dashes are queued.
        buffers.m_109912_(RenderType.m_110504_());
    }
}
