package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/** Stand-in for the host class net.minecraft.client.player.LocalPlayer: the client's own player and its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    @Override
    public void m_8119_() {
        updateInput();
        super.m_8119_();
        // A client player that moved tells the server, as the game's move packet does.
        if (SimpleChannel.clientPlayer != null && !m_20182_().equals(new Vec3(xo, yo, zo)))
            SimpleChannel.clientPlayer.f_8906_.m_7185_(m_20182_(), m_146908_(), m_146909_());
    }

    /** Reads the movement keys into the input, then lets MovementInputUpdateEvent listeners change it. */
    public void updateInput() {
        var options = Minecraft.m_91087_().f_91066_;
        f_108618_.f_108568_ = options.f_92085_.m_90857_(); f_108618_.f_108569_ = options.f_92087_.m_90857_();
        f_108618_.f_108570_ = options.f_92086_.m_90857_(); f_108618_.f_108571_ = options.f_92088_.m_90857_();
        // Impulses stay -1, 0 or 1 here; Minecraft scales them down while the player sneaks.
        f_108618_.f_108567_ = (f_108618_.f_108568_ ? 1 : 0) - (f_108618_.f_108569_ ? 1 : 0);
        f_108618_.f_108566_ = (f_108618_.f_108570_ ? 1 : 0) - (f_108618_.f_108571_ ? 1 : 0);
        f_108618_.f_108572_ = options.f_92089_.m_90857_(); f_108618_.f_108573_ = options.f_92090_.m_90857_();
        Minecraft.post(new MovementInputUpdateEvent(this, f_108618_));
    }
}
