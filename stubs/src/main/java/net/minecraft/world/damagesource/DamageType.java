package net.minecraft.world.damagesource;

/** Stand-in for the host class net.minecraft.world.damagesource.DamageType. */
public record DamageType(String msgId) {
}
