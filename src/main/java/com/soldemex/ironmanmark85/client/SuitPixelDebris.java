/*
 * Spawns colored chip particles when a nearby suit loses durability, by comparing each entity's
 * per-part durability ratios with the previous client tick. For up to 128 living entities within
 * 48 blocks, it samples texture, ratios and deployed mask into `history`, keyed by UUID. For each
 * part that was deployed last tick and whose ratio fell, it asks `Mark85DamageTexture` for the
 * lost pixel colors and emits one particle per color near that part. `history` is cleared on a
 * level change and pruned to entities seen this tick, and at most 72 particles spawn per tick.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.client.render.Mark85DamageTexture;
import com.soldemex.ironmanmark85.client.render.SuitTextures;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.TonyStarkEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Creates destructive-layer pixel particles from authoritative suit durability. */
@Mod.EventBusSubscriber(modid = "ironmanmark85", value = Dist.CLIENT)
public final class SuitPixelDebris {
    /**
     * Snapshot of one entity's texture, per-part ratios indexed by ordinal, and deployed-part
     * mask.
     */
    private record Sample(ResourceLocation texture, float[] ratios, int mask) {
    }

    private static final Map<UUID, Sample> history = new HashMap<>();
    private static Object world;

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the comparison happens once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // A new level clears `history`, so samples are never compared across levels.
        if (world != mc.f_91073_) {
            history.clear();
            world = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // `budget` is shared by all entities each tick. `tracked` advances only for living
        // entities in range, so in-range entities past the 128th get no sample and lose their
        // history entry in the prune.
        int budget = 72;
        int tracked = 0;
        final HashSet<UUID> present = new HashSet<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof LivingEntity living) || living.m_20280_(mc.f_91074_) > 2304.0D
                    || tracked++ >= 128) {
                continue;
            }
            final ItemStack stack = living instanceof TonyStarkEntity tony
                    ? tony.getSuitStack() : Mark85Data.equipped(living);
            final boolean independent = living instanceof Mark7SuitEntity;
            // Only `Mark7SuitEntity` reads durability from itself; others need a non-empty stack
            // in mode 0, or their history entry is dropped.
            if (!independent && (stack.m_41619_() || Mark85Data.mode(stack) != 0)) {
                history.remove(living.m_20148_());
                continue;
            }
            final Mark7SuitEntity shell = independent ? (Mark7SuitEntity) living : null;
            final ResourceLocation texture = independent
                    ? SuitTextures.forVersion(shell.suitVersion()) : SuitTextures.forStack(stack);
            // The bit layouts differ: `Mark7SuitEntity` uses its own mask and `maskFor` bits,
            // while stacks use `1 << ordinal`.
            int mask = independent ? shell.getPartMask() : 0;
            final float[] ratios = new float[Mark85Part.values().length];
            for (Mark85Part part : Mark85Part.values()) {
                ratios[part.ordinal()] = independent ? shell.durabilityRatio(part)
                        : Mark85Data.partRatio(stack, part);
                if (!independent && Mark85Data.partDeployed(stack, part)) {
                    mask |= 1 << part.ordinal();
                }
            }
            present.add(living.m_20148_());
            // The new sample is always stored, even when no particles follow.
            final Sample previous = history.put(living.m_20148_(), new Sample(texture, ratios, mask));
            // No particles on the first sample, after a texture change, or while
            // `TemporalPlayback.rewinds` is true.
            if (previous == null || !previous.texture.equals(texture)
                    || TemporalPlayback.rewinds(living)) {
                continue;
            }
            for (Mark85Part part : Mark85Part.values()) {
                final int bit = independent ? Mark7SuitEntity.maskFor(part) : 1 << part.ordinal();
                // Skips the arc reactor, parts not deployed last tick, ratios that did not fall,
                // and an exhausted budget.
                if (part == Mark85Part.ARC_REACTOR || (previous.mask & bit) == 0
                        || ratios[part.ordinal()] >= previous.ratios[part.ordinal()] || budget <= 0) {
                    continue;
                }
                final int[] colors = Mark85DamageTexture.lostPixelColors(part,
                        previous.ratios[part.ordinal()], ratios[part.ordinal()], texture);
                // Arms sit 0.35 and legs 0.15 to either side, the helmet at 0.88 of the height,
                // legs at 0.25, and other parts at 0.65.
                final double side = part == Mark85Part.LEFT_ARM ? 0.35D : part == Mark85Part.RIGHT_ARM ? -0.35D
                        : part == Mark85Part.LEFT_LEG ? 0.15D : part == Mark85Part.RIGHT_LEG ? -0.15D : 0.0D;
                final double height = part == Mark85Part.HELMET ? living.m_20206_() * 0.88D
                        : part == Mark85Part.LEFT_LEG || part == Mark85Part.RIGHT_LEG
                        ? living.m_20206_() * 0.25D : living.m_20206_() * 0.65D;
                final double angle = Math.toRadians(living.f_20883_);
                // The side offset is rotated by the entity's angle around the vertical axis.
                final Vec3 point = living.m_20182_().m_82520_(Math.cos(angle) * side,
                        height, Math.sin(angle) * side);
                for (int color : colors) {
                    // The budget is checked per particle, so a part's chips can be cut off
                    // partway.
                    if (budget-- <= 0) {
                        break;
                    }
                    mc.f_91061_.m_107344_(new Chip(mc.f_91073_, point, living.m_20184_(), color));
                }
            }
        }
        history.keySet().retainAll(present);
    }

    private static final class Chip extends TextureSheetParticle {
        private Chip(final ClientLevel level, final Vec3 point, final Vec3 motion, final int color) {
            super(level, point.f_82479_, point.f_82480_, point.f_82481_);
            // A white sprite, so the tint alone decides the chip's color.
            m_108337_(Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_)
                    .apply(ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete")));
            // Low byte goes to the first color field, then the next two bytes in order; the colors
            // from `lostPixelColors` are read in that layout.
            this.f_107227_ = (color & 0xFF) / 255.0F;
            this.f_107228_ = ((color >> 8) & 0xFF) / 255.0F;
            this.f_107229_ = ((color >> 16) & 0xFF) / 255.0F;
            // Size between 0.018 and 0.030, life value 16 to 27.
            this.f_107663_ = 0.018F + this.f_107223_.m_188501_() * 0.012F;
            this.f_107225_ = 16 + this.f_107223_.m_188503_(12);
            this.f_107226_ = 0.65F;
            this.f_172258_ = 0.96F;
            // Half the entity's velocity, plus up to 0.11 of random sideways spread and an upward
            // push of 0.08 to 0.23.
            this.f_107215_ = motion.f_82479_ * 0.5D + (this.f_107223_.m_188500_() - 0.5D) * 0.22D;
            this.f_107216_ = motion.f_82480_ * 0.5D + 0.08D + this.f_107223_.m_188500_() * 0.15D;
            this.f_107217_ = motion.f_82481_ * 0.5D + (this.f_107223_.m_188500_() - 0.5D) * 0.22D;
        }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107430_;
        }
    }
}
