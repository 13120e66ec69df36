package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the host class net.minecraft.client.model.geom.ModelLayers. */
public class ModelLayers {
    /**
     * Only the two player layers exist here.
     */
    public static final ModelLayerLocation f_171162_ = main("player"), f_171166_ = main("player_slim");

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", name), "main");
    }
}
