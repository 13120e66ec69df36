package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.CrossbowItem. */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
