package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** Stand-in for the host class net.minecraftforge.event.ForgeEventFactory. */
public class ForgeEventFactory {
    /** No mob-griefing listener exists here, so the level's mobGriefing rule decides. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) { return level.m_46469_().m_46207_(GameRules.f_46132_); }

    /** No block-destroy listener exists here, so the entity may always destroy the block. */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) { return true; }

    /** True if a listener cancelled the explosion. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        ExplosionEvent.Start event = new ExplosionEvent.Start(level, explosion);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }
}
