package net.minecraft.client.model.geom.builders;

/** Stand-in for the host class net.minecraft.client.model.geom.builders.CubeDeformation. */
public record CubeDeformation(float grow) {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0);
}
