package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.world.damagesource.DamageTypes: the damage-type keys, each registered with its type. */
public class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic"), PLAYER_ATTACK = register("player_attack", "player"),
            MOB_ATTACK = register("mob_attack", "mob"), MAGIC = register("magic", "magic"),
            LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt"), f_268433_ = register("explosion", "explosion");

    private static ResourceKey<DamageType> register(String id, String msgId) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", id);
        Registry.of(Registries.f_268580_).register(location, new DamageType(msgId));
        return ResourceKey.m_135785_(Registries.f_268580_, location);
    }
}
