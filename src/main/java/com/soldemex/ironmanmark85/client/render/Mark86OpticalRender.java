/*
 * Builds a lens render type whose shader samples a copy of what has already been drawn this frame.
 * capture copies the viewport area of the current draw framebuffer into a half-float texture
 * through a private framebuffer, restores the saved GL bindings, and passes the texture and its
 * size and origin to the shader as uniforms. type and damageMask bind that same shader. All of
 * them depend on the public static shader being set from outside: while it is null, type falls
 * back to a plain render type and the other two do nothing. clear frees the texture and
 * framebuffer; the next capture creates them again.
 */
package com.soldemex.ironmanmark85.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * 現在のフレーム背景をサンプルするレンズ用 render type。
 */
public final class Mark86OpticalRender extends RenderType {
    /**
     * Null until assigned from outside; every method here checks it before touching uniforms.
     */
    public static ShaderInstance shader;

    /**
     * -1 means the GL object has not been generated yet, or was freed by clear.
     */
    private static int background = -1;
    private static int sceneFramebuffer = -1;
    /**
     * Size of the texture's current storage; it is compared with the viewport so storage is
     * reallocated only on resize.
     */
    private static int width;
    private static int height;

    private Mark86OpticalRender() {
        super(
                "mark86_optics",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, false, false,
                () -> {}, () -> {}
        );
    }

    /**
     * カスタムシェーダーの準備状態に応じてレンズ用か標準のRenderTypeを返します。
     *
     * @param texture バニラがサンプルするアルファマスク
     * @return レンズ用RenderType
     */
    public static RenderType type(ResourceLocation texture) {
        // Without the custom shader, lenses render with the render type m_110458_ builds from the
        // same texture.
        if (shader == null) return RenderType.m_110458_(texture);
        // The output shard's setup and clear lambdas are empty, so lens geometry goes to whichever
        // framebuffer is already bound, which is the one capture copies from.
        return m_173215_(
                "mark86_optics", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new ShaderStateShard(() -> shader))
                        .m_173290_(new TextureStateShard(texture, false, false))
                        .m_110661_(f_110110_)
                        .m_110671_(f_110152_)
                        .m_110675_(new OutputStateShard("active_optical_scene", () -> {}, () -> {}))
                        .m_110677_(f_110154_)
                        .m_110691_(false)
        );
    }

    /**
     * 現在の描画先を背景テクスチャへコピーし、シェーダーへ渡します。
     */
    public static void capture(MultiBufferSource buffers) {
        if (shader == null) return;
        // Only a BufferSource has m_109911_ called here, before the viewport is read and the copy
        // is made.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_();
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // A zero-size viewport returns before any binding changes, so the shader keeps the
        // uniforms from the last successful capture.
        if (viewport[2] <= 0 || viewport[3] <= 0) return;
        // These bindings are saved so the finally block can put them back even if a GL call
        // throws.
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        int drawBuffer = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Both objects are created once and reused across frames until clear.
        if (background < 0) background = GL11.glGenTextures();
        if (sceneFramebuffer < 0) sceneFramebuffer = GL30.glGenFramebuffers();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, background);
        // Storage is reallocated only when the size changes; for example, 1920x1080 followed by
        // 1280x720 reallocates once, and later frames at 1280x720 reuse it. The null buffer leaves
        // the new storage uninitialised until the blit fills it.
        if (width != viewport[2] || height != viewport[3]) {
            width = viewport[2];
            height = viewport[3];
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        try {
            // The framebuffer currently being drawn to becomes the read source, so the copy holds
            // this frame's scene so far.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, draw);
            GL11.glReadBuffer(drawBuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, background, 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // Source and destination rectangles have the same size, so nearest filtering copies
            // pixels one to one, and texel (0,0) is the viewport's lower-left corner.
            GL30.glBlitFramebuffer(viewport[0], viewport[1], viewport[0] + width, viewport[1] + height,
                    0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL11.glReadBuffer(readBuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
        // SceneSize and SceneOrigin describe the copied rectangle, so screen positions can be
        // mapped back to texture positions.
        shader.m_173350_("Scene", background);
        shader.m_173356_("SceneSize").m_7971_(width, height);
        shader.m_173356_("SceneOrigin").m_7971_(viewport[0], viewport[1]);
    }

    /**
     * 確保したGPUリソースを解放します。
     */
    public static void clear() {
        // Deletion is skipped for objects never generated, and size is zeroed so the next capture
        // reallocates storage after regenerating.
        if (background >= 0) GL11.glDeleteTextures(background);
        if (sceneFramebuffer >= 0) GL30.glDeleteFramebuffers(sceneFramebuffer);
        sceneFramebuffer = -1;
        background = -1;
        height = 0;
        width = 0;
    }

    /**
     * 被害オーバーレイ用のテクスチャをシェーダーへ渡します。
     *
     * @param texture 被害マスク。nullの場合は被害表示を無効にします。
     */
    public static void damageMask(ResourceLocation texture) {
        if (shader == null) return;
        // HasDamage is 1 only when a mask texture is given.
        shader.m_173356_("HasDamage").m_5985_(texture == null ? 0f : 1f);
        if (texture == null) {
            // With no mask, the Damage sampler still gets a texture, the scene copy, and the
            // HasDamage value of 0 is what marks it as unused.
            shader.m_173350_("Damage", background);
        } else {
            // The GL id comes from the texture registered under this location in the client
            // texture manager.
            shader.m_173350_("Damage", Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_());
        }
    }
}
