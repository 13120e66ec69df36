/*
 * A placeable block that replaces itself on the server with a Mark7 suit entity. The entity
 * carries the suit version chosen at construction and the placer as its owner.
 */
package com.soldemex.ironmanmark85.block;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitBlock extends Block {
    private final int version;

    /**
     * The no-argument form uses version 42.
     */
    public Mark7SuitBlock() { this(42); }
    public Mark7SuitBlock(int version) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(3.5F, 8F)
                .m_60955_());
        this.version = version;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Owner and yaw are read before the block is removed. With no placer, the suit gets a null
        // owner and faces yaw 0.
        UUID owner = placer == null ? null : placer.m_20148_();
        // The block is only a placement vehicle; it is replaced by a standalone suit entity
        serverLevel.m_7471_(pos, false);
        // Centres the suit in the block column, slightly above the floor: placing at (10, 64, -3)
        // spawns it at (10.5, 64.1, -2.5).
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.1D, pos.m_123343_() + 0.5D);
        float yaw = placer == null ? 0.0F : placer.m_146908_();
        Mark7SuitEntity suit = ModEntities.MARK_7_SUIT.get().m_20615_(serverLevel);
        // If the entity type fails to create an instance, the block is still gone and the sound
        // still plays, so the placement yields nothing.
        if (suit != null) {
            suit.setSuitVersion(version);
            suit.becomeStandalone(owner);
            suit.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, 0.0F);
            serverLevel.m_7967_(suit);
        }
        serverLevel.m_5594_(null, pos, SoundEvents.f_11677_, SoundSource.BLOCKS, 0.75F, 1.25F);
    }
}
