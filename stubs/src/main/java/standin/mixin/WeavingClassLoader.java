package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * The stand-in host's part of Forge's transforming class loader: defines the mod's and the host's classes itself, from
 * its parent's class files, each passed through the served Mixin's transformer with the mixin configs that mods.toml's
 * [[mixins]] names. Also usable as -Djava.system.class.loader (the tests). The side is chosen first: -Dstandin.server.
 */
public class WeavingClassLoader extends ClassLoader {
    private static final List<String> WOVEN = List.of("com.soldemex.", "net.minecraft.", "net.minecraftforge.", "com.mojang.", "standin.");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** The mixin configs that mods.toml names, as Mixin read them (its own queue empties once it selects them). */
    public static final List<IMixinConfig> configs = new ArrayList<>();
    private IMixinTransformer transformer;

    static { registerAsParallelCapable(); }

    public WeavingClassLoader(ClassLoader parent) { super(parent); }

    /** Starts Mixin on the first class to weave (not in the constructor: as the system class loader it is made during VM start). */
    private synchronized IMixinTransformer transformer() {
        if (transformer != null) return transformer;
        StandInMixinService.loader = this;
        MixinBootstrap.init();
        Matcher m = MIXIN_CONFIG.matcher(text("META-INF/mods.toml"));
        while (m.find()) Mixins.addConfiguration(m.group(1));
        Mixins.getConfigs().forEach(c -> configs.add(c.getConfig()));
        return transformer = ((StandInMixinService) MixinService.getService()).factory.createTransformer();
    }

    /** Whether this loader defines the class: the mod's and the host's, but not itself, nor the mixin classes (never loaded as such). */
    private boolean woven(String name) {
        if (name.startsWith("standin.mixin.") || WOVEN.stream().noneMatch(name::startsWith)) return false;
        transformer();
        // Classes under a config's mixin package go to the parent and load plainly; through
        // Mixin's transformer, as under Forge, loading one directly fails.
        return configs.stream().noneMatch(c -> name.startsWith(c.getMixinPackage()));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!woven(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = StandInMixinService.classBytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private String text(String resource) {
        try (InputStream in = getParent().getResourceAsStream(resource)) {
            return in == null ? "" : new String(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
