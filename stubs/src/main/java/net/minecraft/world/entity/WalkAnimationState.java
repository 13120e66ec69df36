package net.minecraft.world.entity;

/** Stand-in for the host class net.minecraft.world.entity.WalkAnimationState. */
public class WalkAnimationState {
    public float f_267358_, f_267371_, f_267406_;

    public float speed() { return f_267371_; }

    /** Eases the speed toward the target and advances the position by it. */
    public void update(float target, float factor) {
        f_267406_ = f_267371_;
        f_267371_ += (target - f_267371_) * factor;
        f_267358_ += f_267371_;
    }
}
