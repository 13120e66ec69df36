package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for the host class net.minecraft.nbt.NbtUtils. */
public class NbtUtils {
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
        if (!state.values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.values.forEach((p, v) -> properties.m_128359_(p.name, name(p, v)));
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    /** Unknown blocks read as air; unknown properties or values keep the block's default. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        // An invalid name yields air here, whereas the library's reader throws on it and returns
        // air only for a missing name or an unregistered block.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Block block = id == null ? null : blocks.getValue(id);
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (Property<?> p : state.values.keySet())
            if (properties.m_128441_(p.name)) state = with(state, p, properties.m_128461_(p.name));
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) {
        T value = property.getValue(text);
        return value == null ? state : state.m_61124_(property, value);
    }
}
