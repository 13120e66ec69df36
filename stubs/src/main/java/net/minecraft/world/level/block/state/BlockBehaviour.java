package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for the host class net.minecraft.world.level.block.state.BlockBehaviour. */
public abstract class BlockBehaviour {
    public final float destroyTime, explosionResistance;

    public BlockBehaviour(Properties properties) {
        destroyTime = properties.destroyTime;
        explosionResistance = properties.explosionResistance;
    }

    /** Stand-in for the host class net.minecraft.world.level.block.state.BlockBehaviour.Properties. Only strength is kept. */
    public static class Properties {
        public float destroyTime, explosionResistance;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        /**
         * In this stub this setter and the ones below it only return the same properties and keep
         * nothing, while Minecraft's Properties record the map colour, sound and light level they
         * are given.
         */
        public Properties m_284180_(MapColor color) {
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            return this;
        }

        public Properties m_60999_() {
            return this;
        }

        public Properties m_60955_() {
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) {
            return this;
        }
    }
}
