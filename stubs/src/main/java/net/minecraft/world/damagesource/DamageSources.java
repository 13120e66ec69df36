package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the host class net.minecraft.world.damagesource.DamageSources. */
public class DamageSources {
    private static DamageSource source(ResourceKey<DamageType> key, Entity attacker) {
        return new DamageSource(Registry.of(Registries.f_268580_).m_246971_(key), attacker, attacker);
    }

    /**
     * Each call builds a new source, where Minecraft's DamageSources builds its generic, magic and
     * lightning sources once and returns the same one.
     */
    public DamageSource m_269264_() { return source(DamageTypes.GENERIC, null); }

    public DamageSource m_269425_() { return source(DamageTypes.MAGIC, null); }

    public DamageSource m_269548_() { return source(DamageTypes.LIGHTNING_BOLT, null); }

    public DamageSource m_269075_(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
}
