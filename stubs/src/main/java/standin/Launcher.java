/*
 * Runs the mod without the real game. It scans the mod package for classes, constructs the @Mod
 * class, posts the registration, creative-tab and setup events (and the client events when a
 * client runs) on the mod bus, then creates one level and one logged-in player. A daemon thread
 * queues standard input. The main loop takes at most one queued line per 50 ms tick and runs it as
 * a command, then ticks and renders. The lone NUL line queued at end of input stops the loop.
 */
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import standin.mixin.WeavingClassLoader;

/**
 * The stand-in host's launcher (the README's start command): loads the mod as Forge does, starts a server with one level,
 * logs one player in, then ticks at 20 per second (a client frame after each tick) and runs each line of standard input as
 * a command of that player.
 * Arguments: "server" runs no client side (also -Dstandin.server=true); otherwise the client side runs, as in single player.
 */
public class Launcher {
    public static final String MOD_PACKAGE = "com.soldemex.ironmanmark85";
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(ResourceKey.m_135788_(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static List<Class<?>> classes = List.of();
    public static final List<Class<?>> subscribers = new ArrayList<>();
    public static final List<Method> gameTests = new ArrayList<>();
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
    public static final List<String> clientRegistrations = new ArrayList<>();
    public static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public static Object mod;
    public static MinecraftServer server;
    public static ServerLevel level;
    public static ServerPlayer player;
    public static boolean client;

    public static void main(String[] args) throws Exception {
        if (!(Launcher.class.getClassLoader() instanceof WeavingClassLoader)) {
            // Loaded plainly (exec:java): start again through the weaving loader, its Mixin side chosen first.
            if (Arrays.asList(args).contains("server")) System.setProperty("standin.server", "true");
            ClassLoader woven = new WeavingClassLoader(Launcher.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(woven);
            woven.loadClass(Launcher.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        boot(!Arrays.asList(args).contains("server") && !Boolean.getBoolean("standin.server"));
        report();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("\0");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // Unlike the real game, where the server ticks on its own thread and the client renders on
        // its own, the server tick, client tick and one frame all run here in turn on this thread.
        // Because next advances 50 ms each pass, a 120 ms first tick leaves two negative waits, so
        // the missed ticks run back to back until the loop catches up.
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            String line = lines.poll();
            if ("\0".equals(line)) break;
            if (line != null && !line.isBlank() && !line.strip().startsWith("#")) {
                System.out.println("> " + line.strip());
                for (String answer : runCommand(line)) System.out.println("  " + answer);
            }
            tick();
            if (client) Minecraft.m_91087_().render(0.0F);
            long wait = next + 50_000_000L - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        stop();
    }

    public static IEventBus modBus() { return FMLJavaModLoadingContext.get().getModEventBus(); }

    /** Boots once per JVM: loads the mod, then starts the server and logs the player in. client=true also runs the client side. */
    public static synchronized void boot(boolean withClient) throws Exception {
        if (mod != null) return;
        // The mod queries GLFW directly; without checks those calls reach GLFW, which answers "released" with no window.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
        client = withClient;
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        loadMod();
        server = new MinecraftServer();
        level = new ServerLevel(server, OVERWORLD);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        player = new ServerPlayer(server, level, profile);
        SimpleChannel.clientPlayer = player;
        if (client) {
            Minecraft mc = Minecraft.m_91087_();
            mc.setLevel(new ClientLevel(OVERWORLD));
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile);
            mc.f_91073_.m_7967_(mc.f_91074_);
            mc.connection = new ClientPacketListener();
            mc.connection.players.put(profile.getId(), new PlayerInfo(profile));
        }
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private static void loadMod() throws Exception {
        Class<?> modClass = null;
        classes = modClasses();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) modClass = c;
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (s != null && Arrays.asList(s.value()).contains(FMLEnvironment.dist)) subscribers.add(c);
            if (c.isAnnotationPresent(GameTestHolder.class))
                for (Method m : c.getDeclaredMethods()) if (m.isAnnotationPresent(GameTest.class)) gameTests.add(m);
        }
        if (modClass == null) throw new IllegalStateException("No @Mod class under " + MOD_PACKAGE);
        mod = construct(modClass);
        for (Class<?> c : subscribers) c.getAnnotation(Mod.EventBusSubscriber.class).bus().bus().register(c);
        List<ResourceKey<?>> keys = new ArrayList<>(List.of(Registries.f_256747_, Registries.ITEM));
        for (ResourceKey<?> k : List.copyOf(Registry.ALL.keySet())) if (!keys.contains(k)) keys.add(k);
        for (ResourceKey<?> k : keys) modBus().post(new RegisterEvent(cast(k)));
        modBus().post(new EntityAttributeCreationEvent(AttributeSupplier.BY_TYPE));
        for (ResourceKey<CreativeModeTab> key : tabKeys()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
            modBus().post(event);
            CreativeModeTab tab = Registry.of(Registries.f_279569_).getValue(key.m_135782_());
            List<ItemStack> items = new ArrayList<>(tab == null ? List.of() : tab.getDisplayItems());
            items.addAll(event.entries);
            tabContents.put(key, items);
        }
        modBus().post(new FMLCommonSetupEvent());
        if (client) {
            RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
            RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(mod.getClass().getAnnotation(Mod.class).value(),
                    ((ForgeGui) Minecraft.m_91087_().f_91065_).overlays);
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            RegisterShadersEvent shaders = new RegisterShadersEvent(Minecraft.m_91087_().m_91098_());
            modBus().post(keyMappings);
            modBus().post(overlays);
            modBus().post(renderers);
            modBus().post(new EntityRenderersEvent.AddLayers(renderers));
            modBus().post(shaders);
            clientRegistrations.add("key mappings (" + keyMappings.mappings.size() + "): " + String.join(", ", keyMappings.mappings.stream().map(k -> k.name).toList()));
            List<String> overlayIds = overlays.overlays.stream().map(o -> o.id().toString()).filter(id -> !id.startsWith("minecraft:")).toList();
            clientRegistrations.add("gui overlays (" + overlayIds.size() + "): " + String.join(", ", overlayIds));
            clientRegistrations.add("entity renderers (" + renderers.providers.size() + ")");
            clientRegistrations.add("shaders (" + shaders.shaders.size() + "): " + String.join(", ", shaders.shaders.keySet().stream().map(Object::toString).toList()));
        }
    }

    /** The vanilla tabs named in CreativeModeTabs, then the tabs in the registry. */
    private static List<ResourceKey<CreativeModeTab>> tabKeys() throws IllegalAccessException {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        for (Field f : CreativeModeTabs.class.getFields())
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceKey.class) keys.add(cast(f.get(null)));
        for (ResourceLocation id : Registry.of(Registries.f_279569_).byId.keySet()) keys.add(ResourceKey.m_135785_(Registries.f_279569_, id));
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }

    private static Object construct(Class<?> c) throws Exception {
        for (Constructor<?> k : c.getConstructors())
            if (k.getParameterCount() == 1 && k.getParameterTypes()[0] == IEventBus.class) return k.newInstance(modBus());
        return c.getConstructor().newInstance();
    }

    /** Every class of the mod's package on the class path, from a directory or a jar. */
    public static List<Class<?>> modClasses() throws IOException, URISyntaxException {
        String dir = MOD_PACKAGE.replace('.', '/');
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources(dir))) {
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(dir + "/") && n.endsWith(".class")).forEach(names::add);
                }
            } else {
                Path root = Path.of(url.toURI());
                Path base = root;
                for (String ignored : dir.split("/")) base = base.getParent();
                Path top = base;
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(top.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names.stream().distinct().sorted().toList()) {
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Launcher.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                System.out.println("[standin] cannot load " + n + ": " + e);
            }
        }
        return classes;
    }

    /** One game tick: the server's, then the client's. */
    public static void tick() {
        server.tick();
        if (client) Minecraft.m_91087_().tick();
    }

    /** Runs one command line as the player and returns what it answered: the chat sent to the player, or the error. */
    public static List<String> runCommand(String line) {
        Deque<Packet<?>> sent = player.f_8906_.sent;
        Packet<?> mark = sent.peekLast();
        List<String> answers = new ArrayList<>();
        try {
            // The command goes straight to the dispatcher that boot filled through
            // RegisterCommandsEvent, on this thread, with a source built from the player. It does
            // not arrive as a chat packet handled by the server.
            int result = dispatcher.execute(line.strip(), new CommandSourceStack(player));
            List<Packet<?>> all = new ArrayList<>(sent);
            // Only packets queued after the last one seen before the command are read. If that
            // packet has already left the deque, every packet still in it is read.
            for (Packet<?> p : all.subList(mark == null || !all.contains(mark) ? 0 : all.lastIndexOf(mark) + 1, all.size()))
                if (p instanceof ClientboundSystemChatPacket chat) answers.add(chat.content().getString());
            if (answers.isEmpty()) answers.add("(result " + result + ")");
        } catch (Exception e) {
            answers.add("error: " + e.getMessage());
        }
        return answers;
    }

    public static void stop() {
        server.m_6846_().remove(player);
        server.stop();
    }

    /** Prints what the mod registered. */
    public static void report() {
        System.out.println("[standin] mod " + mod.getClass().getName() + " loaded, side " + FMLEnvironment.dist);
        Registry.ALL.forEach((k, r) -> {
            List<String> ids = r.byId.keySet().stream().filter(id -> !id.m_135827_().equals("minecraft")).map(Object::toString).toList();
            if (!ids.isEmpty()) System.out.println("[standin] " + k.m_135782_() + " (" + ids.size() + "): " + String.join(", ", ids));
        });
        System.out.println("[standin] entity attributes (" + AttributeSupplier.BY_TYPE.size() + " types)");
        tabContents.forEach((k, items) -> {
            if (!items.isEmpty()) System.out.println("[standin] creative tab " + k.m_135782_() + " (" + items.size() + " stacks)");
        });
        clientRegistrations.forEach(s -> System.out.println("[standin] " + s));
        // Mixin marks each mixin class's own class info once it has been applied.
        List<String> mixins = classes.stream().flatMap(c -> Mixins.getMixinsForClass(c.getName().replace('.', '/')).stream()).map(IMixinInfo::getName).toList();
        System.out.println("[standin] mixins applied (" + mixins.size() + "): " + String.join(", ", mixins));
        System.out.println("[standin] event subscribers (" + subscribers.size() + "): " + String.join(", ", subscribers.stream().map(Class::getSimpleName).toList()));
        System.out.println("[standin] game tests (" + gameTests.size() + "): " + String.join(", ", gameTests.stream().map(m -> m.getDeclaringClass().getSimpleName() + "." + m.getName()
                + " (batch " + m.getAnnotation(GameTest.class).m_177043_() + ")").toList()));
        System.out.println("[standin] server started: 1 level, player " + player.m_36316_().getName() + " logged in; type commands");
    }
}
