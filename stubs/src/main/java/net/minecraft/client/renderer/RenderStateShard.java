package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.renderer.RenderStateShard: a named piece of render state, applied to nothing. */
public class RenderStateShard {
    public static final RenderStateShard f_173095_ = plain("shader"), f_110111_ = plain("depth_test"),
            f_110115_ = plain("layering"), f_110110_ = plain("cull"), f_110139_ = plain("transparency"),
            f_110152_ = plain("lightmap"), f_110154_ = plain("overlay");
    public final String name;

    /**
     * Setup and clear actions are dropped, while the game keeps and runs them around each draw.
     */
    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.name = name; }

    private static RenderStateShard plain(String name) { return new RenderStateShard(name, () -> {}, () -> {}); }

    @Override public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        public final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); this.shader = shader; }
    }

    public static class TextureStateShard extends RenderStateShard {
        public final ResourceLocation texture;

        /**
         * Blur and mipmap are ignored.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture", () -> {}, () -> {}); this.texture = texture; }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
}
