package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** Stand-in for the host class net.minecraft.world.phys.shapes.Shapes. */
public class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1))), EMPTY = new VoxelShape(List.of());

    public static VoxelShape m_83144_() { return BLOCK; }

    public static VoxelShape m_83040_() { return EMPTY; }
}
