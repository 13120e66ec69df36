package net.minecraft.network.chat;

/** Stand-in for the host class net.minecraft.network.chat.Component. */
public interface Component {
    String getString();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(key); }

    /**
     * Drops the arguments, which the library keeps in the translatable contents.
     */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(key); }

    static MutableComponent m_237119_() { return new MutableComponent(""); }
}
