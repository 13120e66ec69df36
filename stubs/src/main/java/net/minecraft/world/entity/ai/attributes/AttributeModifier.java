package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/** Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeModifier. */
public record AttributeModifier(UUID id, String name, double amount, Operation operation) {
    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }
}
