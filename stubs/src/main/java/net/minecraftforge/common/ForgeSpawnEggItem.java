package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraftforge.common.ForgeSpawnEggItem. */
public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    /**
     * background and highlight are ignored here; Forge keeps them as the egg's tint colours.
     */
    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    /** Used on a block, as the host does on a right click: its entity type spawns at pos (the spot against the clicked face) and a survival player's egg is used up. */
    public InteractionResult spawn(Level level, Player player, InteractionHand hand, BlockPos pos) {
        Entity entity = type.get().m_20615_(level);
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        if (!level.m_7967_(entity)) return InteractionResult.FAIL;
        ItemStack stack = player.m_21120_(hand);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
