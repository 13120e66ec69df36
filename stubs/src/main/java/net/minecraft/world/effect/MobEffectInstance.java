package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for the host class net.minecraft.world.effect.MobEffectInstance. */
public class MobEffectInstance {
    public final MobEffect effect;
    public final int amplifier;
    public final boolean ambient, visible, showIcon;
    public int duration;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    /**
     * Absent ShowParticles or ShowIcon read false here; Minecraft defaults particles to true and
     * the icon to the particles flag.
     */
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        int id = tag.m_128451_("Id");
        return id < 0 || id >= MobEffect.BY_ID.size() ? null : new MobEffectInstance(MobEffect.BY_ID.get(id), tag.m_128451_("Duration"),
                tag.m_128451_("Amplifier"), tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Id", effect.id);
        tag.m_128405_("Duration", duration);
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    /** True when this instance outranks the given one (higher amplifier, or same and longer). */
    public boolean outranks(MobEffectInstance other) {
        return other == null || amplifier > other.amplifier || amplifier == other.amplifier && duration > other.duration;
    }
}
