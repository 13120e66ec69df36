package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host class net.minecraft.world.effect.MobEffect. */
public class MobEffect {
    static final List<MobEffect> BY_ID = new ArrayList<>();
    final int id = BY_ID.size();

    public MobEffect() { BY_ID.add(this); }
}
