package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

/** Stand-in for the host class net.minecraft.Util. */
public class Util {
    public static ExecutorService m_183991_() { return ForkJoinPool.commonPool(); }
}
