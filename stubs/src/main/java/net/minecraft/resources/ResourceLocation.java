package net.minecraft.resources;

import java.util.regex.Pattern;

/** Stand-in for the host class net.minecraft.resources.ResourceLocation. */
public final class ResourceLocation {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+"), PATH = Pattern.compile("[a-z0-9_./-]+");
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches())
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation m_135820_(String id) {
        int i = id.indexOf(':');
        try {
            // A leading colon gives null here; Minecraft reads it as the minecraft namespace.
            return fromNamespaceAndPath(i < 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String m_135827_() { return namespace; }

    public String m_135815_() { return path; }

    public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }

    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    public String toString() { return namespace + ":" + path; }
}
