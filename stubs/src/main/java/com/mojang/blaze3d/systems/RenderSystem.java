package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem: keeps the state it is given and touches no GL. */
public class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] textures = new int[12];
    private static final float[] color = {1, 1, 1, 1};
    private static Matrix4f projection = new Matrix4f();

    /**
     * Runs the call at once on the calling thread; the real method queues it for the render
     * thread.
     */
    public static void recordRenderCall(RenderCall call) { call.execute(); }
    public static ShaderInstance getShader() { return shader; }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static int getShaderTexture(int unit) { return textures[unit]; }
    public static void setShaderTexture(int unit, int texture) { textures[unit] = texture; }
    public static float[] getShaderColor() { return color; }
    public static void setShaderColor(float r, float g, float b, float a) { color[0] = r; color[1] = g; color[2] = b; color[3] = a; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projection = matrix; }
    /**
     * Viewport, blend and depth calls change no state here.
     */
    public static void viewport(int x, int y, int width, int height) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean write) {}
}
