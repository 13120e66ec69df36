/*
 * Extends the crafting table so that it opens a StarkWorkbenchMenu under its own translated title.
 * The interaction handler returns SUCCESS at once when level.f_46443_ is true. Otherwise it builds
 * the provider through m_7246_, hands it to player.m_5893_, records Stats.f_12967_ and returns
 * CONSUME.
 */
package com.soldemex.ironmanmark85.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public final class StarkWorkbenchBlock extends CraftingTableBlock {
    private static final Component TITLE = Component.m_237115_("container.ironmanmark85.stark_workbench");

    public StarkWorkbenchBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(5.5F, 12.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_());
    }

    @Override
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        // The lambda creates the menu only when the provider is used, and ContainerLevelAccess
        // ties it to this level and position so the menu's validity check can look up the block
        // there.
        return new SimpleMenuProvider((id, inventory, player) -> new StarkWorkbenchMenu(id, inventory,
                ContainerLevelAccess.m_39289_(level, pos)), TITLE);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only the branch where f_46443_ is false opens the menu; this branch leaves the player
        // untouched.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        MenuProvider menuProvider = m_7246_(state, level, pos);
        // The null check means the statistic is counted only when a provider was actually opened.
        if (menuProvider != null) {
            player.m_5893_(menuProvider);
            player.m_36220_(Stats.f_12967_);
        }
        return InteractionResult.CONSUME;
    }
}
