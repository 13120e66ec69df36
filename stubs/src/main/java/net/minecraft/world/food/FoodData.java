package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for the host class net.minecraft.world.food.FoodData. Hunger is not simulated; the values only travel through NBT. */
public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5;

    public int m_38702_() { return foodLevel; }

    public float m_38722_() { return saturation; }

    public void m_38715_(CompoundTag tag) {
        if (!tag.m_128441_("foodLevel")) return;
        foodLevel = tag.m_128451_("foodLevel");
        saturation = tag.m_128457_("foodSaturationLevel");
    }

    public void save(CompoundTag tag) {
        // Minecraft also saves exhaustion and the tick timer.
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturation);
    }
}
