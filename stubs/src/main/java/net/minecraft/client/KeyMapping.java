package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.client.settings.IKeyConflictContext;

/** Stand-in for the host class net.minecraft.client.KeyMapping: a key with its held state and queued clicks. */
public class KeyMapping {
    /** Every mapping made, as the keyboard and mouse look them up. */
    public static final List<KeyMapping> ALL = new ArrayList<>();
    public final String name, category;
    public final IKeyConflictContext context;
    public final InputConstants.Type type;
    public final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name; this.context = context; this.type = type; this.key = key; this.category = category;
        ALL.add(this);
    }

    /** A key or button going down or up: every mapping bound to it is held or released, and a press queues one click. */
    public static void set(InputConstants.Type type, int key, boolean down) {
        for (KeyMapping m : ALL) if (m.type == type && m.key == key) { m.down = down; if (down) m.clicks++; }
    }

    public boolean m_90857_() { return down; }
    public void m_7249_(boolean down) { this.down = down; }

    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /**
     * Mouse mappings compare the scancode here, but in the game they never match a key.
     */
    public boolean m_90832_(int keysym, int scancode) { return type == InputConstants.Type.KEYSYM ? keysym == key : scancode == key; }
}
