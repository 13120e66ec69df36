package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.sounds.SoundEvents. */
public class SoundEvents {
    /**
     * Each location's path here is the field's own name, not the id the game gives that sound.
     */
    public static final SoundEvent f_11668_ = of("f_11668_");
    public static final SoundEvent f_11677_ = of("f_11677_");
    public static final SoundEvent f_11679_ = of("f_11679_");
    public static final SoundEvent f_11705_ = of("f_11705_");
    public static final SoundEvent f_11736_ = of("f_11736_");
    public static final SoundEvent f_11738_ = of("f_11738_");
    public static final SoundEvent f_11739_ = of("f_11739_");
    public static final SoundEvent f_11772_ = of("f_11772_");
    public static final SoundEvent f_11841_ = of("f_11841_");
    public static final SoundEvent f_11874_ = of("f_11874_");
    public static final SoundEvent f_11913_ = of("f_11913_");
    public static final SoundEvent f_11928_ = of("f_11928_");
    public static final SoundEvent f_11932_ = of("f_11932_");
    public static final SoundEvent f_11983_ = of("f_11983_");
    public static final SoundEvent f_12009_ = of("f_12009_");
    public static final SoundEvent f_12055_ = of("f_12055_");
    public static final SoundEvent f_12056_ = of("f_12056_");
    public static final SoundEvent f_12089_ = of("f_12089_");
    public static final SoundEvent f_12090_ = of("f_12090_");
    public static final SoundEvent f_12312_ = of("f_12312_");
    public static final SoundEvent f_12376_ = of("f_12376_");
    public static final SoundEvent f_12516_ = of("f_12516_");
    public static final SoundEvent f_12517_ = of("f_12517_");
    public static final SoundEvent f_12521_ = of("f_12521_");
    public static final SoundEvent f_144242_ = of("f_144242_");
    public static final SoundEvent f_144243_ = of("f_144243_");

    private static SoundEvent of(String name) { return new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", name)); }
}
