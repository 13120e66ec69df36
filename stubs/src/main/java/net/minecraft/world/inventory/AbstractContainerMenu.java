package net.minecraft.world.inventory;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host class net.minecraft.world.inventory.AbstractContainerMenu. */
public abstract class AbstractContainerMenu {
    public final int f_38840_;

    protected AbstractContainerMenu(int id) {
        f_38840_ = id;
    }

    public abstract boolean m_6875_(Player player);

    /** Slots are not synced to a client here. */
    public void m_38946_() {}

    /** Valid while the block is still at the position and the player within 8 blocks of its centre. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return stillValid(access, player, block::equals);
    }

    public static boolean stillValid(ContainerLevelAccess access, Player player, Predicate<Block> block) {
        return access.evaluate((level, pos) -> block.test(level.m_8055_(pos).m_60734_()) && player.m_20238_(Vec3.m_82512_(pos)) <= 64, true);
    }
}
