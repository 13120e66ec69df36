package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.RegisterShadersEvent. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resources;
    /**
     * A repeated id overwrites here; Forge keeps each registration.
     */
    public final Map<ResourceLocation, ShaderInstance> shaders = new LinkedHashMap<>();

    public RegisterShadersEvent(ResourceProvider resources) { this.resources = resources; }

    public ResourceProvider getResourceProvider() { return resources; }

    /** Keeps the shader by id. With no GPU the program never finishes loading, so onLoaded is not called. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { shaders.put(shader.id, shader); }
}
