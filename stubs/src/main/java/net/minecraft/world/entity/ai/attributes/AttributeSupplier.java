package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeSupplier. */
public class AttributeSupplier {
    /** Attributes each entity type is created with, as filled by EntityAttributeCreationEvent. */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> BY_TYPE = new HashMap<>();
    private static final AttributeSupplier DEFAULTS = new AttributeSupplier(Map.of());
    private final Map<Attribute, Double> base;

    private AttributeSupplier(Map<Attribute, Double> base) { this.base = base; }

    public static AttributeSupplier of(EntityType<?> type) { return BY_TYPE.getOrDefault(type, DEFAULTS); }

    /**
     * An attribute that this supplier lacks gives its default value here, while the game throws.
     */
    public double base(Attribute attribute) { return base.getOrDefault(attribute, attribute.defaultValue); }

    public static class Builder {
        private final Map<Attribute, Double> base = new HashMap<>();

        public Builder m_22268_(Attribute attribute, double value) {
            base.put(attribute, value);
            return this;
        }

        public AttributeSupplier m_22265_() { return new AttributeSupplier(Map.copyOf(base)); }
    }
}
