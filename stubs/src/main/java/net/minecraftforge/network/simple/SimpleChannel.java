package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for the host class net.minecraftforge.network.simple.SimpleChannel. */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    /** The server-side player of the local client: the sender of sendToServer and the one target that has a client. */
    public static ServerPlayer clientPlayer;
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(id, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byId.containsKey(id) || byType.containsKey(type)) throw new IllegalArgumentException("Duplicate message " + id + " " + type.getName() + " on " + name);
        Message<M> m = new Message<>(id, type, encoder, decoder, handler, direction);
        byId.put(id, m);
        byType.put(type, m);
    }

    /**
     * Unlike Forge, the server-side handler runs at once on the calling thread, with clientPlayer
     * as the sender.
     */
    public <M> void sendToServer(M message) { deliver(message, NetworkDirection.PLAY_TO_SERVER, clientPlayer); }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer p : target.players().get()) {
            // Only the local client's player has a receiver here. For any other target the message
            // is just encoded, which still fails on an unregistered type, and the bytes are
            // dropped rather than sent.
            if (p == clientPlayer) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
            else encode(message);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.id);
        m.encoder.accept(message, buf);
        return buf;
    }

    /** Encodes on the sending side, then decodes and handles on the receiving side. */
    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = encode(message);
        Message<Object> m = (Message<Object>) byId.get(buf.m_130242_());
        if (m.direction.isPresent() && m.direction.get() != direction) {
            LOGGER.error("Received {} on the wrong side ({}), dropped", m.type.getSimpleName(), direction);
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        m.handler.accept(m.decoder.apply(buf), () -> context);
    }
}
