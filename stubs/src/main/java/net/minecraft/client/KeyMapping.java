package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;

/** Stand-in for the host class net.minecraft.client.KeyMapping: a key with its held state and queued clicks. */
public class KeyMapping {
    public final String name, category;
    public final IKeyConflictContext context;
    public final InputConstants.Type type;
    public final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name; this.context = context; this.type = type; this.key = key; this.category = category;
    }

    public boolean m_90857_() { return down; }
    public void m_7249_(boolean down) { this.down = down; }
    /** Queues one press, as the keyboard does when the key goes down. */
    public void click() { clicks++; }

    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean m_90832_(int keysym, int scancode) { return type == InputConstants.Type.KEYSYM ? keysym == key : scancode == key; }
}
