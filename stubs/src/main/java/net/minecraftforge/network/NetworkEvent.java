package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the host class net.minecraftforge.network.NetworkEvent. */
public class NetworkEvent {
    /** Stand-in for the host class net.minecraftforge.network.NetworkEvent.Context. */
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) { this.sender = sender; }

        public ServerPlayer getSender() { return sender; }

        /** Host and peer share one thread here, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Ignored here, while Forge keeps the flag.
         */
        public void setPacketHandled(boolean handled) {
        }
    }
}
