package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** Stand-in for the host class net.minecraft.world.damagesource.DamageType, with the tags it is in. */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}
