/*
 * Settings live only in memory here; the game loads and saves them to a file.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.settings.KeyConflictContext;

/** Stand-in for the host class net.minecraft.client.Options. */
public class Options {
    public final KeyMapping f_92085_ = key("key.forward", 87), f_92086_ = key("key.left", 65), f_92087_ = key("key.back", 83),
            f_92088_ = key("key.right", 68), f_92089_ = key("key.jump", 32), f_92090_ = key("key.sneak", 340),
            f_92091_ = key("key.sprint", 341), f_92095_ = mouse("key.use", 1), f_92096_ = mouse("key.attack", 0);
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Double> tiltStrength = new OptionInstance<>(1.0);

    private static KeyMapping key(String name, int key) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, key, "key.categories.movement");
    }

    private static KeyMapping mouse(String name, int button) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, button, "key.categories.gameplay");
    }

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
    public OptionInstance<Double> m_231924_() { return tiltStrength; }
    /**
     * Full volume for every source, ignoring the game's sliders.
     */
    public float m_92147_(SoundSource source) { return 1.0F; }
}
