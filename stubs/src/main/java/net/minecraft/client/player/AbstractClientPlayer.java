package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer: a player on the client with the default skin. */
public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, BlockPos.f_121853_, 0, profile); }

    /**
     * Always the default skin; the game reads the player's own.
     */
    public ResourceLocation m_108560_() { return SKIN; }
    public String m_108564_() { return "default"; }
}
