package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host class net.minecraft.world.level.GameRules. */
public class GameRules {
    public static final Key f_46132_ = new Key("mobGriefing", true);
    public final Map<Key, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key key) {
        return values.getOrDefault(key, key.defaultValue());
    }

    /** Stand-in for the host class net.minecraft.world.level.GameRules.Key. */
    public record Key(String id, boolean defaultValue) {}
}
