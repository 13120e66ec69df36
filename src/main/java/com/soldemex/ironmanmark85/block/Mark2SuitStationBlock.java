/*
 * Defines a station block with a single boolean state, LOADED, which starts false. When LOADED is
 * false and the player's hand holds the MARK_2_SUIT_BLOCK item, the block loads: if level.f_46443_
 * is false, it takes one item (unless the player's m_150110_().f_35937_ flag is set), sets LOADED
 * to true with flag 3, plays a sound and shows a translated message. Every other interaction
 * passes the player and position to Mark85ServerEvents.startMark2StationSequence, again only when
 * f_46443_ is false.
 */
package com.soldemex.ironmanmark85.block;

import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public final class Mark2SuitStationBlock extends Block {
    public static final BooleanProperty LOADED = BooleanProperty.m_61465_("loaded");

    public Mark2SuitStationBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(5.0F, 12.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60955_());
        // Placed stations start unloaded, so the first interaction while holding the suit item
        // loads them.
        m_49959_(f_49792_.m_61090_().m_61124_(LOADED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LOADED must be added to the state definition, or reading and setting it on a BlockState
        // throws.
        builder.m_61104_(LOADED);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);
        // Once LOADED is true this branch is skipped, so a loaded station never takes a second
        // item and always starts the sequence instead.
        if (!state.m_61143_(LOADED) && stack.m_150930_(ModItems.MARK_2_SUIT_BLOCK.get())) {
            if (!level.f_46443_) {
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                level.m_7731_(pos, state.m_61124_(LOADED, true), 3);
                level.m_5594_(null, pos, SoundEvents.f_12009_, SoundSource.BLOCKS, 0.72F, 1.35F);
                player.m_5661_(Component.m_237115_("message.ironmanmark85.mark2_station_loaded"), true);
            }
            // Both branches return m_19078_ of the same flag, and state changes happen only where
            // that flag is false.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (!level.f_46443_) {
            Mark85ServerEvents.startMark2StationSequence(player, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
