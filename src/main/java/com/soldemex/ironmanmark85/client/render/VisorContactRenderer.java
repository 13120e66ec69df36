/*
 * Draws a ring-and-bracket marker in world space over nearby living entities during the
 * after-particles stage, but only when the head-slot glasses check or the full helmet check
 * passes. A contact list is cached in static fields: it is resampled every 5 ticks of the player's
 * tick counter and reset whenever the level or player object changes. The current combat target
 * from Mark85ClientEvents is added to that list, drawn with a through-wall render type, and given
 * a bar and a text label, while the lock target is recoloured. All vertices are buffered during
 * the loop, and both render types are flushed once at the end.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.client.Mark42VisorBoot;
import com.soldemex.ironmanmark85.client.Mark85ClientEvents;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.item.VisorSystems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class VisorContactRenderer {
    /**
     * The level and player are held only for identity comparison, so a new level or player object
     * forces the cache to reset.
     */
    private static Object world;
    private static Object viewer;
    private static int sampled;
    /**
     * Holds up to 12 entities sorted ascending by p.m_20280_, and is empty until the first sample.
     */
    private static List<LivingEntity> contacts = List.of();

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (mc.f_91073_ == null || p == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        ItemStack suit = Mark85Data.equipped(p);
        boolean edith = OpticalConcealment.glasses(p.m_6844_(EquipmentSlot.HEAD));
        // Every condition must hold, including helmetAnim reaching at least 12, so a helmet that
        // is still animating or is damaged draws nothing unless the glasses check passes.
        boolean helmet = !suit.m_41619_() && !Mark85Data.isIronSpider(suit) && VisorSystems.online(suit) && Mark85Data.partDeployed(suit, Mark85Part.HELMET) && !Mark85Data.helmetOpen(suit) && Mark85Data.helmetAnim(suit) >= 12 && !Mark85Data.isPartBroken(suit, Mark85Part.HELMET) && !Mark85Data.arcOffline(suit);
        if (!edith && !helmet) return;
        if (Mark42VisorBoot.obscured(suit, event.getPartialTick())) return;
        if (world != mc.f_91073_ || viewer != p) {
            world = mc.f_91073_;
            viewer = p;
            // Backdating by 5 makes the check below pass on this same frame: at tick 100, sampled
            // becomes 95, and 100 - 95 = 5.
            sampled = p.f_19797_ - 5;
            contacts = List.of();
        }
        if (p.f_19797_ - sampled >= 5) {
            sampled = p.f_19797_;
            // Both the 48.0 passed to m_82400_ and the 2304.0 bound (48 squared) limit the query,
            // and the filter drops the player itself and entities failing the m_6084_, m_5833_,
            // m_20177_ and m_142582_ checks.
            contacts = mc.f_91073_.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(48.0), e -> e != p && e.m_6084_() && !e.m_5833_() && !e.m_20177_(p) && p.m_20280_(e) < 2304.0 && p.m_142582_(e)).stream()
                    .sorted(Comparator.comparingDouble(p::m_20280_)).limit(12L).toList();
        }
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        LivingEntity combat = Mark85ClientEvents.currentCombatTarget();
        ArrayList<LivingEntity> plotted = new ArrayList<>(contacts);
        // The combat target uses a wider 9216.0 bound (96 squared), so it can be plotted even when
        // it falls outside the cached list.
        if (combat != null && !plotted.contains(combat) && p.m_20280_(combat) < 9216.0) plotted.add(combat);
        double time = mc.f_91073_.m_46467_() + event.getPartialTick();
        for (LivingEntity e : plotted) {
            boolean target = e == combat;
            // When the helmet check passes, the combat target is not drawn here; only the glasses
            // mode draws it.
            if (target && helmet) continue;
            boolean wall = !p.m_142582_(e);
            // A non-target that fails m_142582_ is skipped, while the target is still drawn and
            // carries the wall flag into its colours and label.
            if (!e.m_6084_() || e.m_213877_() || wall && !target) continue;
            VertexConsumer line = buffers.m_6299_(target ? CombatContactRenderType.THROUGH_WALL : RenderType.m_110504_());
            // The anchor is raised by 0.72 of m_20206_ and made relative to the camera position.
            Vec3 at = e.m_20318_(event.getPartialTick()).m_82520_(0.0, e.m_20206_() * 0.72, 0.0).m_82546_(camera.m_90583_());
            // The anchor is shortened along its own direction by m_20205_ * 0.7 + 0.15; for
            // example, a value of 0.6 gives 0.57.
            at = at.m_82546_(at.m_82541_().m_82490_(e.m_20205_() * 0.7 + 0.15));
            pose.m_85836_();
            pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            // The camera's m_253121_ rotation orients the flat XY shapes below with the view.
            pose.m_252781_(camera.m_253121_());
            boolean hostile = e instanceof Enemy && !e.m_7307_(p);
            float red = hostile ? 1.0F : 0.30F;
            float green = hostile ? 0.35F : 0.90F;
            // The radius is 0.24, or 0.32 for the target, plus a sine pulse of ±0.012 that repeats
            // about every 70 ticks (2π / 0.09).
            float base = ((target ? 0.32F : 0.24F) + (float) Math.sin(time * 0.09) * 0.012F);
            // The target's ring grows with m_20270_ * 0.018, capped at 1.2; for example, a value
            // of 40 gives 0.72.
            if (target) base = Math.max(base, Math.min(1.2F, e.m_20270_(p) * 0.018F));
            boolean locked = e == Mark85ClientEvents.currentLockTarget();
            if (locked) {
                base *= 1.25F;
                red = 1.0F;
                green = 0.75F;
            }
            if (target && !locked) {
                red = 1.0F;
                green = wall ? 0.65F : 0.25F;
            }
            // Layer 0 is the outer ring at full radius, and layer 1 is an inner ring at 0.65 of
            // it.
            for (int layer = 0; layer < 2; layer++) {
                float r = base * (layer == 0 ? 1.0F : 0.65F);
                for (int i = 0; i < 32; i++) {
                    // Thirty-two chords of π/16 close the circle; on the outer ring, chords where
                    // (i + (int)(time*0.3)) % 8 is 0 or 1 are skipped, leaving four two-chord gaps
                    // that advance as time grows.
                    if (layer != 0 || (i + (int) (time * 0.30)) % 8 >= 2) {
                        double a = i * Math.PI / 16.0;
                        double b = (i + 1) * Math.PI / 16.0;
                        float x1 = (float) Math.cos(a) * r;
                        float y1 = (float) Math.sin(a) * r;
                        float x2 = (float) Math.cos(b) * r;
                        float y2 = (float) Math.sin(b) * r;
                        // Line render types take the segment direction in the normal slot, so each
                        // chord passes its own normalized direction.
                        Vector3f n = new Vector3f(x2 - x1, y2 - y1, 0.0F).normalize();
                        line.m_252986_(pose.m_85850_().m_252922_(), x1, y1, 0.0F).m_85950_(red, green, hostile ? 0.30F : 1.0F, 0.8F).m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
                        line.m_252986_(pose.m_85850_().m_252922_(), x2, y2, 0.0F).m_85950_(red, green, hostile ? 0.30F : 1.0F, 0.8F).m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
                    }
                }
            }
            // Corner brackets sit at 1.45 times the radius, and each corner has two 0.10-long
            // ticks pointing back along the X and Y axes.
            float r = base * 1.45F;
            for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
                segment(line, pose, sx * r, sy * r, sx * (r - 0.10F), sy * r, red, green, locked ? 0.10F : hostile ? 0.30F : 1.0F);
                segment(line, pose, sx * r, sy * r, sx * r, sy * (r - 0.10F), red, green, locked ? 0.10F : hostile ? 0.30F : 1.0F);
            }
            if (target) {
                // The denominator is floored at 1.0, so a zero m_21233_ cannot divide by zero.
                float pct = e.m_21223_() / Math.max(1.0F, e.m_21233_());
                segment(line, pose, -r, -r - 0.12F, r, -r - 0.12F, 0.2F, 0.3F, 0.3F);
                // The coloured fill is drawn over a grey full-width track and spans 2r * pct from
                // the left end.
                segment(line, pose, -r, -r - 0.12F, -r + 2.0F * r * pct, -r - 0.12F, 1.0F, 0.25F, 0.2F);
                pose.m_85836_();
                pose.m_252880_(0.0F, -r - 0.25F, 0.0F);
                // Negating X and Y and scaling by 0.015 shrinks font units to a small size in the
                // billboard plane.
                pose.m_85841_(-0.015F, -0.015F, 0.015F);
                // The string is cut to width 90, the value is truncated to an int before the "m",
                // and " <>" marks a target behind a wall.
                String text = mc.f_91062_.m_92834_(e.m_5446_().getString(), 90) + " " + (int) e.m_20270_(p) + "m" + (wall ? " <>" : "");
                // Shifting left by half the text width centres the label under the bar.
                mc.f_91062_.m_271703_(text, -mc.f_91062_.m_92895_(text) / 2.0F, 0.0F, wall ? 0xFFFFBC55 : 0xFFFF7060, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.SEE_THROUGH, 0, 15728880);
                pose.m_85849_();
            }
            pose.m_85849_();
        }
        // Flushing after the loop draws every contact's lines in one batch per render type.
        buffers.m_109912_(RenderType.m_110504_());
        buffers.m_109912_(CombatContactRenderType.THROUGH_WALL);
    }

    /**
     * Emits one straight line from (x1,y1) to (x2,y2) in the current pose's z=0 plane, at alpha
     * 0.7 against the rings' 0.8.
     */
    private static void segment(VertexConsumer line, PoseStack pose, float x1, float y1, float x2, float y2, float r, float g, float b) {
        Vector3f n = new Vector3f(x2 - x1, y2 - y1, 0.0F).normalize();
        line.m_252986_(pose.m_85850_().m_252922_(), x1, y1, 0.0F).m_85950_(r, g, b, 0.7F).m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
        line.m_252986_(pose.m_85850_().m_252922_(), x2, y2, 0.0F).m_85950_(r, g, b, 0.7F).m_252939_(pose.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
    }
}
