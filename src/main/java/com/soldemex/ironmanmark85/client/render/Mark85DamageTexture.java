/*
 * Builds armour skins at runtime. It loads a base entity texture, copies it, and carves into the
 * copy the construction progress, battle damage, optical panel masks, weathering stains and
 * arc-glow dimming, then registers it as a dynamic texture. Each public entry point first turns
 * the quantized state into a string key and returns a cached location when that key is known;
 * otherwise it renders, registers and caches a new texture. Per-part pixel work stays inside the
 * RECTS regions through forEachPixel, and the noise is a pure function of pixel and seed, so
 * rendering carries no random state. lostPixelColors reruns the damage pass to report the colours
 * a damage step removes.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.ArmorSurface;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark86Optics;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class Mark85DamageTexture {
    /**
     * Access-ordered (third constructor argument true), so each successful get moves an entry to
     * the tail and iteration starts at the least recently used key, which evictOldTextures relies
     * on. Maps a state key to the location of a texture already registered with the texture
     * manager.
     */
    private static final Map<String, ResourceLocation> CACHE = new LinkedHashMap<>(128, 0.75F, true);

    /**
     * A part may own several rectangles, and every pass loops over all of them, filtering by part
     * where needed. The helmet rectangle spans the full 64-pixel width of the top 16 rows.
     */
    private static final Rect[] RECTS = {
            // 64x64 entity skin regions per armour part.
            new Rect(Mark85Part.HELMET, 0, 0, 64, 16, 0.74F, 0.98F),
            new Rect(Mark85Part.CHEST, 16, 16, 24, 16, 0.04F, 0.36F),
            new Rect(Mark85Part.CHEST, 16, 32, 24, 16, 0.08F, 0.42F),
            new Rect(Mark85Part.RIGHT_ARM, 40, 16, 16, 16, 0.22F, 0.58F),
            new Rect(Mark85Part.RIGHT_ARM, 40, 32, 16, 16, 0.28F, 0.66F),
            new Rect(Mark85Part.LEFT_ARM, 32, 48, 16, 16, 0.20F, 0.58F),
            new Rect(Mark85Part.LEFT_ARM, 48, 48, 16, 16, 0.28F, 0.66F),
            new Rect(Mark85Part.RIGHT_LEG, 0, 16, 16, 16, 0.50F, 0.84F),
            new Rect(Mark85Part.RIGHT_LEG, 0, 32, 16, 16, 0.56F, 0.92F),
            new Rect(Mark85Part.LEFT_LEG, 16, 48, 16, 16, 0.48F, 0.84F),
            new Rect(Mark85Part.LEFT_LEG, 0, 48, 16, 16, 0.56F, 0.92F)
    };

    private Mark85DamageTexture() {
    }

    public static int[] lostPixelColors(Mark85Part part, float previousRatio,
            float currentRatio, ResourceLocation base) {
        // Damage is quantized to sixteenths as in the render paths, so when both ratios land in
        // the same band nothing visible changes; ratios 0.70 and 0.68 give round(4.8)=5 and
        // round(5.12)=5, so the result is empty.
        if (Math.round((1F - previousRatio) * 16F) == Math.round((1F - currentRatio) * 16F))
            return new int[0];
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
                .m_213713_(base);
        // A missing base texture yields an empty array instead of an error, as does an IOException
        // below.
        if (resource.isEmpty()) return new int[0];
        // oldSurface and nextSurface are scratch copies at the previous and current damage; they
        // are never registered, so try-with-resources closes all three images.
        try (InputStream stream = resource.get().m_215507_();
                NativeImage source = NativeImage.m_85058_(stream);
                NativeImage oldSurface = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                NativeImage nextSurface = new NativeImage(source.m_84982_(), source.m_85084_(), false)) {
            oldSurface.m_85054_(source);
            nextSurface.m_85054_(source);
            // Only this part's rectangles are damaged, so pixels of other parts stay identical in
            // both copies and are never reported.
            for (Rect rect : RECTS) {
                if (rect.part() != part) continue;
                applyDamage(oldSurface, rect,
                        Math.round((1F - previousRatio) * 16F) / 16F);
                applyDamage(nextSurface, rect,
                        Math.round((1F - currentRatio) * 16F) / 16F);
            }
            ArrayList<Integer> colors = new ArrayList<>();
            for (int y = 0; y < source.m_85084_(); y++) {
                for (int x = 0; x < source.m_84982_(); x++) {
                    // A pixel counts as lost when it is visible at the old damage and fully
                    // transparent at the new one; its colour is read from the untouched source,
                    // because the old copy may already be scarred.
                    if ((oldSurface.m_84985_(x, y) >>> 24) > 0
                            && (nextSurface.m_84985_(x, y) >>> 24) == 0) {
                        // At most 24 colours are kept. Once full, a fixed position hash modulo 97
                        // picks a slot and replaces only below 24: x=7, y=0 gives 217 mod 97 = 23,
                        // overwriting slot 23, while x=3, y=0 gives 93 and is ignored, spreading
                        // samples over the whole lost area.
                        if (colors.size() < 24) colors.add(source.m_84985_(x, y));
                        else {
                            int replace = Math.floorMod(x * 31 + y * 71, 97);
                            if (replace < 24) colors.set(replace, source.m_84985_(x, y));
                        }
                    }
                }
            }
            return colors.stream().mapToInt(Integer::intValue).toArray();
        } catch (IOException exception) {
            return new int[0];
        }
    }

    /**
     * The "independent|" prefix keeps these keys apart from item keys; the key holds the base
     * texture, the weathering tag's string form and each part's damage in sixteenths. Only damage
     * and weathering are drawn here: no construction, optics or arc dimming.
     */
    public static ResourceLocation textureFor(Mark7SuitEntity suit, ResourceLocation baseTexture) {
        StringBuilder signature = new StringBuilder("independent|").append(baseTexture)
                .append('|').append(suit.weathering());
        for (Mark85Part part : Mark85Part.values())
            signature.append('|').append(
                    Math.round((1F - suit.durabilityRatio(part)) * 16F));
        String key = signature.toString();
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
                    .m_213713_(baseTexture);
            // A missing base texture falls back to the unmodified base location, as does any
            // IOException while reading it.
            if (resource.isEmpty()) return baseTexture;
            try (InputStream stream = resource.get().m_215507_();
                    NativeImage source = NativeImage.m_85058_(stream)) {
                // Not in the try-with-resources because the DynamicTexture registered below takes
                // over this image; closing it here would free pixels that texture still uses.
                NativeImage dynamic = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                dynamic.m_85054_(source);
                for (Rect rect : RECTS)
                    applyDamage(dynamic, rect,
                            Math.round((1F - suit.durabilityRatio(rect.part())) * 16F) / 16F);
                applyWeathering(dynamic, suit.weathering());
                // The unsigned base-36 hash avoids a minus sign in the resource path.
                ResourceLocation location = ResourceLocation.fromNamespaceAndPath("ironmanmark85",
                        "dynamic/independent_damage_"
                                + Integer.toUnsignedString(key.hashCode(), 36));
                // Eviction runs before the new entry goes in: at 112 entries, 32 are dropped and
                // the put leaves 81.
                evictOldTextures();
                Minecraft.m_91087_().m_91097_().m_118495_(
                        location, new DynamicTexture(dynamic));
                CACHE.put(key, location);
                return location;
            }
        } catch (IOException exception) {
            return baseTexture;
        }
    }

    /**
     * Besides keyFor, while optics are active each part's panel progress and exposure are added in
     * 32nds, so each visible step of the panel animation gets its own cached texture.
     */
    public static ResourceLocation textureFor(ItemStack stack, float constructionProgress,
            ResourceLocation baseTexture) {
        String key = keyFor(stack, constructionProgress, baseTexture);
        boolean optical = Mark86Optics.active(stack);
        if (optical)
            for (Mark85Part part : Mark85Part.values())
                key += "|optics" + Math.round(opticalProgress(stack, part) * 32F) + ":"
                        + Math.round(Mark86Optics.exposure(stack, part) * 32F);
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
                    .m_213713_(baseTexture);
            if (resource.isEmpty()) return baseTexture;
            try (InputStream stream = resource.get().m_215507_();
                    NativeImage source = NativeImage.m_85058_(stream)) {
                NativeImage dynamic = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                dynamic.m_85054_(source);
                // Order matters per rectangle: construction clears unbuilt pixels first, damage
                // then cuts and scars what remains, and the optical mask last forces pixels fully
                // transparent whatever came before.
                for (Rect rect : RECTS) {
                    // constructionBand returns 0..32, so band 16 becomes progress 0.5.
                    float partProgress = constructionBand(stack, rect.part(), constructionProgress) / 32F;
                    applyConstruction(dynamic, rect, partProgress);
                    applyDamage(dynamic, rect,
                            Math.round((1F - Mark85Data.partRatio(stack, rect.part())) * 16F) / 16F);
                    if (optical) applyOpticalMask(dynamic, source, rect, stack);
                }
                // Weathering runs after every rectangle pass and skips transparent pixels, so
                // holes and unbuilt areas are not stained back into view.
                applyWeathering(dynamic, Mark85Data.data(stack).m_128469_("Circuits")
                        .m_128469_("Weathering"));
                // Same test as the arc digit in keyFor (offline, or under 5% of max energy), so
                // the key changes exactly when dimming switches on or off.
                if (Mark85Data.arcOffline(stack) || Mark85Data.energy(stack)
                        < Mark85Data.getMaxEnergy(stack) * 0.05)
                    dimArcGlow(dynamic);
                // textureKey puts a readable form of the base texture in the path; the hash suffix
                // separates states of the same base.
                ResourceLocation location = ResourceLocation.fromNamespaceAndPath("ironmanmark85",
                        "dynamic/" + textureKey(baseTexture) + "_damage_"
                                + Integer.toUnsignedString(key.hashCode(), 36));
                evictOldTextures();
                Minecraft.m_91087_().m_91097_().m_118495_(
                        location, new DynamicTexture(dynamic));
                CACHE.put(key, location);
                return location;
            }
        } catch (IOException exception) {
            return baseTexture;
        }
    }

    /**
     * Without a loaded level there is no game time to animate from, so progress is 0; otherwise
     * game time and partial tick drive Mark86Optics.panelProgress.
     */
    private static float opticalProgress(ItemStack stack, Mark85Part part) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0F : Mark86Optics.panelProgress(
                stack, part, mc.f_91073_.m_46467_(), mc.m_91296_());
    }

    private static void applyOpticalMask(NativeImage image, NativeImage source, Rect rect, ItemStack stack) {
        // Rounded to 32nds like the key in textureFor, so the cached image matches its key. A
        // pixel whose fixed hash fraction (0..1023/1024) reaches 1 - progress is set to 0;
        // progress 0 hides none, progress 1 hides all, and pixels hidden at one step stay hidden
        // at every higher step.
        float progress = Math.round(opticalProgress(stack, rect.part()) * 32F) / 32F;
        for (int y = rect.y(); y < Math.min(image.m_85084_(), rect.y() + rect.h()); y++)
            for (int x = rect.x(); x < Math.min(image.m_84982_(), rect.x() + rect.w()); x++) {
                float visible = (1F - progress);
                int hash = x * 73856093 ^ y * 19349663;
                hash ^= hash >>> 13;
                if ((hash & 1023) / 1024F >= visible) image.m_84988_(x, y, 0);
            }
    }

    private static void evictOldTextures() {
        // Below 112 entries nothing happens; otherwise up to 32 least recently used entries are
        // removed and their textures released from the texture manager, not just forgotten.
        if (CACHE.size() < 112) return;
        Iterator<Map.Entry<String, ResourceLocation>> iterator = CACHE.entrySet().iterator();
        for (int removed = 0; iterator.hasNext() && removed < 32; removed++) {
            ResourceLocation location = iterator.next().getValue();
            iterator.remove();
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }

    /**
     * Highlights damage on the real skin: scarred pixels of a damaged part turn
     * red, its untouched pixels are tinted, and pixels cut away by damage are
     * drawn solid red.
     */
    public static ResourceLocation diagnosticSurfaceFor(ItemStack stack, ResourceLocation baseTexture) {
        // keyFor is given progress 1, and the "diagnostic_surface|" prefix keeps these entries
        // apart from normal skins in the shared cache.
        String key = "diagnostic_surface|" + keyFor(stack, 1F, baseTexture);
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
                    .m_213713_(baseTexture);
            if (resource.isEmpty()) return baseTexture;
            try (InputStream stream = resource.get().m_215507_();
                    NativeImage source = NativeImage.m_85058_(stream)) {
                NativeImage surface = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                surface.m_85054_(source);
                for (Rect rect : RECTS) {
                    float damage = Math.round((1F - Mark85Data.partRatio(stack, rect.part())) * 16F) / 16F;
                    applyDamage(surface, rect, damage);
                    // Undamaged parts keep their real pixels untinted; any damaged part has at
                    // least 0.0625 here, above applyDamage's 0.05 cutoff.
                    if (damage <= 0F) continue;
                    for (int y = rect.y(); y < Math.min(surface.m_85084_(), rect.y() + rect.h()); y++)
                        for (int x = rect.x(); x < Math.min(surface.m_84982_(), rect.x() + rect.w()); x++) {
                            int original = source.m_84985_(x, y);
                            // Transparent source pixels are skipped. Any pixel applyDamage
                            // changed, scarred or cleared, differs from the source and is painted
                            // opaque red, so holes show up instead of vanishing.
                            if (FastColor.ABGR32.m_266503_(original) == 0) continue;
                            if (original != surface.m_84985_(x, y))
                                surface.m_84988_(x, y,
                                        FastColor.ABGR32.m_266248_(255, 35, 20, 255));
                            else {
                                // Untouched pixels blend toward the tint with a weight that grows
                                // with damage, capped at 0.75: damage 0.25 gives 0.375. Colour
                                // arguments are alpha, blue, green, red, so blue goes toward 35,
                                // green 190, red 255.
                                float mix = Math.min(0.75F, 0.25F + damage * 0.5F);
                                surface.m_84988_(x, y,
                                        FastColor.ABGR32.m_266248_(255,
                                                Math.round(Mth.m_14179_(mix,
                                                        FastColor.ABGR32.m_266247_(original), 35F)),
                                                Math.round(Mth.m_14179_(mix,
                                                        FastColor.ABGR32.m_266446_(original), 190F)),
                                                Math.round(Mth.m_14179_(mix,
                                                        FastColor.ABGR32.m_266313_(original), 255F))));
                            }
                        }
                }
                // Sweeps the whole image: an opaque source pixel still transparent in the surface
                // is painted solid opaque red.
                for (int y = 0; y < source.m_85084_(); y++)
                    for (int x = 0; x < source.m_84982_(); x++) {
                        int original = source.m_84985_(x, y);
                        if (FastColor.ABGR32.m_266503_(original) > 0
                                && FastColor.ABGR32.m_266503_(surface.m_84985_(x, y)) == 0)
                            surface.m_84988_(x, y,
                                    FastColor.ABGR32.m_266248_(255, 45, 0, 255));
                    }
                ResourceLocation location = ResourceLocation.fromNamespaceAndPath("ironmanmark85",
                        "dynamic/diagnostic_surface_" + Integer.toUnsignedString(key.hashCode(), 36));
                evictOldTextures();
                Minecraft.m_91087_().m_91097_().m_118495_(
                        location, new DynamicTexture(surface));
                CACHE.put(key, location);
                return location;
            }
        } catch (IOException exception) {
            return baseTexture;
        }
    }

    /**
     * Keeps only the pixels changed by the current damage, drawn in a single
     * colour; every other pixel becomes transparent.
     */
    public static ResourceLocation diagnosticDamageFor(ItemStack stack, ResourceLocation baseTexture) {
        // Missing resource or read failure returns null, not the base texture, so callers must
        // handle null.
        String key = "diagnostic|" + keyFor(stack, 1F, baseTexture);
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
                    .m_213713_(baseTexture);
            if (resource.isEmpty()) return null;
            try (InputStream stream = resource.get().m_215507_();
                    NativeImage source = NativeImage.m_85058_(stream)) {
                NativeImage damage = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                damage.m_85054_(source);
                for (Rect rect : RECTS)
                    applyDamage(damage, rect,
                            Math.round((1F - Mark85Data.partRatio(stack, rect.part())) * 16F) / 16F);
                // Pixels transparent in the source or left unchanged by damage become 0, so only
                // scars and holes remain, in one colour at alpha 210.
                for (int y = 0; y < source.m_85084_(); y++)
                    for (int x = 0; x < source.m_84982_(); x++) {
                        int original = source.m_84985_(x, y);
                        boolean affected = FastColor.ABGR32.m_266503_(original) > 0
                                && original != damage.m_84985_(x, y);
                        damage.m_84988_(x, y, affected
                                ? FastColor.ABGR32.m_266248_(210, 60, 70, 255)
                                : 0);
                    }
                ResourceLocation location = ResourceLocation.fromNamespaceAndPath("ironmanmark85",
                        "dynamic/diagnostic_" + Integer.toUnsignedString(key.hashCode(), 36));
                evictOldTextures();
                Minecraft.m_91087_().m_91097_().m_118495_(
                        location, new DynamicTexture(damage));
                CACHE.put(key, location);
                return location;
            }
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Folds in everything that changes the item skin at coarse resolution, so small changes reuse
     * a cached texture: construction in 24ths clamped to 0..24, and arc state 2 when offline, 1
     * under 5% energy, else 0.
     */
    private static String keyFor(ItemStack stack, float constructionProgress,
            ResourceLocation baseTexture) {
        StringBuilder key = new StringBuilder(baseTexture.toString())
                .append('|').append(Mark85Data.getSuitVersion(stack))
                .append('|').append(Mth.m_14045_(Math.round(constructionProgress * 24F), 0, 24))
                .append('|').append(Mark85Data.arcOffline(stack) ? 2
                        : Mark85Data.energy(stack) < Mark85Data.getMaxEnergy(stack) * 0.05 ? 1 : 0);
        for (Mark85Part part : Mark85Part.values()) {
            // Per part: damage band 0..16, attach band 0..8 (8 whenever isMark7 is false) and
            // construction band 0..32, each group prefixed by the part ordinal.
            int damageBand = Mth.m_14045_(
                    Math.round((1F - Mark85Data.partRatio(stack, part)) * 16F), 0, 16);
            int attachBand = Mark85Data.isMark7(stack)
                    ? Mth.m_14045_(Math.round(
                            Mark85Data.mark7AttachProgress(stack, part, 0F) * 8F), 0, 8)
                    : 8;
            key.append('|').append(part.ordinal()).append(':').append(damageBand).append(':')
                    .append(attachBand).append(':')
                    .append(constructionBand(stack, part, constructionProgress));
        }
        // Weathering values use the same sixteenth rounding as applyWeathering, so stacks sharing
        // a key stain identically.
        CompoundTag weather = Mark85Data.data(stack).m_128469_("Circuits")
                .m_128469_("Weathering");
        key.append("|weather");
        key.append(Math.round(weather.m_128457_("Soot") * 16F)).append(':')
                .append(Math.round(weather.m_128457_("Dirt") * 16F));
        for (Mark85Part part : Mark85Part.values())
            key.append(':').append(Math.round(weather.m_128457_(part.key()) * 16F));
        return key.toString();
    }

    private static void applyWeathering(NativeImage image, CompoundTag weather) {
        float soot = Math.round(weather.m_128457_("Soot") * 16F) / 16F;
        float dirt = Math.round(weather.m_128457_("Dirt") * 16F) / 16F;
        for (Rect rect : RECTS) forEachPixel(image, rect, (x, y) -> {
            int color = image.m_84985_(x, y);
            int alpha = FastColor.ABGR32.m_266503_(color);
            if (alpha == 0) return;
            // Noise sampled in 3x3 blocks gives patchy staining.
            float patch = 0.25F + noise(x / 3, y / 3, 91) * 0.75F;
            float local = Math.round(weather.m_128457_(rect.part().key()) * 16F) / 16F;
            // Example: soot 0.5, part value 0.25, patch 1 gives burn 0.3 + 0.2 = 0.5, halving each
            // channel; the 0.85 cap always leaves some colour. Grime then blends toward (66, 62,
            // 53), at 45% when dirt and patch are both 1.
            float burn = Mth.m_14036_((soot * 0.60F + local * 0.80F) * patch, 0F, 0.85F);
            float grime = dirt * patch * 0.45F;
            int red = (int) (FastColor.ABGR32.m_266313_(color) * (1F - burn) * (1F - grime) + 66F * grime);
            int green = (int) (FastColor.ABGR32.m_266446_(color) * (1F - burn) * (1F - grime) + 62F * grime);
            int blue = (int) (FastColor.ABGR32.m_266247_(color) * (1F - burn) * (1F - grime) + 53F * grime);
            // Alpha is kept as is; argument order is alpha, blue, green, red.
            image.m_84988_(x, y, FastColor.ABGR32.m_266248_(alpha, blue, green, red));
        });
    }

    private static int constructionBand(ItemStack stack, Mark85Part part, float animationProgress) {
        // Truncates instead of rounding, then clamps to 0..32, so 32 is reached only when part
        // progress hits 1.
        return Mth.m_14045_((int) (Mark85SuitVisualState.partProgress(stack, part,
                animationProgress, 0F) * 32F), 0, 32);
    }

    private static String textureKey(ResourceLocation texture) {
        // Flattens namespace and path into one segment: "ns:textures/a.png" becomes
        // "ns_textures_a_png".
        return (texture.m_135827_() + "_" + texture.m_135815_())
                .replace('/', '_').replace('.', '_').replace(':', '_');
    }
    private static void applyConstruction(NativeImage image, Rect rect, float partProgress) {
        float local = Mth.m_14036_(partProgress, 0F, 1F);
        // Fully built parts skip the pass; at 0 or below every pixel in the rectangle is cleared.
        if (local >= 1F) return;
        forEachPixel(image, rect, (x, y) -> {
            // nx and ny run 0..1 across the rectangle; max(1, w-1) avoids dividing by zero on
            // one-pixel-wide rectangles.
            float nx = (x - rect.x()) / (float) Math.max(1, rect.w() - 1);
            float ny = (y - rect.y()) / (float) Math.max(1, rect.h() - 1);
            // order is each pixel's build time in 0..1, and a pixel is shown once local reaches
            // it; the helmet's bottom centre (ny=1, nx=0.5) gets 0 and builds first.
            float order = switch (rect.part()) {
                case HELMET -> 0.60F * (1F - ny) + 0.40F * Math.abs(nx - 0.5F) * 2F;
                case CHEST, ARC_REACTOR -> {
                    float dx = (nx - 0.5F) * 1.55F, dy = (ny - 0.48F) * 1.15F;
                    yield Mth.m_14116_(dx * dx + dy * dy);
                }
                case LEFT_ARM -> 0.72F * nx + 0.28F * ny;
                case RIGHT_ARM -> 0.72F * (1F - nx) + 0.28F * ny;
                case LEFT_LEG, RIGHT_LEG -> 0.78F * ny + 0.22F * Math.abs(nx - 0.5F) * 2F;
            };
            // Noise shifts order by up to ±0.065 for a ragged build edge, then it is clamped back
            // to 0..1.
            order = Mth.m_14036_(order + (noise(x, y, rect.part().ordinal() + 73) - 0.5F) * 0.13F, 0F, 1F);
            if (rect.part() == Mark85Part.CHEST) {
                // The chest builds outward around the torso instead of the radial order above.
                float u = x - rect.x(), v = y - rect.y();
                // u wraps across the 24-pixel width, measuring from column 7.5 the short way
                // round: u=23 gives min(15.5, 8.5)=8.5, and u=0, v=9 gives 7.5/14 ≈ 0.54. Rows
                // above v=4 use a fixed -6.
                float distance = Math.min(Math.abs(u - 7.5F), 24F - Math.abs(u - 7.5F));
                float torso = v >= 4F ? (v - 9F) : -6F;
                order = Mth.m_14036_(Mth.m_14116_(distance * distance + torso * torso) / 14F, 0F, 1F);
            }
            // Unbuilt pixels go through clear, keeping their RGB.
            if (local <= 0F || order > local) clear(image, x, y);
        });
    }

    private static void applyDamage(NativeImage image, Rect rect, float damage) {
        // Damage up to 0.05 leaves the rectangle untouched; the lowest band, 0.0625, passes but
        // gives cutChance 0, so only holes can appear.
        if (damage <= 0.05F) return;
        // Holes come from ArmorSurface; diagonal bands and a lower edge band get scarred.
        float cutChance = Mth.m_14036_((damage - 0.08F) * 0.82F, 0F, 0.72F);
        int spacing = Math.max(4, Math.round(13F - damage * 6F));
        int cutWidth = damage > 0.66F ? 2 : 1;
        forEachPixel(image, rect, (x, y) -> {
            int localX = x - rect.x(), localY = y - rect.y();
            int diagonal = Math.floorMod(localX + localY * 2 + rect.part().ordinal() * 5, spacing);
            int lowerBand = Math.floorMod(localY + rect.part().ordinal() * 3,
                    Math.max(3, spacing - 1));
            float n = noise(x, y, rect.part().ordinal() + 31);
            // Edge bites need damage above 0.48 and sit low: at 0.5 on a 16-high rectangle, localY
            // > 12.4 means rows 13..15, hit where lowerBand is 0 every max(3, spacing-1) rows.
            boolean edgeBite = damage > 0.48F
                    && localY > rect.h() * (1F - damage * 0.45F)
                    && lowerBand == 0;
            // Box sizes handed to ArmorSurface.hole: 8x8x8 for the helmet, 8x12x4 for the chest,
            // 4x12x4 for the rest.
            int width = rect.part() == Mark85Part.HELMET || rect.part() == Mark85Part.CHEST ? 8 : 4;
            int height = rect.part() == Mark85Part.HELMET ? 8 : 12;
            int depth = rect.part() == Mark85Part.HELMET ? 8 : 4;
            // The hole test comes first, so a cleared pixel is never also scarred.
            if (ArmorSurface.hole(damage, width, height, depth, localX, localY)) {
                clear(image, x, y);
            } else if (diagonal <= cutWidth + 1 || edgeBite)
                if (n < cutChance * 0.92F) scar(image, x, y);
        });
    }

    private static void forEachPixel(NativeImage image, Rect rect, PixelConsumer consumer) {
        // Bounds are clamped to the image on all sides, so out-of-range coordinates are never
        // visited.
        int maxX = Math.min(image.m_84982_(), rect.x() + rect.w());
        int maxY = Math.min(image.m_85084_(), rect.y() + rect.h());
        for (int y = Math.max(0, rect.y()); y < maxY; y++)
            for (int x = Math.max(0, rect.x()); x < maxX; x++) consumer.accept(x, y);
    }

    private static void clear(NativeImage image, int x, int y) {
        // Zeroes only the top byte, alpha in ABGR32, keeping the colour bits so comparisons with
        // the source still see the pixel as changed.
        image.m_84988_(x, y, image.m_84985_(x, y) & 0x00FFFFFF);
    }

    private static void scar(NativeImage image, int x, int y) {
        // Darkens a visible pixel: red 200, green 180, blue 160 becomes 66, 45, 40; the floors
        // stop scars reaching pure black, and transparent pixels are left alone.
        int color = image.m_84985_(x, y);
        int alpha = FastColor.ABGR32.m_266503_(color);
        if (alpha <= 0) return;
        int red = Math.max(10, FastColor.ABGR32.m_266313_(color) / 3);
        int green = Math.max(8, FastColor.ABGR32.m_266446_(color) / 4);
        int blue = Math.max(8, FastColor.ABGR32.m_266247_(color) / 4);
        image.m_84988_(x, y, FastColor.ABGR32.m_266248_(alpha, blue, green, red));
    }

    private static void dimArcGlow(NativeImage image) {
        // Scans the whole image, not just the rectangles, dimming bright bluish pixels (blue >
        // 130, green > 80, red < 95): red 60, green 200, blue 255 becomes 12, 33, 51.
        for (int y = 0; y < image.m_85084_(); y++)
            for (int x = 0; x < image.m_84982_(); x++) {
                int color = image.m_84985_(x, y);
                int alpha = FastColor.ABGR32.m_266503_(color);
                if (alpha <= 0) continue;
                int red = FastColor.ABGR32.m_266313_(color);
                int green = FastColor.ABGR32.m_266446_(color);
                int blue = FastColor.ABGR32.m_266247_(color);
                if (blue > 130 && green > 80 && red < 95)
                    image.m_84988_(x, y, FastColor.ABGR32.m_266248_(alpha,
                            Math.max(24, blue / 5), Math.max(18, green / 6), Math.max(8, red / 5)));
            }
    }

    private static float noise(int x, int y, int seed) {
        // Integer hash with wrapping multiplies; the low 16 bits divided by 65535 give 0..1
        // inclusive, fixed per (x, y, seed).
        int value = x * 73428767 ^ y * 912931 ^ seed * 42349;
        value ^= value >>> 13;
        value *= 1274126177;
        return (value & 0xFFFF) / 65535F;
    }

    /**
     * Callback for forEachPixel, given absolute image coordinates.
     */
    private interface PixelConsumer { void accept(int x, int y); }
    /**
     * Region of the skin sheet in pixels, tagged with its armour part.
     */
    private record Rect(Mark85Part part, int x, int y, int w, int h, float damageStart, float damageEnd) {}
}
