package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** Stand-in for the host class net.minecraft.world.BossEvent. */
public abstract class BossEvent {
    public Component name;
    public float progress = 1;
    public final BossBarColor color;
    public final BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void m_6456_(Component name) { this.name = name; }

    public void m_142711_(float progress) { this.progress = progress; }

    /**
     * Only one colour and overlay here; Minecraft has several.
     */
    public enum BossBarColor { PURPLE }

    public enum BossBarOverlay { NOTCHED_10 }
}
