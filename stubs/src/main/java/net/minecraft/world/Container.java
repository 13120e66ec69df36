package net.minecraft.world;

/** Stand-in for the host class net.minecraft.world.Container. */
public interface Container {
    void m_6211_();

    boolean m_7983_();
}
