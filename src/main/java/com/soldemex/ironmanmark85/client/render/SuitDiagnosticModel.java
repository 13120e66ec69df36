/*
 * Draws a small 3D player-shaped model into a GUI to show the state of each suit part. Each render
 * call compares every part's durability ratio with the previous call. Drops are fed as hits into a
 * DiagnosticImpactMotion, which supplies the model's yaw and a highlight value for each part.
 * Drawing then runs in flushed passes: the tinted surface, an optional damage overlay, a
 * translucent highlight, and then either wireframe boxes or circuit callouts. All state is static
 * and shared between calls, so it tracks one suit at a time. A change of world, suit version or
 * AssemblyId resets the motion and fades, and that frame's ratio changes are not counted as
 * damage.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * スーツ各部位の状態を示す診断用モデルを描きます。
 */
public final class SuitDiagnosticModel {
    /**
     * Rebuilt whenever minecraft.m_167973_() returns a different object than the one stored in
     * models.
     */
    private static PlayerModel<AbstractClientPlayer> model;
    /**
     * World, version and assembly identify the last suit drawn; a change in any of them marks the
     * frame as changed.
     */
    private static Object world;
    private static Object models;
    private static int version = -1;
    private static UUID assembly;
    /**
     * Last seen durability ratio, indexed by Mark85Part ordinal.
     */
    private static final float[] ratios = new float[Mark85Part.values().length];
    private static final DiagnosticImpactMotion motion = new DiagnosticImpactMotion(
            25.0F, 25.0F,
            25.0F,
            -65.0F, 65.0F,
            -30.0F, 30.0F);
    /**
     * Starts at 0, so the first delta is clamped to the 0.1 s limit.
     */
    private static long lastTime;
    private static ResourceLocation tint;
    /**
     * Fade for each circuit, from 0 (label hidden) to 1 (fully shown), indexed by Circuit ordinal.
     */
    private static final float[] circuitFades = new float[SuitElectricalSystem.Circuit.values().length];
    /**
     * ワイヤーフレーム用の直方体12辺。各要素は両端の頂点番号（bit0=X, bit1=Y, bit2=Z）。
     */
    private static final int[][] EDGES = {
            {0, 1}, {1, 3}, {3, 2}, {2, 0}, {4, 5}, {5, 7},
            {7, 6}, {6, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * 回路コールアウト付きで診断モデルを描きます。
     */
    public static void render(GuiGraphics graphics, ItemStack suit, int x, int y) { render(graphics, suit, x, y, true); }
    /**
     * calloutsをfalseにすると、回路コールアウトの代わりにワイヤーフレームを描きます。
     */
    public static void render(GuiGraphics graphics, ItemStack suit, int x, int y, boolean callouts) {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = System.nanoTime();
        // Seconds since the last call, clamped to [0, 0.1]; a 16.7 ms frame gives 0.0167, and a 2
        // s pause gives only 0.1, so the motion never jumps far.
        float delta = (float) Math.min(0.1, Math.max(0.0, (now - lastTime) / 1_000_000_000.0));
        lastTime = now;
        if (model == null || models != minecraft.m_167973_()) {
            models = minecraft.m_167973_();
            model = new PlayerModel<>(minecraft.m_167973_().m_171103_(
                    ModelLayers.f_171162_), false);
        }
        CompoundTag data = Mark85Data.data(suit);
        // A stack without AssemblyId gives null, which Objects.equals compares safely.
        UUID suitId = data.m_128403_("AssemblyId") ? data.m_128342_("AssemblyId") : null;
        boolean changed = world != minecraft.f_91073_
                || version != Mark85Data.getSuitVersion(suit)
                || !Objects.equals(assembly, suitId);
        world = minecraft.f_91073_;
        assembly = suitId;
        version = Mark85Data.getSuitVersion(suit);
        if (changed) {
            motion.reset();
            Arrays.fill(circuitFades, 0f);
        }
        for (Mark85Part part : Mark85Part.values()) {
            float ratio = Mark85Data.partRatio(suit, part);
            // Positive only when durability fell; for example, ratio 0.8 to 0.6 with maximum
            // durability 50 is a hit of 0.2*50 = 10. Repairs give a negative loss and are ignored,
            // and the threshold filters float noise.
            float loss = ratios[part.ordinal()] - ratio;
            if (!changed && loss > 0.0001f) {
                motion.hit(part.ordinal(), loss * Mark85Data.getMaxPartDurability(suit, part));
            }
            ratios[part.ordinal()] = ratio;
        }
        motion.update(delta);
        for (ModelPart part : new ModelPart[]{model.f_102808_,model.f_102809_,model.f_102810_,model.f_103378_,model.f_102812_,model.f_102811_,model.f_102814_,model.f_102813_,model.f_103374_,model.f_103375_,model.f_103376_,model.f_103377_}) part.m_233569_();
        model.m_8009_(false);
        // ARC_REACTOR is skipped because it maps to the same body mesh as CHEST and would
        // overwrite the chest's flag.
        for (Mark85Part part : Mark85Part.values()) if (part != Mark85Part.ARC_REACTOR) {
            ModelPart target = mesh(part);
            if (target != null) target.f_104207_ = Mark85Data.partDeployed(suit, part);
        }
        // Each overlay layer copies the flag of the part it covers.
        model.f_102809_.f_104207_ = model.f_102808_.f_104207_;
        model.f_103378_.f_104207_ = model.f_102810_.f_104207_;
        model.f_103374_.f_104207_ = model.f_102812_.f_104207_;
        model.f_103375_.f_104207_ = model.f_102811_.f_104207_;
        model.f_103376_.f_104207_ = model.f_102814_.f_104207_;
        model.f_103377_.f_104207_ = model.f_102813_.f_104207_;
        // Shrink the head slightly, splay the arms, and keep the sleeves on the arms.
        model.f_102808_.f_233553_ = model.f_102808_.f_233554_ = model.f_102808_.f_233555_ = 0.88F;
        model.f_102809_.f_233553_ = model.f_102809_.f_233554_ = model.f_102809_.f_233555_ = 0.88F;
        model.f_102812_.f_104205_ = -0.06F;
        model.f_102811_.f_104205_ = 0.06F;
        // The sleeves copy the arm pose after the splay above, so they stay on the arms.
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y - 37, 180);
        float scale = 42f;
        // Z is scaled by -scale, so depth is mirrored compared with x and y.
        graphics.m_280168_().m_85841_(scale, scale, -scale);
        graphics.m_280168_().m_252781_(Axis.f_252436_.m_252977_(motion.yaw()));
        Lighting.m_166384_();
        VertexConsumer consumer = minecraft.m_91269_().m_110104_().m_6299_(RenderType.m_110458_(
                Mark85DamageTexture.diagnosticSurfaceFor(suit, SuitTextures.forStack(suit))));
        // Base pass: the colour is (1, 1-h*0.25, 1-h) with h = highlight*0.65, so a full highlight
        // gives (1, 0.84, 0.35). The chest also takes the arc reactor's highlight.
        for(Mark85Part p:Mark85Part.values()) if(p!=Mark85Part.ARC_REACTOR){float h=motion.highlight(p.ordinal())*0.65F;if(p==Mark85Part.CHEST)h=Math.max(h,motion.highlight(Mark85Part.ARC_REACTOR.ordinal())*0.65F);for(ModelPart m:meshes(p))m.m_104306_(graphics.m_280168_(),consumer,15728880,OverlayTexture.f_118083_,1,1-h*.25f,1-h,1);}
        // Each pass is flushed before the next starts so the layers draw in order.
        minecraft.m_91269_().m_110104_().m_109911_();
        ResourceLocation damage = Mark85DamageTexture.diagnosticDamageFor(suit, SuitTextures.forStack(suit));
        // The damage overlay is drawn only when a damage texture exists, and only on deployed
        // parts.
        if (damage != null) {
            VertexConsumer scars = minecraft.m_91269_().m_110104_().m_6299_(RenderType.m_110473_(damage));
            for (Mark85Part p : Mark85Part.values()) if (p != Mark85Part.ARC_REACTOR && Mark85Data.partDeployed(suit, p))
                for (ModelPart mesh : meshes(p)) mesh.m_104306_(graphics.m_280168_(), scars, 15728880, OverlayTexture.f_118083_, 1, 0.115f, 0.467f, 1);
            minecraft.m_91269_().m_110104_().m_109911_();
        }
        // A 64x64 opaque white image is registered once and reused, so the highlight colour comes
        // only from vertex colour and alpha.
        if(tint==null){NativeImage image=new NativeImage(64,64,false);for(int py=0;py<64;py++)for(int px=0;px<64;px++)image.m_84988_(px,py,0xffffffff);tint=ResourceLocation.fromNamespaceAndPath("ironmanmark85","dynamic/diagnostic_highlight");minecraft.m_91097_().m_118495_(tint,new DynamicTexture(image));}
        VertexConsumer select=minecraft.m_91269_().m_110104_().m_6299_(RenderType.m_110473_(tint));
        // Parts with highlight below 0.02 are skipped; alpha is h*0.72 over a dark blue tint.
        for(Mark85Part p:Mark85Part.values()) if(p!=Mark85Part.ARC_REACTOR){float h=motion.highlight(p.ordinal());if(p==Mark85Part.CHEST)h=Math.max(h,motion.highlight(Mark85Part.ARC_REACTOR.ordinal()));if(h<0.02f)continue;for(ModelPart m:meshes(p))m.m_104306_(graphics.m_280168_(),select,15728880,OverlayTexture.f_118083_,1,0.025f,0.08f,h*0.72F);}
        minecraft.m_91269_().m_110104_().m_109911_();
        if (!callouts) wireframe(graphics, suit, minecraft.m_91269_().m_110104_());
        // The matrix is popped before the callouts, which draw in plain GUI coordinates.
        graphics.m_280168_().m_85849_(); Lighting.m_84931_();
        if (callouts) circuitCallouts(graphics, suit, x, y, delta);
    }

    private static void wireframe(GuiGraphics graphics, ItemStack suit, MultiBufferSource.BufferSource buffers) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110504_());
        for (Mark85Part part : Mark85Part.values()) {
            if (part == Mark85Part.ARC_REACTOR || !Mark85Data.partDeployed(suit, part)) continue;
            ModelPart mesh = mesh(part);
            if (mesh == null || !mesh.f_104207_) continue;
            // Box origin and size are in 1/16 units around each part's pivot: the helmet is 8x8x8
            // at (-4,-8,-4), the chest 8x12x4 at (-4,0,-2), and arms and legs 4x12x4, with arms
            // starting 2 above the pivot.
            float ox = part == Mark85Part.HELMET || part == Mark85Part.CHEST ? -4 : part == Mark85Part.LEFT_ARM ? -1 : part == Mark85Part.RIGHT_ARM ? -3 : -2;
            float oy = part == Mark85Part.HELMET ? -8 : part == Mark85Part.LEFT_ARM || part == Mark85Part.RIGHT_ARM ? -2 : 0;
            float oz = part == Mark85Part.HELMET ? -4 : -2;
            float sx = part == Mark85Part.HELMET || part == Mark85Part.CHEST ? 8 : 4, sy = part == Mark85Part.HELMET ? 8 : 12, sz = part == Mark85Part.HELMET ? 8 : 4;
            float ratio = Mark85Data.partRatio(suit, part);
            graphics.m_280168_().m_85836_();
            mesh.m_104299_(graphics.m_280168_());
            for (int[] edge : EDGES) {
                int a = edge[0], b = edge[1];
                // Vertex bits choose the minimum or maximum on each axis; for the helmet, vertex 5
                // (bits X and Z) is (4,-8,4)/16 = (0.25,-0.5,0.25).
                float x0 = (ox + ((a & 1) != 0 ? sx : 0)) / 16f, y0 = (oy + ((a & 2) != 0 ? sy : 0)) / 16f, z0 = (oz + ((a & 4) != 0 ? sz : 0)) / 16f;
                float x1 = (ox + ((b & 1) != 0 ? sx : 0)) / 16f, y1 = (oy + ((b & 2) != 0 ? sy : 0)) / 16f, z1 = (oz + ((b & 4) != 0 ? sz : 0)) / 16f;
                Vector3f normal = new Vector3f(x1 - x0, y1 - y0, z1 - z0).normalize();
                // Parts below a 0.35 ratio draw red, and all others pale cyan, both at alpha 0.5.
                float r = ratio < 0.35f ? 1f : 0.38f, g = ratio < 0.35f ? 0.12f : 0.95f, blue = ratio < 0.35f ? 0.22f : 1f;
                consumer.m_252986_(graphics.m_280168_().m_85850_().m_252922_(), x0, y0, z0).m_85950_(r, g, blue, 0.5f).m_252939_(graphics.m_280168_().m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
                consumer.m_252986_(graphics.m_280168_().m_85850_().m_252922_(), x1, y1, z1).m_85950_(r, g, blue, 0.5f).m_252939_(graphics.m_280168_().m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
            }
            graphics.m_280168_().m_85849_();
        }
        // Only the lines render type is flushed, and the other layers have already been flushed.
        buffers.m_109912_(RenderType.m_110504_());
    }

    private static void circuitCallouts(GuiGraphics graphics, ItemStack suit, int x, int y, float delta) {
        Font font = Minecraft.m_91087_().f_91062_;
        int labels=0;for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
            SuitElectricalSystem.Condition condition = SuitElectricalSystem.condition(suit, circuit);
            boolean shorted = SuitElectricalSystem.shorted(suit, circuit);
            // Only a deployed part can show a fault, either from a condition other than ONLINE or
            // from a short.
            boolean fault = Mark85Data.partDeployed(suit, circuit.part) && (condition != SuitElectricalSystem.Condition.ONLINE || shorted);
            // The fade moves toward its target by 1-e^(-12*delta) of the remaining gap; at delta
            // 0.0167 that is about 18% per frame. It updates before the skip below, so hidden
            // circuits keep fading too.
            int id=circuit.ordinal();circuitFades[id]+=(((fault?1:0)-circuitFades[id])*(float)(1-Math.exp(-delta*12.0F)));
            // At most two labels are shown, and a fade below 0.04 is treated as invisible.
            if(circuitFades[id]<0.04f||labels==2)continue;
            // Boxes stack 24 px apart starting at y-24. They are 30 px wide when
            // graphics.m_280182_() is below 440, otherwise 48, and the connector height depends on
            // the circuit's part.
            int boxX=x+24,boxY=y-24+labels++*24,width=graphics.m_280182_()<440?30:48,anchorY=switch(circuit.part){case HELMET->y-43;case LEFT_LEG,RIGHT_LEG->y+12;default->y-19;};
            // The connector runs along anchorY from x+12 to the box, then vertically at the box
            // edge to 6 px below its top.
            graphics.m_280656_(x + 12, boxX, anchorY, 0xBBFF4960);graphics.m_280315_(boxX,Math.min(anchorY,boxY+6),Math.max(anchorY,boxY+6),0xBBFF4960);
            // The background uses 85% of the fade alpha, and a 1 px accent bar on the left uses
            // the full alpha.
            int alpha=(int)(255*circuitFades[id]);graphics.m_280509_(boxX,boxY,boxX+width,boxY+18,(int)(alpha*0.85)<<24|0x08141D);graphics.m_280509_(boxX,boxY,boxX+1,boxY+18,alpha<<24|0xFF2454);
            // The state key is online with no fault, short when shorted, or otherwise the
            // condition name in lower case.
            String part=Component.m_237115_("hud.ironmanmark85.part.short."+circuit.part.key()).getString();String state=Component.m_237115_("hud.ironmanmark85.circuit."+(!fault?"online":shorted?"short":condition.name().toLowerCase(Locale.ROOT))).getString();
            // Text is drawn at 0.65 scale, so the clip width is divided by 0.65; a 48 px box
            // allows (48-5)/0.65 = 66 unscaled pixels.
            graphics.m_280168_().m_85836_();graphics.m_280168_().m_252880_(boxX+3,boxY+2,200);graphics.m_280168_().m_85841_(0.65f,0.65f,1);graphics.m_280056_(font,font.m_92834_(part,(int)((width-5)/0.65)),0,0,alpha<<24|0xE4F7FF,false);graphics.m_280056_(font,font.m_92834_(state,(int)((width-5)/0.65)),0,11,alpha<<24|0xFF3155,false);graphics.m_280168_().m_85849_();
        }
    }
    /**
     * CHEST and ARC_REACTOR share the body mesh.
     */
    private static ModelPart mesh(Mark85Part part) { return switch(part){case HELMET->model.f_102808_;case CHEST,ARC_REACTOR->model.f_102810_;case LEFT_ARM->model.f_102812_;case RIGHT_ARM->model.f_102811_;case LEFT_LEG->model.f_102814_;case RIGHT_LEG->model.f_102813_;}; }
    /**
     * Each part returns its main mesh and the overlay layer drawn over it.
     */
    private static ModelPart[] meshes(Mark85Part part) { return switch(part){case HELMET->new ModelPart[]{model.f_102808_,model.f_102809_};case CHEST,ARC_REACTOR->new ModelPart[]{model.f_102810_,model.f_103378_};case LEFT_ARM->new ModelPart[]{model.f_102812_,model.f_103374_};case RIGHT_ARM->new ModelPart[]{model.f_102811_,model.f_103375_};case LEFT_LEG->new ModelPart[]{model.f_102814_,model.f_103376_};case RIGHT_LEG->new ModelPart[]{model.f_102813_,model.f_103377_};}; }
    private SuitDiagnosticModel() {}
}
