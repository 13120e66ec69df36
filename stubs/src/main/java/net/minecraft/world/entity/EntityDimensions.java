package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.EntityDimensions. */
public record EntityDimensions(float width, float height) {
    /**
     * Minecraft's version also keeps a fixed flag; this one does not.
     */
    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height); }
}
