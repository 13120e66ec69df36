package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Stand-in for the host class net.minecraft.client.Minecraft: the client's state (player, level, screen, options), no window. */
public class Minecraft implements Executor {
    public static final boolean f_91002_ = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    /** The host names this field twice; {@link #setLevel} keeps both in step. */
    public ClientLevel f_91073_, level;
    public Screen f_91080_;
    public HitResult f_91077_;
    public ClientPacketListener connection;
    public Entity cameraEntity;
    public float partialTick;
    public boolean running = true;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_ = new ForgeGui(this);
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final File f_91069_ = new File(".");
    public final Window window = new Window();
    public final TextureManager textureManager = new TextureManager();
    public final ResourceManager resourceManager = new ResourceManager();
    public final RenderBuffers renderBuffers = new RenderBuffers();
    public final EntityModelSet entityModels = new EntityModelSet();
    public final ItemRenderer itemRenderer = new ItemRenderer();
    public final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    public final SoundManager soundManager = new SoundManager();
    /** The entity renderers by type, as the AddLayers event built them. */
    public final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();

    public static Minecraft m_91087_() { return INSTANCE; }
    public static Minecraft getInstance() { return m_91087_(); }

    /** Posts an event on the game bus; true when a listener cancelled it. */
    public static boolean post(Event event) { return MinecraftForge.EVENT_BUS.post(event); }

    public void setLevel(ClientLevel level) { f_91073_ = this.level = level; }

    public Window m_91268_() { return window; }
    public TextureManager m_91097_() { return textureManager; }
    public ResourceManager m_91098_() { return resourceManager; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityModelSet m_167973_() { return entityModels; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public SoundManager m_91106_() { return soundManager; }
    public ClientPacketListener m_91403_() { return connection; }
    public float m_91296_() { return partialTick; }
    public boolean m_91302_() { return false; }
    /**
     * A new target sized to the window on every call, where the game hands back its one main
     * target each time.
     */
    public RenderTarget m_91385_() { return new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_); }
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return name -> new TextureAtlasSprite(atlas, name); }
    public void m_91118_(Entity entity) { cameraEntity = entity; }
    public boolean m_91314_(Entity entity) { return false; }
    public void m_91395_() { running = false; }
    /**
     * Runs the task at once on the caller's thread, where the game queues tasks from other threads
     * for its own.
     */
    @Override public void execute(Runnable task) { task.run(); }

    /** Opens a screen (null closes it) unless a ScreenEvent.Opening listener cancels it. */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
            if (post(event)) return;
            screen = event.getNewScreen();
        }
        // Null always closes here, where the game opens the title screen instead when no level is
        // loaded.
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Applies the GUI scale option and lays the open screen out again. */
    public void m_5741_() {
        window.applyGuiScale(f_91066_.m_231928_().m_231551_());
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** One client tick: the tick events around the screen's tick, the key bindings, the level's and the particles' ticks. */
    public void tick() {
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        else handleKeybinds();
        if (f_91073_ != null) f_91073_.tick();
        f_91061_.tick();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        followServer();
    }

    /**
     * Single player: after each client tick the client's world follows the integrated server's, as its packets would bring it:
     * the player's inventory and equipment become copies of its server player's, and the level's copies follow the server level.
     */
    private void followServer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer own = server == null || f_91074_ == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
        if (own == null || f_91073_ == null) return;
        Inventory from = own.m_150109_(), to = f_91074_.m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) to.m_6836_(i, from.m_8020_(i).m_41777_());
        for (ServerLevel level : server.m_129785_()) if (level.m_46472_() == f_91073_.m_46472_()) f_91073_.follow(level, f_91074_);
    }

    /** Attack and use clicks become InteractionKeyMappingTriggered; there is no attack or use behind them. */
    private void handleKeybinds() {
        while (f_91066_.f_92096_.m_90859_()) post(new InputEvent.InteractionKeyMappingTriggered(0, InteractionHand.MAIN_HAND));
        while (f_91066_.f_92095_.m_90859_()) post(new InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND));
    }

    /** One frame: the level's entities, the HUD overlays, then the open screen with the mouse at (0, 0). Nothing is drawn. */
    public void render(float partialTick) {
        this.partialTick = partialTick;
        if (f_91073_ != null) for (Entity entity : f_91073_.entitiesForRendering()) renderEntity(entity, partialTick);
        GuiGraphics graphics = new GuiGraphics();
        ((ForgeGui) f_91065_).render(graphics, partialTick);
        if (f_91080_ != null) f_91080_.m_88315_(graphics, 0, 0, partialTick);
    }

    /** One entity of the frame: whether it glows (its outline), then its renderer at full light (sky and block light 15). */
    @SuppressWarnings("unchecked")
    private <T extends Entity> void renderEntity(T entity, float partialTick) {
        m_91314_(entity);
        EntityRenderer<T> renderer = (EntityRenderer<T>) entityRenderers.get(entity.m_6095_());
        if (renderer != null) renderer.m_7392_(entity, entity.m_146908_(), partialTick, new PoseStack(), renderBuffers.m_110104_(), 15728880);
    }

    /** A key going down or up, as the keyboard delivers it: an open screen takes it, else the key mappings bound to it. */
    public void key(int key, boolean down) {
        if (down) InputConstants.HELD.add(key); else InputConstants.HELD.remove(key);
        if (f_91080_ != null && down) { keyPress(key, 0, 0); return; }
        if (f_91080_ != null) f_91080_.m_7920_(key, 0, 0);
        KeyMapping.set(InputConstants.Type.KEYSYM, key, down);
    }

    /** A mouse button going down or up in game: InputEvent.MouseButton.Pre, then the key mappings bound to it unless cancelled. */
    public void mouseButton(int button, boolean down) {
        if (!post(new InputEvent.MouseButton.Pre(button, down ? 1 : 0))) KeyMapping.set(InputConstants.Type.MOUSE, button, down);
    }

    /** A typed character, to the open screen. */
    public boolean charTyped(char c) { return f_91080_ != null && f_91080_.charTyped(c, 0); }

    /** A key press as the keyboard delivers it: to the open screen, after ScreenEvent.KeyPressed.Pre. */
    public boolean keyPress(int key, int scan, int modifiers) {
        return f_91080_ != null && !post(new ScreenEvent.KeyPressed.Pre(f_91080_, key, scan, modifiers)) && f_91080_.m_7933_(key, scan, modifiers);
    }

    /** A mouse click as the mouse delivers it: to the open screen, after ScreenEvent.MouseButtonPressed.Pre. */
    public boolean mouseClick(double x, double y, int button) {
        return f_91080_ != null && !post(new ScreenEvent.MouseButtonPressed.Pre(f_91080_, x, y, button)) && f_91080_.m_6375_(x, y, button);
    }
}
