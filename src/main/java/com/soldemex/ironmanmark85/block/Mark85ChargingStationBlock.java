/*
 * Declares a plain block with no interaction of its own, built with strength 4.0/8.0, metal-style
 * sounds, m_60999_, and a state function that returns 5 for every state.
 */
package com.soldemex.ironmanmark85.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Mark85ChargingStationBlock extends Block {
    public Mark85ChargingStationBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(4.0F, 8.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60953_(state -> 5)
                .m_60999_());
    }
}
