package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Stand-in for the host class net.minecraftforge.network.PacketDistributor. */
public class PacketDistributor<T> {
    /**
     * Forge also defines SERVER, DIMENSION, TRACKING_CHUNK and other targets, which are absent
     * here.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> players());
    /**
     * Forge's TargetPoint can also name one player to leave out. This one cannot, so every player
     * in range is included.
     */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(t -> players().stream()
            .filter(p -> p.m_9236_().m_46472_().equals(t.dim) && p.m_20182_().m_82557_(new Vec3(t.x, t.y, t.z)) < t.r * t.r).toList());
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true));

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) { this.targets = targets; }

    private static List<ServerPlayer> players() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_(); }

    /** Every player in the entity's level counts as tracking it. */
    private static List<ServerPlayer> tracking(Entity e, boolean self) {
        List<ServerPlayer> list = new ArrayList<>(players().stream().filter(p -> p != e && p.m_9236_() == e.m_9236_()).toList());
        if (self && e instanceof ServerPlayer p) list.add(p);
        return list;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> targets.apply(input.get())); }

    public PacketTarget noArg() { return new PacketTarget(() -> targets.apply(null)); }

    /** Stand-in for the host class net.minecraftforge.network.PacketDistributor.PacketTarget. */
    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }

    /** Stand-in for the host class net.minecraftforge.network.PacketDistributor.TargetPoint. */
    public record TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dim) {
    }
}
