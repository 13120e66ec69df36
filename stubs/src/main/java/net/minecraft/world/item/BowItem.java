package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.BowItem. */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
