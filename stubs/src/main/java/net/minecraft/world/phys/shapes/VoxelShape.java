package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** Stand-in for the host class net.minecraft.world.phys.shapes.VoxelShape. */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public List<AABB> m_83299_() { return boxes; }
}
