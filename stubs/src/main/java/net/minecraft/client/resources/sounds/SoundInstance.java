package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

/** Stand-in for the host class net.minecraft.client.resources.sounds.SoundInstance. */
public interface SoundInstance {
    Sound m_5891_();
    SoundSource m_8070_();
    boolean m_7775_();
    boolean m_7796_();
    float m_7769_();
    float m_7783_();
    double m_7772_();
    double m_7780_();
    double m_7778_();
    Attenuation m_7438_();

    enum Attenuation { NONE, LINEAR }
}
