package net.minecraft.client.model.geom.builders;

import java.util.List;

/** Stand-in for the host class net.minecraft.client.model.geom.builders.MeshDefinition: the names of a model's parts (no cubes). */
public record MeshDefinition(List<String> parts) {
}
