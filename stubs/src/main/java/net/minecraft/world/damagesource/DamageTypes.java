package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * Stand-in for the host class net.minecraft.world.damagesource.DamageTypes: the damage-type keys, each registered with its type.
 * The tags the mod reads, as its callers use them: f_268415_ explosions (SuitWeathering's blast wear), f_268490_ damage that
 * passes armour (UltronEntity's vibranium), f_268745_ fire and f_273918_ damage that ignores the hurt cooldown (no type here is either).
 */
public class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic"), PLAYER_ATTACK = register("player_attack", "player"),
            MOB_ATTACK = register("mob_attack", "mob"), MAGIC = register("magic", "magic", DamageTypeTags.f_268490_),
            LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt"), ARROW = register("arrow", "arrow"), f_268433_ = register("explosion", "explosion", DamageTypeTags.f_268415_);

    @SafeVarargs
    private static ResourceKey<DamageType> register(String id, String msgId, TagKey<DamageType>... tags) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", id);
        Registry.of(Registries.f_268580_).register(location, new DamageType(msgId, Set.of(tags)));
        return ResourceKey.m_135785_(Registries.f_268580_, location);
    }
}
