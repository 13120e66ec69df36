package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;

/** Stand-in for the host class net.minecraft.world.entity.ai.control.LookControl. Look steering is AI and is not run. */
public class LookControl {
    public void m_24960_(Entity target, float yawSpeed, float pitchSpeed) {}
}
