package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Stand-in for the host class net.minecraft.world.phys.shapes.EntityCollisionContext. */
public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity m_193113_() { return entity; }
}
