package net.minecraft.world.item;

/** Stand-in for the host class net.minecraft.world.item.TooltipFlag. */
public interface TooltipFlag {
}
