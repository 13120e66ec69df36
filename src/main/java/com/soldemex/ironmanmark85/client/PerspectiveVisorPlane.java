/*
 * Redirects HUD drawing between begin and end into an off-screen texture, then draws that texture
 * as one tilted quad through shader. begin saves framebuffers, viewport, projection, shader,
 * texture, colour, blend and depth settings in static fields; end restores them around the quad.
 * The shared static state means calls must pair up and cannot nest. Both methods make their two
 * graphics calls before checking capturing, so they stay balanced even when shader is null or a
 * shader pack is active.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.client.render.ShaderCompatibility;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** Captures a HUD panel into an off-screen target and draws it back through
 * the visor plane shader, tilted around the given anchor and horizon. */
final class PerspectiveVisorPlane {
    /**
     * Assigned outside this class; while null, begin captures nothing.
     */
    static ShaderInstance shader;
    private static TextureTarget target;
    private static Matrix4f projection;
    private static int origin, panelWidth, height, anchor, horizon;
    private static float tilt;
    private static boolean capturing, depthTest, blend, depthWrite;
    private static ShaderInstance previousShader;
    private static int previousTexture, previousDraw, previousRead, srcRgb, dstRgb, srcAlpha, dstAlpha;
    private static float[] previousColor;
    private static final int[] previousViewport = new int[4];

    static void begin(GuiGraphics graphics, int outerAnchor, int horizonY, float degrees) {
        Minecraft mc = Minecraft.m_91087_();
        graphics.m_280262_(); graphics.m_280168_().m_85836_();
        capturing = shader != null && !ShaderCompatibility.shaderPackActive();
        if (!capturing) return;
        previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING); previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport); projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST); blend = GL11.glIsEnabled(GL11.GL_BLEND); depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Cloning keeps the saved colour independent of the returned array.
        previousShader = RenderSystem.getShader(); previousTexture = RenderSystem.getShaderTexture(0); previousColor = RenderSystem.getShaderColor().clone();
        srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB); dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA); dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // Panel width is the layout span plus 24, at least 152: span 100 gives 152, span 200 gives
        // 224.
        panelWidth = Math.max(152, HolographicVisorLayout.of(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_()).span() + 24); height = mc.m_91268_().m_85446_();
        // Positive tilt puts the panel at the left edge, otherwise at the right: window width 480
        // with panel 224 gives origin 256.
        origin = degrees > 0 ? 0 : mc.m_91268_().m_85445_() - panelWidth;
        anchor = outerAnchor; horizon = horizonY; tilt = (float) Math.toRadians(degrees);
        // Pixel size is the panel size times m_85449_, rounded up and at least 1, so 224 at factor
        // 2 becomes 448.
        int pixelWidth = Math.max(1, (int) Math.ceil(panelWidth * mc.m_91268_().m_85449_())), pixelHeight = Math.max(1, (int) Math.ceil(height * mc.m_91268_().m_85449_()));
        // The target is kept across frames and only destroyed and rebuilt when its pixel size
        // changes.
        if (target == null || target.f_83915_ != pixelWidth || target.f_83916_ != pixelHeight) { if (target != null) target.m_83930_(); target = new TextureTarget(pixelWidth, pixelHeight, true, Minecraft.f_91002_); target.m_83931_(0, 0, 0, 0); target.m_83936_(GL11.GL_LINEAR); }
        target.m_83954_(Minecraft.f_91002_); target.m_83947_(true);
        // Orthographic projection covers only the panel with y growing downward, matching GUI
        // units.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, panelWidth, height, 0, 1000, 21000), VertexSorting.f_276633_);
        // Shifting by -origin maps GUI x 300 to 44 in the target when origin is 256.
        graphics.m_280168_().m_252880_(-origin, 0, 0);
    }

    static void end(GuiGraphics graphics) {
        graphics.m_280262_(); graphics.m_280168_().m_85849_();
        // Clearing the flag first makes a stray second end do only the pose-stack calls.
        if (!capturing) return; capturing = false; Minecraft.m_91087_();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
        // Bindings and viewport return before the quad draw, so the quad lands in the framebuffer
        // active before begin.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw); GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false);
        RenderSystem.setShader(() -> shader); RenderSystem.setShaderColor(1, 1, 1, 1); RenderSystem.setShaderTexture(0, target.m_83975_());
        shader.m_173356_("Anchor").m_7971_(anchor, horizon); shader.m_173356_("PlaneYaw").m_5985_(tilt); shader.m_173356_("FocalLength").m_5985_(480);
        shader.m_173356_("PlaneDepth").m_5985_(28);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_); Matrix4f pose = new Matrix4f();
        // v runs from 1 at the top to 0 at the bottom because OpenGL textures start at the bottom
        // row.
        buffer.m_252986_(pose, origin, 0, 0).m_7421_(0, 1).m_6122_(255, 255, 255, 255).m_5752_(); buffer.m_252986_(pose, origin, height, 0).m_7421_(0, 0).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_252986_(pose, origin + panelWidth, height, 0).m_7421_(1, 0).m_6122_(255, 255, 255, 255).m_5752_(); buffer.m_252986_(pose, origin + panelWidth, 0, 0).m_7421_(1, 1).m_6122_(255, 255, 255, 255).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.depthMask(depthWrite); RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest(); if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]); RenderSystem.setShaderTexture(0, previousTexture); RenderSystem.setShader(() -> previousShader);
    }
    private PerspectiveVisorPlane() { }
}
