package net.minecraft.world.phys.shapes;

/** Stand-in for the host class net.minecraft.world.phys.shapes.CollisionContext. */
public interface CollisionContext {
    static CollisionContext m_82749_() { return new EntityCollisionContext(null); }
}
