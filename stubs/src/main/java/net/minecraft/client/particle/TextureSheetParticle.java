package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for the host class net.minecraft.client.particle.TextureSheetParticle. */
public abstract class TextureSheetParticle extends Particle {
    /**
     * A fixed size, where the game picks it at random.
     */
    public float f_107663_ = 0.1F;
    public TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

    public void m_108337_(TextureAtlasSprite sprite) { this.sprite = sprite; }
}
