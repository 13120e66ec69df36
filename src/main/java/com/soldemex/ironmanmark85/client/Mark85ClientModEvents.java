/*
 * Registers the client side of the mod on the mod event bus: key mappings, one HUD overlay, two
 * shader programs, entity renderers, and suit layers on player and humanoid mob renderers. Each
 * loaded shader instance is handed to a static field on the render code that uses it. Layer
 * registration runs after the renderers exist. The mod's enemies pass the humanoid-model check
 * only because registerRenderers gives them the zombie renderer.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.client.render.HomeDroneRenderer;
import com.soldemex.ironmanmark85.client.render.IronSpiderWebRenderer;
import com.soldemex.ironmanmark85.client.render.Mark7SuitRenderer;
import com.soldemex.ironmanmark85.client.render.Mark85HumanoidSuitLayer;
import com.soldemex.ironmanmark85.client.render.Mark85MissileRenderer;
import com.soldemex.ironmanmark85.client.render.Mark85SuitRenderer;
import com.soldemex.ironmanmark85.client.render.Mark86SuitRenderer;
import com.soldemex.ironmanmark85.client.render.ThanosRenderer;
import com.soldemex.ironmanmark85.client.render.TonyStarkMark7Renderer;
import com.soldemex.ironmanmark85.client.render.TonyStarkRenderer;
import com.soldemex.ironmanmark85.client.render.UltronRenderer;
import com.soldemex.ironmanmark85.registry.ModEntities;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client mod-bus setup: key mappings, HUD overlay, shaders, renderers and suit layers. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Mark85ClientModEvents {
    private Mark85ClientModEvents() {}

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // Key registration itself lives in Mark85ClientEvents; this handler only forwards the
        // event.
        Mark85ClientEvents.registerKeys(event);
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Registering above all other overlays means Mark85Hud::render draws on top of the vanilla
        // HUD elements.
        event.registerAboveAll("mark85_hud", Mark85Hud::render);
    }

    /**
     * Building a ShaderInstance loads the program through the resource provider and may throw
     * IOException, which propagates out of this handler. The callback is the only route by which
     * the loaded instance reaches the renderer's static field.
     */
    @SubscribeEvent
    public static void registerVisorShader(net.minecraftforge.client.event.RegisterShadersEvent event) throws java.io.IOException {
        event.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                event.getResourceProvider(), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("ironmanmark85", "optical"),
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85812_), shader -> com.soldemex.ironmanmark85.client.render.Mark86OpticalRender.shader = shader);
        // visor_plane uses a different vertex format from optical, and each format must match the
        // vertices its renderer submits.
        event.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                event.getResourceProvider(), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("ironmanmark85", "visor_plane"),
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_), shader -> PerspectiveVisorPlane.shader = shader);
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Players have one renderer per skin model, so both default and slim need the layer, or
        // players using the slim model would show no suit.
        addLayer(event, "default");
        addLayer(event, "slim");

        // Vanilla and mod mobs can wear the visible suit too; renderers
        // without a humanoid model are skipped.
        addHumanoidSuitLayer(event, EntityType.f_20501_);
        addHumanoidSuitLayer(event, EntityType.f_20458_);
        addHumanoidSuitLayer(event, EntityType.f_20562_);
        addHumanoidSuitLayer(event, EntityType.f_20524_);
        addHumanoidSuitLayer(event, EntityType.f_20481_);
        addHumanoidSuitLayer(event, EntityType.f_20497_);
        addHumanoidSuitLayer(event, EntityType.f_20511_);
        addHumanoidSuitLayer(event, EntityType.f_20512_);
        addHumanoidSuitLayer(event, EntityType.f_20531_);
        addHumanoidSuitLayer(event, EntityType.f_20513_);
        addHumanoidSuitLayer(event, EntityType.f_20493_);
        addHumanoidSuitLayer(event, EntityType.f_20568_);
        addHumanoidSuitLayer(event, EntityType.f_20459_);
        // The renderers for these mod types come from registerRenderers as ZombieRenderer, whose
        // humanoid model lets them pass the check in addHumanoidSuitLayer.
        addHumanoidSuitLayer(event, ModEntities.EXTREMIS.get());
        addHumanoidSuitLayer(event, ModEntities.IRON_MONGER.get());
        addHumanoidSuitLayer(event, ModEntities.WHIPLASH.get());
        addHumanoidSuitLayer(event, ModEntities.MANDARIN_AGENT.get());
        addHumanoidSuitLayer(event, ModEntities.HAMMER_DRONE.get());
        addHumanoidSuitLayer(event, ModEntities.GHOST_ASSASSIN.get());
        addHumanoidSuitLayer(event, ModEntities.TITANIUM_RAIDER.get());
        addHumanoidSuitLayer(event, ModEntities.CRIMSON_DYNAMO.get());
        addHumanoidSuitLayer(event, ModEntities.ARC_REAPER.get());
        addHumanoidSuitLayer(event, ModEntities.NANO_STALKER.get());
        addHumanoidSuitLayer(event, ModEntities.HEAT_RAVAGER.get());
        addHumanoidSuitLayer(event, ModEntities.SHOCK_TROOPER.get());
        addHumanoidSuitLayer(event, ModEntities.VOID_MECHANIC.get());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Ultron and its vibranium variant share a renderer class, but each type gets its own
        // instance from the factory.
        event.registerEntityRenderer(ModEntities.HOME_DRONE.get(), HomeDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.ULTRON.get(), UltronRenderer::new);
        event.registerEntityRenderer(ModEntities.ULTRON_VIBRANIUM.get(), UltronRenderer::new);
        // THANOS holds several registered types; each gets its own ThanosRenderer, and an empty
        // collection registers none.
        for (var thanos : ModEntities.THANOS) {
            event.registerEntityRenderer(thanos.get(), ThanosRenderer::new);
        }
        event.registerEntityRenderer(ModEntities.TONY_STARK.get(), TonyStarkRenderer::new);
        event.registerEntityRenderer(ModEntities.TONY_STARK_MARK_7.get(), TonyStarkMark7Renderer::new);
        event.registerEntityRenderer(ModEntities.MARK_7_SUIT.get(), Mark7SuitRenderer::new);
        event.registerEntityRenderer(ModEntities.MARK_86_SUIT.get(), Mark86SuitRenderer::new);
        event.registerEntityRenderer(ModEntities.HOMING_MISSILE.get(), Mark85MissileRenderer::new);
        event.registerEntityRenderer(ModEntities.IRON_SPIDER_WEB.get(), IronSpiderWebRenderer::new);
        // These enemies reuse the vanilla zombie renderer and its humanoid model, which is what
        // lets addPlayerLayers give them a suit layer.
        event.registerEntityRenderer(ModEntities.EXTREMIS.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.IRON_MONGER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.WHIPLASH.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.MANDARIN_AGENT.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.HAMMER_DRONE.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.GHOST_ASSASSIN.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.TITANIUM_RAIDER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.CRIMSON_DYNAMO.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.ARC_REAPER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.NANO_STALKER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.HEAT_RAVAGER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.SHOCK_TROOPER.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.VOID_MECHANIC.get(), ZombieRenderer::new);
    }

    /**
     * Adds Mark85SuitRenderer as a layer on the player renderer for one skin model; a skin name
     * with no renderer returns null and is skipped.
     */
    private static void addLayer(EntityRenderersEvent.AddLayers event, String skinName) {
        PlayerRenderer renderer = event.getSkin(skinName);
        if (renderer != null) {
            renderer.m_115326_(new Mark85SuitRenderer(renderer));
        }
    }

    /**
     * Adds a Mark85HumanoidSuitLayer only when the type has a renderer whose model is a
     * HumanoidModel, leaving types without a renderer or with another model unchanged.
     */
    private static <T extends LivingEntity> void addHumanoidSuitLayer(
            EntityRenderersEvent.AddLayers event,
            EntityType<T> type) {
        LivingEntityRenderer<T, ? extends EntityModel<T>> renderer = event.getRenderer(type);
        if (renderer != null && renderer.m_7200_() instanceof HumanoidModel) {
            // The wildcard model type cannot be named as a RenderLayerParent type argument, so a
            // raw cast attaches the layer, and the instanceof check above keeps the model
            // humanoid.
            renderer.m_115326_(new Mark85HumanoidSuitLayer<>((RenderLayerParent) renderer));
        }
    }
}
