package net.minecraft.client.model.geom;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Stand-in for the host class net.minecraft.client.model.geom.EntityModelSet: every layer bakes to the player part tree. */
public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) {
        // A layer with no definition still bakes here, where Minecraft throws
        // IllegalArgumentException.
        return LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, layer == ModelLayers.f_171166_), 64, 64).m_171564_();
    }
}
