package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: keeps textures by id. */
public class TextureManager {
    public final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + n);
        m_118495_(id, texture);
        return id;
    }

    /**
     * Minecraft loads a missing id from resources, but this stub stores an empty AbstractTexture.
     */
    public AbstractTexture m_118506_(ResourceLocation id) { return textures.computeIfAbsent(id, k -> new AbstractTexture()); }

    public void m_118513_(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
