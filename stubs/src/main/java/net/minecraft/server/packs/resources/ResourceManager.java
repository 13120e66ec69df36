package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: reads assets/NAMESPACE/PATH from the class path. */
public class ResourceManager implements ResourceProvider {
    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        String path = "/assets/" + id.m_135827_() + "/" + id.m_135815_();
        if (ResourceManager.class.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource(() -> ResourceManager.class.getResourceAsStream(path)));
    }
}
