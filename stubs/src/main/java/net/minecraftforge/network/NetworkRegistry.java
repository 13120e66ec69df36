package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Stand-in for the host class net.minecraftforge.network.NetworkRegistry. */
public class NetworkRegistry {
    /** Client and server run the same build, so both sides must accept this side's own version. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        // Forge makes no such check when it creates the channel.
        if (!clientAccepts.test(version.get()) || !serverAccepts.test(version.get()))
            throw new IllegalStateException("Channel " + name + " rejects its own version " + version.get());
        return new SimpleChannel(name);
    }
}
