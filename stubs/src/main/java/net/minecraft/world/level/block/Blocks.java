/*
 * Builds and registers each block once, at class load, in the block registry; most are plain
 * blocks or simplified subclasses, so they lack the behaviour of the game's matching blocks.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for the host class net.minecraft.world.level.block.Blocks. */
public class Blocks {
    // Plain instances registered under "minecraft"; where the mod does not show what a block is, its id is its field name.
    public static final Block f_50016_ = reg("air", new Block(p()));
    /**
     * Water is a plain block that only reports a water fluid state; in the game it is a liquid
     * block that flows and spreads.
     */
    public static final Block f_49990_ = reg("water", new Block(p()) {
        public FluidState getFluidState(BlockState state) {
            return FluidState.WATER;
        }
    });
    public static final Block f_50752_ = reg("bedrock", new Block(p().m_60913_(-1, 3_600_000)));
    /**
     * A chest with no properties; the game's chest has facing, type and waterlogged properties and
     * can join a neighbour into a double chest.
     */
    public static final Block f_50087_ = reg("chest", new BaseEntityBlock(p()) {
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new ChestBlockEntity(pos, state);
        }
    });
    public static final Block f_50618_ = reg("f_50618_", new BarrelBlock(p()));
    public static final Block f_50619_ = reg("f_50619_", new AbstractFurnaceBlock(p()) {});
    public static final Block f_50620_ = reg("f_50620_", new AbstractFurnaceBlock(p()) {});
    public static final Block f_50023_ = reg("f_50023_", new BedBlock(p()));
    public static final Block f_50650_ = reg("f_50650_", new SlabBlock(p()));
    public static final Block f_50489_ = reg("f_50489_", new EndRodBlock(p()));
    public static final Block f_50329_ = reg("f_50329_", new DaylightDetectorBlock(p()));
    public static final Block f_50284_ = reg("f_50284_", new StairBlock(p()));
    public static final Block f_50373_ = reg("f_50373_", new StairBlock(p()));
    public static final Block f_50637_ = reg("f_50637_", new StairBlock(p()));
    public static final Block f_50707_ = reg("f_50707_", new StairBlock(p()));
    public static final Block f_50731_ = reg("f_50731_", new StairBlock(p()));
    public static final Block f_50058_ = reg("f_50058_", new AbstractGlassBlock(p()) {});
    public static final Block f_152498_ = reg("f_152498_", new AbstractGlassBlock(p()) {});
    public static final Block f_50147_ = reg("f_50147_", new AbstractGlassBlock(p()) {});
    public static final Block f_50207_ = reg("f_50207_", new AbstractGlassBlock(p()) {});
    public static final Block f_50209_ = reg("f_50209_", new AbstractGlassBlock(p()) {});
    public static final Block f_50215_ = reg("f_50215_", new AbstractGlassBlock(p()) {});
    public static final Block f_50069_ = reg("f_50069_", new Block(p()));
    public static final Block f_50074_ = reg("f_50074_", new Block(p()));
    public static final Block f_50075_ = reg("f_50075_", new Block(p()));
    public static final Block f_50078_ = reg("f_50078_", new Block(p()));
    public static final Block f_50083_ = reg("f_50083_", new Block(p()));
    public static final Block f_50090_ = reg("f_50090_", new Block(p()));
    public static final Block f_50091_ = reg("f_50091_", new Block(p()));
    public static final Block f_50148_ = reg("f_50148_", new Block(p()));
    public static final Block f_50183_ = reg("f_50183_", new Block(p()));
    public static final Block f_50185_ = reg("f_50185_", new Block(p()));
    public static final Block f_50201_ = reg("f_50201_", new Block(p()));
    public static final Block f_50203_ = reg("f_50203_", new Block(p()));
    public static final Block f_50204_ = reg("f_50204_", new Block(p()));
    public static final Block f_50210_ = reg("f_50210_", new Block(p()));
    public static final Block f_50211_ = reg("f_50211_", new Block(p()));
    public static final Block f_50213_ = reg("f_50213_", new Block(p()));
    public static final Block f_50214_ = reg("f_50214_", new Block(p()));
    public static final Block f_50256_ = reg("f_50256_", new Block(p()));
    public static final Block f_50281_ = reg("f_50281_", new Block(p()));
    public static final Block f_50303_ = reg("f_50303_", new Block(p()));
    public static final Block f_50322_ = reg("f_50322_", new Block(p()));
    public static final Block f_50386_ = reg("f_50386_", new Block(p()));
    public static final Block f_50387_ = reg("f_50387_", new Block(p()));
    public static final Block f_50413_ = reg("f_50413_", new Block(p()));
    public static final Block f_50472_ = reg("f_50472_", new Block(p()));
    public static final Block f_50505_ = reg("f_50505_", new Block(p()));
    public static final Block f_50542_ = reg("f_50542_", new Block(p()));
    public static final Block f_50625_ = reg("f_50625_", new Block(p()));
    public static final Block f_50708_ = reg("f_50708_", new Block(p()));
    public static final Block f_50734_ = reg("f_50734_", new Block(p()));
    public static final Block f_152555_ = reg("f_152555_", new Block(p()));
    public static final Block f_152559_ = reg("f_152559_", new Block(p()));
    public static final Block f_152589_ = reg("f_152589_", new Block(p()));
    public static final Block f_152595_ = reg("f_152595_", new Block(p()));
    public static final Block f_220863_ = reg("f_220863_", new Block(p()));

    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static Block reg(String id, Block block) {
        return Registry.of(Registries.f_256747_).register(ResourceLocation.fromNamespaceAndPath("minecraft", id), block);
    }
}
