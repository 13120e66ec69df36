package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Stand-in for the host class net.minecraft.client.Camera. */
public class Camera {
    public Entity entity;
    public Vec3 position = Vec3.f_82478_;
    public final Quaternionf rotation = new Quaternionf();

    public Entity m_90592_() { return entity; }
    public Vec3 m_90583_() { return position; }
    public Quaternionf m_253121_() { return rotation; }
}
