package net.minecraft.world.level.block;

/** Stand-in for the host class net.minecraft.world.level.block.AbstractGlassBlock. */
public abstract class AbstractGlassBlock extends Block {
    public AbstractGlassBlock(Properties properties) {
        super(properties);
    }
}
