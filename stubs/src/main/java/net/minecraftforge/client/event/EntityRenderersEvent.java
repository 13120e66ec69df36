package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for the host class net.minecraftforge.client.event.EntityRenderersEvent. */
public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            providers.put(type, provider);
        }
    }

    /** Built from the registered providers plus the two player skins; the mod adds layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        public final Map<EntityType<?>, EntityRenderer<?>> renderers = Minecraft.m_91087_().entityRenderers;
        public final Map<String, PlayerRenderer> skins = new LinkedHashMap<>();

        public AddLayers(RegisterRenderers registered) {
            EntityRendererProvider.Context context = new EntityRendererProvider.Context();
            registered.providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
            skins.put("default", new PlayerRenderer(context, false));
            skins.put("slim", new PlayerRenderer(context, true));
        }

        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<?, ?>> R getRenderer(EntityType<?> type) {
            return renderers.get(type) instanceof LivingEntityRenderer<?, ?> r ? (R) r : null;
        }

        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<?, ?>> R getSkin(String name) { return (R) skins.get(name); }
    }
}
