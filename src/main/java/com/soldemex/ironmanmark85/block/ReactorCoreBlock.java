/*
 * A block whose block entity holds one reactor item and turns it into stored energy for the home
 * around it. A server-only ticker drives generation. Placement records the placing player as owner
 * and joins an existing home as its POWER device. Use lets a manager insert, withdraw or check the
 * reactor, and removal drops any held reactor so it is not lost with the block.
 */
package com.soldemex.ironmanmark85.block;

import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.home.HomeService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ReactorCoreBlock extends BaseEntityBlock {
    public ReactorCoreBlock() {
        // The state function passed here returns 10 for every block state.
        super(BlockBehaviour.Properties.m_284310_().m_60913_(10F, 1200F).m_60955_().m_60953_(s -> 10));
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ReactorCoreBlockEntity(pos, state);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, which is why the cast to ServerLevel inside the lambda
        // never meets a client level.
        return level.f_46443_ ? null : (world, pos, s, be) -> {
            if (be instanceof ReactorCoreBlockEntity core) core.tick((ServerLevel) world);
        };
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level instanceof ServerLevel server && placer instanceof ServerPlayer player
                && level.m_7702_(pos) instanceof ReactorCoreBlockEntity core) {
            core.setOwner(player.m_20148_());
            // The core only joins a home that already covers this position. Placed anywhere else,
            // it sets the owner but registers nothing.
            if (HomeService.at(server, pos) != null) HomeService.placed(server, pos, player, HomeDevice.POWER);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof ReactorCoreBlockEntity core) {
            // Non-managers are refused before anything else; an ownerless core can be managed by
            // anyone.
            if (!core.canManage(player.m_20148_())) {
                player.m_5661_(Component.m_237115_("home.ironmanmark85.denied"), true);
            } else if (player.m_6144_() && player.m_21120_(hand).m_41619_()) {
                ItemStack reactor = core.take();
                if (!player.m_150109_().m_36054_(reactor)) player.m_36176_(reactor, false);
            } else {
                // Any other use tries to insert the held stack, where a failed insert changes
                // nothing, and reports status either way. Output is credited once per 2-tick step,
                // so output × 10 is the amount per 20 ticks: output 4 shows as 40.
                core.insert(player.m_21120_(hand), player.m_20148_());
                player.m_5661_(Component.m_237110_("home.ironmanmark85.generator_status",
                        core.output() * 10, core.buffer()), true);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only replacement by a different block counts as removal; state changes of this same
        // block keep the reactor in place.
        if (!state.m_60713_(next.m_60734_()) && level.m_7702_(pos) instanceof ReactorCoreBlockEntity core) {
            // take() runs on both sides and clears the stored stack, but only the server spawns
            // the dropped item, and an empty core drops nothing.
            ItemStack reactor = core.take();
            if (!level.f_46443_ && !reactor.m_41619_()) {
                Containers.m_18992_(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, reactor);
            }
        }
        super.m_6810_(state, level, pos, next, moving);
    }
}
