package net.minecraftforge.api.distmarker;

/** Stand-in for the host class net.minecraftforge.api.distmarker.Dist. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
