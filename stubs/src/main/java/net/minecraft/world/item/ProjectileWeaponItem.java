package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.ProjectileWeaponItem. */
public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
