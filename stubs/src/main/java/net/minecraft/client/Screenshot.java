package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for the host class net.minecraft.client.Screenshot: nothing is drawn, so a capture is blank. */
public class Screenshot {
    public static NativeImage m_92279_(RenderTarget target) { return new NativeImage(target.f_83915_, target.f_83916_, false); }
}
