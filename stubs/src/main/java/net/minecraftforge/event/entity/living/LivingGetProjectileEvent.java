package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the host class net.minecraftforge.event.entity.living.LivingGetProjectileEvent. */
public class LivingGetProjectileEvent extends LivingEvent {
    private final ItemStack weapon;
    private ItemStack projectile;

    public LivingGetProjectileEvent(LivingEntity entity, ItemStack weapon, ItemStack projectile) {
        super(entity);
        this.weapon = weapon;
        this.projectile = projectile;
    }

    public ItemStack getProjectileWeaponItemStack() { return weapon; }

    public ItemStack getProjectileItemStack() { return projectile; }

    public void setProjectileItemStack(ItemStack projectile) { this.projectile = projectile; }
}
