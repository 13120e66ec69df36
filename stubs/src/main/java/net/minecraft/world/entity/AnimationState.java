package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.AnimationState. */
public class AnimationState {
    public long f_216970_ = Long.MIN_VALUE, f_216971_;
}
