package net.minecraft.client;

/** Stand-in for the host class net.minecraft.client.CameraType. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean m_90612_() { return this == FIRST_PERSON; }
}
