package net.minecraft.client;

/** Stand-in for the host class net.minecraft.client.OptionInstance. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T m_231551_() { return value; }
    public void m_231514_(T value) { this.value = value; }
}
