package net.minecraft.client.model.geom.builders;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

/** Stand-in for the host class net.minecraft.client.model.geom.builders.LayerDefinition. */
public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) { this.mesh = mesh; }

    /**
     * Texture width and height are ignored here; Minecraft maps the cube UVs by them.
     */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) { return new LayerDefinition(mesh); }

    /** A root part holding one part per name, each posed at the origin. */
    public ModelPart m_171564_() {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : mesh.parts()) children.put(name, new ModelPart(Map.of()));
        return new ModelPart(children);
    }
}
