package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.renderer.RenderType. */
public class RenderType extends RenderStateShard {
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling, boolean sort,
                      Runnable setup, Runnable clear) {
        // Format, mode, buffer size and both flags are dropped here, as are setup and clear.
        super(name, setup, clear);
    }

    private static RenderType of(String name) {
        return new RenderType(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    private static RenderType of(ResourceLocation texture) { return of("entity[" + texture + "]"); }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling,
                                       boolean sort, CompositeState state) {
        // The name carries the shard list, unlike the game, where it is the given name alone.
        return new RenderType(name + state.shards, format, mode, bufferSize, crumbling, sort, () -> {}, () -> {});
    }

    /**
     * These texture types differ in the game, but here all give the same plain type named after
     * the texture.
     */
    public static RenderType m_110452_(ResourceLocation texture) { return of(texture); }
    public static RenderType m_110458_(ResourceLocation texture) { return of(texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return of(texture); }
    public static RenderType m_234338_(ResourceLocation texture) { return of(texture); }
    public static RenderType m_110502_() { return of("beam"); }
    public static RenderType m_110504_() { return of("lines"); }
    public static RenderType m_285907_() { return of("gui"); }

    public static class CompositeState {
        final List<RenderStateShard> shards;

        CompositeState(List<RenderStateShard> shards) { this.shards = shards; }

        public static Builder m_110628_() { return new Builder(); }

        public static class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private Builder add(RenderStateShard shard) { shards.add(shard); return this; }

            public Builder m_173292_(RenderStateShard shader) { return add(shader); }
            public Builder m_173290_(RenderStateShard texture) { return add(texture); }
            public Builder m_110685_(RenderStateShard transparency) { return add(transparency); }
            public Builder m_110663_(RenderStateShard depthTest) { return add(depthTest); }
            public Builder m_110661_(RenderStateShard cull) { return add(cull); }
            public Builder m_110671_(RenderStateShard lightmap) { return add(lightmap); }
            public Builder m_110677_(RenderStateShard overlay) { return add(overlay); }
            public Builder m_110687_(RenderStateShard layering) { return add(layering); }
            public Builder m_110675_(RenderStateShard output) { return add(output); }
            public CompositeState m_110691_(boolean outline) { return new CompositeState(List.copyOf(shards)); }
        }
    }
}
