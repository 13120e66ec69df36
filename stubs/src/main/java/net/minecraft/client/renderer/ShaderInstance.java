package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Stand-in for the host class net.minecraft.client.renderer.ShaderInstance: a named program that compiles nothing. */
public class ShaderInstance {
    public final ResourceLocation id;
    public final Map<String, Object> samplers = new HashMap<>();
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat format) throws IOException { this.id = id; }

    public void m_173350_(String name, Object texture) { samplers.put(name, texture); }
    /**
     * Unknown names get a new uniform here; the game returns null.
     */
    public Uniform m_173356_(String name) { return uniforms.computeIfAbsent(name, n -> new Uniform()); }
}
