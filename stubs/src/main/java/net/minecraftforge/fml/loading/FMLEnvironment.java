package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for the host class net.minecraftforge.fml.loading.FMLEnvironment. */
public class FMLEnvironment {
    /** Set by the launcher: CLIENT when the client side runs. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production;
}
