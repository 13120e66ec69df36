package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Stand-in for the host class net.minecraftforge.event.entity.player.PlayerInteractEvent. */
public class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;

    /**
     * Forge's interaction events also carry the hand and clicked face, which this stub neither
     * takes nor exposes.
     */
    public PlayerInteractEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }

    public Level getLevel() { return getEntity().m_9236_(); }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, BlockPos pos) { super(player, pos); }
    }
}
