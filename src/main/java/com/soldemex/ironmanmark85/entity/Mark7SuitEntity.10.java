package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import java.util.EnumMap;
import java.util.UUID;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Suit body whose parts fly to a wearer; per-part durability is cached in storedDurabilities,
 * keyed by Mark85Part.
 */
public final class Mark7SuitEntity extends PathfinderMob {
    private UUID ownerUuid;
    private final EnumMap<Mark85Part, Integer> storedDurabilities = new EnumMap<>(Mark85Part.class);

    private Vec3 compactControlPoint(LivingEntity wearer, Vec3 target) {
        Vec3 mid = this.m_20182_().m_82549_(target).m_82490_(0.5D);
        Vec3 forward = horizontalLookFromYaw(wearer.m_146908_());
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        double distance = this.m_20182_().m_82554_(target);
        // Picks a stable side per owner from the UUID's low bit, so one owner's parts always bow
        // the same way; no owner bows right.
        double side = ownerUuid == null ? 1.0D : (ownerUuid.getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        // Sideways bow is 18% of distance clamped to 1.4..6.0 and lift is 8% clamped to 1.2..4.0;
        // at distance 20 that is 3.6 sideways and 1.6 up.
        return mid
            .m_82549_(right.m_82490_(side * Mth.m_14008_(distance * 0.18D, 1.4D, 6.0D)))
            .m_82520_(0.0D, Mth.m_14008_(distance * 0.08D, 1.2D, 4.0D), 0.0D);
    }

    private Vec3 curveControlPoint(LivingEntity wearer, Mark85Part part, Vec3 target, double distance) {
        Vec3 mid = this.m_20182_().m_82549_(target).m_82490_(0.5D);
        Vec3 forward = horizontalLookFromYaw(wearer.m_146908_());
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        Vec3 sideApproach = approachOffset(wearer, part);
        // Bend is 16% of distance clamped to 0.35..3.8, scaled by curveSign, so the chest flies
        // straight (sign 0) and left and right parts mirror each other.
        double bend = Mth.m_14008_(distance * 0.16D, 0.35D, 3.8D) * curveSign(part);
        double height = part == Mark85Part.HELMET ? 0.72D : part == Mark85Part.LEFT_LEG || part == Mark85Part.RIGHT_LEG ? 0.18D : 0.42D;
        return mid
            .m_82549_(right.m_82490_(bend))
            .m_82549_(sideApproach.m_82490_(0.55D))
            .m_82549_(forward.m_82490_(-0.28D))
            .m_82520_(0.0D, height, 0.0D);
    }

    /**
     * Quadratic Bezier: at progress 0 this is start, at 1 it is end, and control only pulls the
     * middle; at 0.5 the weights are 0.25, 0.5, 0.25.
     */
    private static Vec3 quadratic(Vec3 start, Vec3 control, Vec3 end, double progress) {
        double inv = 1.0D - progress;
        return start.m_82490_(inv * inv)
            .m_82549_(control.m_82490_(2.0D * inv * progress))
            .m_82549_(end.m_82490_(progress * progress));
    }

    private static Vec3 lerp(Vec3 start, Vec3 end, double progress) {
        return new Vec3(
            Mth.m_14139_(progress, start.f_82479_, end.f_82479_),
            Mth.m_14139_(progress, start.f_82480_, end.f_82480_),
            Mth.m_14139_(progress, start.f_82481_, end.f_82481_)
        );
    }

    /**
     * Wraps the difference into -180..180 before clamping, so a turn from 170 to -170 goes 20
     * degrees the short way, at most maxTurn per call.
     */
    private static float rotateTowardYaw(float current, float target, float maxTurn) {
        float delta = Mth.m_14177_(target - current);
        return current + Mth.m_14036_(delta, -maxTurn, maxTurn);
    }

    private static double attachDistance(Mark85Part part) {
        return switch (part) {
            case HELMET -> 1.04D;
            case ARC_REACTOR -> 1.04D;
            case LEFT_ARM, RIGHT_ARM -> 1.16D;
            default -> 1.24D;
        };
    }

    private static double speedFactor(Mark85Part part) {
        return switch (part) {
            case HELMET -> 0.66D;
            case ARC_REACTOR -> 0.66D;
            case LEFT_ARM, RIGHT_ARM -> 0.60D;
            default -> 0.56D;
        };
    }

    private static double minSpeed(Mark85Part part) {
        // Only the chest gets the lower minimum; every other part, including the default case,
        // uses 5.68.
        return part == Mark85Part.CHEST ? 5.20D : 5.68D;
    }

    private static double maxSpeed(Mark85Part part) {
        return switch (part) {
            case HELMET -> 32.5D;
            case ARC_REACTOR -> 32.5D;
            case LEFT_ARM, RIGHT_ARM -> 31.2D;
            case LEFT_LEG, RIGHT_LEG -> 30.0D;
            default -> 29.4D;
        };
    }

    private static double curveSign(Mark85Part part) {
        return switch (part) {
            case HELMET -> 0.42D;
            case ARC_REACTOR -> -0.42D;
            case LEFT_ARM, LEFT_LEG -> -1.0D;
            case RIGHT_ARM, RIGHT_LEG -> 1.0D;
            default -> 0.0D;
        };
    }

    private static double partSparkHeight(Mark85Part part) {
        return switch (part) {
            case HELMET -> 1.25D;
            case LEFT_LEG, RIGHT_LEG -> 0.35D;
            default -> 0.80D;
        };
    }

    /**
     * Uses the game's yaw convention: yaw 0 faces +Z and yaw 90 faces -X.
     */
    private static Vec3 horizontalLookFromYaw(float yawDegrees) {
        return new Vec3(-Math.sin(Math.toRadians(yawDegrees)), 0.0D, Math.cos(Math.toRadians(yawDegrees)));
    }

    private int maxDurabilityFor(Mark85Part part) {
        // Scales the part's base durability by 14 for suit version 43 and by 12 otherwise, never
        // below 1.
        return Math.max(1, (int) Math.round(part.maxDurability() * (suitVersion() == 43 ? 14.0D : 12.0D)));
    }

    private int storedDurabilityFor(Mark85Part part, ItemStack stack) {
        Integer stored = storedDurabilities.get(part);
        int max = Mark85Data.getMaxPartDurability(stack, part);
        if (stored != null) {
            return Mth.m_14045_(stored, 0, max);
        }
        // With exactly one bit in the part mask, the single-part durability value stands in for an
        // empty cache, if it is not negative.
        if (Integer.bitCount(getPartMask()) == 1 && primaryPart() == part && partDurability() >= 0) {
            return Mth.m_14045_(partDurability(), 0, max);
        }
        // Nothing stored for this part: derive it from the entity's remaining health.
        float healthRatio = Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.05F, 1.0F);
        return Math.max(1, Math.round(max * healthRatio));
    }

    /**
     * Same lookup as storedDurabilityFor, but caps by the suit's own maximum instead of the item
     * stack's.
     */
    private int storedDurabilityForLoose(Mark85Part part) {
        Integer stored = storedDurabilities.get(part);
        int max = maxDurabilityFor(part);
        if (stored != null) {
            return Mth.m_14045_(stored, 0, max);
        }
        if (Integer.bitCount(getPartMask()) == 1 && primaryPart() == part && partDurability() >= 0) {
            return Mth.m_14045_(partDurability(), 0, max);
        }
        // Nothing stored for this part: derive it from the entity's remaining health.
        float healthRatio = Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.05F, 1.0F);
        return Math.max(1, Math.round(max * healthRatio));
    }
}
