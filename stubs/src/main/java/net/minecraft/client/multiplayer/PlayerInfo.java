package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** Stand-in for the host class net.minecraft.client.multiplayer.PlayerInfo: an entry of the online player list. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile m_105312_() { return profile; }
}
