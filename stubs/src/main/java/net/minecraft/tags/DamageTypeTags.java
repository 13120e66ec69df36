package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

/** Stand-in for the host class net.minecraft.tags.DamageTypeTags. */
public class DamageTypeTags {
    /**
     * Paths here are field names, not game ids.
     */
    public static final TagKey<DamageType> f_268415_ = TagKey.of("f_268415_");
    public static final TagKey<DamageType> f_268490_ = TagKey.of("f_268490_");
    public static final TagKey<DamageType> f_268745_ = TagKey.of("f_268745_");
    public static final TagKey<DamageType> f_273918_ = TagKey.of("f_273918_");
}
