package net.minecraft.world.effect;

/** Stand-in for the host class net.minecraft.world.effect.MobEffects. */
public class MobEffects {
    /**
     * Ids follow construction order here, not Minecraft's registry numbers.
     */
    public static final MobEffect f_19596_ = new MobEffect();
    public static final MobEffect f_19597_ = new MobEffect();
    public static final MobEffect f_19599_ = new MobEffect();
    public static final MobEffect f_19604_ = new MobEffect();
    public static final MobEffect f_19605_ = new MobEffect();
    public static final MobEffect f_19607_ = new MobEffect();
    public static final MobEffect f_19609_ = new MobEffect();
    public static final MobEffect f_19613_ = new MobEffect();
    public static final MobEffect f_19619_ = new MobEffect();
}
