/*
 * Builds darkened and cracked variants of a base skin for a given health fraction, with an
 * optional tint, and caches them. It reads the base image, rewrites its pixels and registers the
 * result as a dynamic texture. Health maps to one of nine bands, and the band plus the tint flag
 * form the cache key.
 */
package com.soldemex.ironmanmark85.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class UltronDamageTexture {
    private static final Map<Integer, ResourceLocation> CACHE = new HashMap<>();

    /**
     * band = round((1 - health) * 8), clamped to 0..8. Health 0.6 gives 3.2, so band 3 and key 3,
     * or key 19 with vibranium. Band 0 without vibranium returns base and caches nothing. On
     * IOException base is returned without caching, so the next call tries again.
     */
    static ResourceLocation get(ResourceLocation base, float health, boolean vibranium) {
        int band = Math.max(0, Math.min(8, Math.round((1F - health) * 8F)));
        int key = band + (vibranium ? 16 : 0);
        if (band == 0 && !vibranium) return base;
        if (CACHE.containsKey(key)) return CACHE.get(key);
        Minecraft mc = Minecraft.m_91087_();
        try (InputStream in = mc.m_91098_().m_215593_(base).m_215507_();
             NativeImage image = NativeImage.m_85058_(in)) {
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int color = image.m_84985_(x, y);
                    // Fully transparent pixels are left unchanged. Every other pixel is written
                    // back with alpha 0xFF.
                    if ((color >>> 24) == 0) continue;
                    int r = color & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 16) & 0xFF;
                    if (vibranium && r < g * 1.4D) {
                        r = Math.round(r * 0.78F);
                        g = Math.round(g * 0.85F);
                        b = Math.min(255, Math.round(b * 0.92F));
                    }
                    // sx and sy map each pixel onto a 64 by 64 grid, so the pattern scales with
                    // the image. For example, x = 100 in a 128-wide image gives sx = 50.
                    int sx = x * 64 / image.m_84982_();
                    int sy = y * 64 / image.m_85084_();
                    // A fissure needs sy above 16 and a band of 2 or more, because band / 2 is 0
                    // below that. Band 4 at sx 7, sy 18 passes all three tests: 39 mod 19 is 1 and
                    // 18 mod 13 is 5.
                    boolean fissure = sy > 16
                            && Math.floorMod(sx * 3 + sy, 19) < band / 2
                            && Math.floorMod(sy, 13) < band + 2;
                    if (fissure) {
                        r = 24; g = 29; b = 34;
                        if (Math.floorMod(sx + sy, 7) == 0) {
                            r = 165; g = 36; b = 22;
                        }
                    } else if (band > 0 && Math.floorMod(sx + sy * 2, 31) < band) {
                        r = r * 2 / 3; g = g * 2 / 3; b = b * 2 / 3;
                    }
                    image.m_84988_(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
                }
            }
            // The try-with-resources closes image, so the texture is given a separate NativeImage
            // filled from it via m_85054_.
            NativeImage copy = new NativeImage(image.m_84982_(), image.m_85084_(), false);
            copy.m_85054_(image);
            ResourceLocation location = mc.m_91097_().m_118490_("ultron_damage_" + key, new DynamicTexture(copy));
            CACHE.put(key, location);
            return location;
        } catch (IOException ignored) {
            return base;
        }
    }

    private UltronDamageTexture() {}
}
