package com.soldemex.ironmanmark85.entity;
import com.soldemex.ironmanmark85.item.FlightApproachPhysics;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitDocking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> ASSEMBLY_PERCENT =
            SynchedEntityData.m_135353_(Mark7SuitEntity.class, EntityDataSerializers.f_135028_);

    private int emergencyApproachTicks;
    private int closeAttachTicks;
    private int phaseTicks;
    private int launchDelay;
    private boolean cannonLaunch;
    private int recoveryTicks;
    private Vec3 smoothedTarget;
    private Vec3 previousDockPosition;
    private Vec3 previousDockTarget;
    private Vec3 curveControl;
    private Vec3 cachedRouteWaypoint;

    private boolean tickLaunchPrep(LivingEntity target, Mark85Part part) {
        if (launchDelay <= 0) {
            cannonLaunch = false;
            return false;
        }

        // startDelay keeps the value from before this tick's decrement, so the phase checks below
        // see 28 on the first tick while launchDelay already reads 27.
        int startDelay = launchDelay;
        launchDelay--;
        m_20242_(true);
        setSuitState(physicalCount(getPartMask()) > 1
                ? Mark7SuitState.COMPACT_FLIGHT : Mark7SuitState.CALLED);
        // Fill rises 2 per tick as launchDelay counts down: delay 28 gives 8, delay 0 gives 64,
        // then the clamp holds it to 6..38.
        int preparedPct = 8 + (28 - Math.min(28, launchDelay)) * 2;
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_(preparedPct, 6, 38));

        if (!cannonLaunch) {
            // 砲撃発射でない待機: 落下せず減速しながらその場で回転する。
            m_20256_(m_20184_().m_82490_(0.72).m_82520_(0.0, 0.018, 0.0));
            m_146922_(m_146908_() + 15.0F);
            return true;
        }

        Vec3 destination = physicalCount(getPartMask()) > 1
                ? target.m_20182_().m_82520_(0.0, target.m_6047_() ? 0.82 : 1.08, 0.0)
                : getAttachmentTarget(target, part);
        Vec3 diff = destination.m_82546_(m_20182_());
        double distance = diff.m_82553_();
        // If the suit already sits on the destination, the normalized diff would be undefined, so
        // the target's horizontal facing is used as the launch direction instead.
        Vec3 direction = distance > 0.001 ? diff.m_82541_() : horizontalLookFromYaw(target.m_146908_());

        // Three phases by remaining delay: above 16 the suit hovers and climbs, 9 to 16 it slows
        // and turns toward the target's yaw, 8 and below it fires toward the destination.
        if (startDelay > 16) {
            m_20256_(m_20184_().m_82490_(0.55).m_82520_(0.0, 0.078, 0.0));
            m_146922_(m_146908_() + 8.0F);
            m_146926_(Mth.m_14179_(0.22F, m_146909_(), -6.0F));
            // Only the first tick of a full 28-tick prep plays the lift-off burst, so a shorter
            // starting delay skips it.
            if (startDelay == 28 && m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.18, m_20189_(),
                        8, 0.16, 0.06, 0.16, 0.035);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12312_,
                        SoundSource.HOSTILE, 0.45F, 1.25F);
            }
        } else if (startDelay > 8) {
            m_20256_(m_20184_().m_82490_(0.34).m_82520_(0.0, 0.004, 0.0));
            m_146922_(rotateTowardYaw(m_146908_(), target.m_146908_(), 7.0F));
            m_146926_(Mth.m_14179_(0.18F, m_146909_(), 0.0F));
            if (m_9236_() instanceof ServerLevel serverLevel && f_19797_ % 2 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + partSparkHeight(part), m_20189_(),
                        2, 0.12, 0.1, 0.12, 0.02);
            }
        } else {
            Vec3 launchOrigin = m_20182_().m_82520_(0.0, partSparkHeight(part), 0.0);
            if (!rayClearOrBreakGlass(launchOrigin, destination, true)) {
                direction = obstacleAwareRoute(launchOrigin, destination, direction, target, part,
                        distance, physicalCount(getPartMask()) > 1);
            }
            direction = direction.m_82549_(localAvoidance(launchOrigin, direction,
                    physicalCount(getPartMask()) > 1).m_82490_(1.55));
            // Launch speed scales with distance and is clamped to 1.2..7.5; for example, 10 blocks
            // gives 3.6.
            double launchSpeed = Mth.m_14008_(distance * 0.36, 1.2, 7.5);
            Vec3 launchVelocity = direction.m_82556_() > 0.001
                    ? direction.m_82541_().m_82490_(launchSpeed) : Vec3.f_82478_;
            // The launch keeps 18% of the old motion, and the clamp below caps the blended result
            // at the same 7.5 as the launch speed.
            Vec3 launchDelta = m_20184_().m_82490_(0.18).m_82549_(launchVelocity.m_82490_(0.94));
            if (launchDelta.m_82553_() > 7.5) {
                launchDelta = launchDelta.m_82541_().m_82490_(7.5);
            }
            m_20256_(launchDelta);
            // atan2 in radians times 57.2957… converts to degrees, and the -90 aligns the entity's
            // yaw convention with the motion vector.
            m_146922_((float) (Mth.m_14136_(launchDelta.f_82481_, launchDelta.f_82479_) * 57.2957763671875) - 90.0F);
            m_146926_((float) Mth.m_14008_(-launchDelta.f_82480_ * 24.0, -58.0, 58.0));
            if (startDelay == 8) {
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11928_,
                        SoundSource.HOSTILE, 0.92F, 0.72F);
            }
            if (m_9236_() instanceof ServerLevel serverLevel) {
                Vec3 tail = m_20182_().m_82546_(direction.m_82490_(0.42));
                serverLevel.m_8767_(ParticleTypes.f_123744_, tail.f_82479_, tail.f_82480_ + partSparkHeight(part), tail.f_82481_,
                        2, 0.05, 0.05, 0.05, 0.035);
                serverLevel.m_8767_(ParticleTypes.f_123762_, tail.f_82479_, tail.f_82480_ + partSparkHeight(part), tail.f_82481_,
                        2, 0.05, 0.05, 0.05, 0.025);
            }
        }

        // The cannon flag clears on the tick the delay runs out, but this tick still returns true,
        // so normal flight starts next tick.
        if (launchDelay <= 0) {
            cannonLaunch = false;
        }
        // Both flags are set every prep tick so the server keeps pushing the scripted motion to
        // clients.
        f_19864_ = true;
        f_19812_ = true;
        return true;
    }

    private void tickCompactFlight(LivingEntity target) {
        // Suit version 43 flies as one whole suit and never goes through launch prep or splitting.
        if (suitVersion() == 43) {
            tickWholeSuitFlight(target);
            return;
        }
        if (tickLaunchPrep(target, Mark85Part.CHEST)) {
            return;
        }
        m_20242_(true);
        // The aim point is chest height, lower when the target is crouching, plus 0.85 ticks of
        // the target's current motion as lead.
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_6047_() ? 0.82 : 1.08, 0.0)
                .m_82549_(target.m_20184_().m_82490_(0.85));
        Vec3 diff = targetPos.m_82546_(m_20182_());
        double distance = diff.m_82553_();
        // Unfolding starts when the suit is close, when it is within 96 after 12 phase ticks, or
        // after 24 ticks regardless of distance, so the compact stage cannot last forever.
        if (distance < 22.0 || (phaseTicks > 12 && distance < 96.0) || phaseTicks > 24) {
            // 接近済みまたは時間切れ: その場で展開し、各パーツへ分離する。
            if (suitState() != Mark7SuitState.UNFOLDING && suitState() != Mark7SuitState.PART_SEPARATION) {
                setSuitState(Mark7SuitState.UNFOLDING);
                m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12056_, SoundSource.HOSTILE, 0.65F, 1.72F);
            }
            // Fill climbs 4 per phase tick from 28, capped at 64; for example, phase 5 gives 48.
            this.f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_(28 + phaseTicks * 4, 28, 64));
            Vec3 guide = targetPos.m_82549_(approachOffset(target, Mark85Part.CHEST).m_82490_(0.75)).m_82546_(m_20182_());
            Vec3 guidedDelta = m_20184_().m_82490_(0.56).m_82549_(guide.m_82490_(0.22));
            if (guidedDelta.m_82553_() > 1.85) guidedDelta = guidedDelta.m_82541_().m_82490_(1.85);
            m_20256_(guidedDelta);
            m_146922_(rotateTowardYaw(m_146908_(), target.m_146908_(), 18.0F));
            m_146926_(Mth.m_14179_(0.2F, m_146909_(), 0.0F));
            // After 6 phase ticks or within 8 blocks, the suit splits into separate parts; if no
            // parts are left, this entity is discarded.
            if (phaseTicks >= 6 || distance < 8.0) {
                setSuitState(Mark7SuitState.PART_SEPARATION);
                splitIntoSingleParts();
                if (getPartMask() == 0) m_146870_();
                return;
            }
            if (m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.72, m_20189_(),
                        2, 0.10, 0.10, 0.10, 0.015);
                if (f_19797_ % 4 == 0) {
                    serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.82, m_20189_(),
                            2, 0.16, 0.16, 0.16, 0.02);
                }
            }
            f_19864_ = true;
            return;
        }

        setSuitState(Mark7SuitState.COMPACT_FLIGHT);
        // Transform fill grows as the suit closes in: 180 blocks or more gives 6, 100 gives 15.6,
        // which rounds to 16, and the result is clamped to 36.
        double transform = 6.0 + (180.0 - Math.min(180.0, distance)) * 0.12;
        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, Mth.m_14045_((int) Math.round(transform), 6, 36));
        Vec3 control = compactControlPoint(target, targetPos);
        Vec3 guide = quadratic(m_20182_(), control, targetPos, 0.40);
        Vec3 route = guide.m_82546_(m_20182_());
        Vec3 bodyOrigin = m_20182_().m_82520_(0.0, 0.72, 0.0);
        route = obstacleAwareRoute(bodyOrigin, targetPos, route, target, Mark85Part.CHEST,
                distance, true);
        route = route.m_82549_(localAvoidance(bodyOrigin, route, true).m_82490_(1.45));
        // A target that has fallen more than 2.5 blocks raises both the speed and the cap by 1.55.
        double urgency = target.f_19789_ > 2.5F ? 1.55 : 1.0;
        double speed = Mth.m_14008_(distance * 0.30, 4.2, 11.6) * urgency;
        Vec3 desired = route.m_82556_() > 0.001 ? route.m_82541_().m_82490_(speed) : Vec3.f_82478_;
        // The new velocity keeps 62% of the old motion, which smooths out direction changes
        // between ticks.
        Vec3 nextVelocity = m_20184_().m_82490_(0.62).m_82549_(desired.m_82490_(0.38));
        double maxSpeed = 12.4 * urgency;
        if (nextVelocity.m_82553_() > maxSpeed) nextVelocity = nextVelocity.m_82541_().m_82490_(maxSpeed);
        m_20256_(nextVelocity);
        m_146922_((float) (Mth.m_14136_(nextVelocity.f_82481_, nextVelocity.f_82479_) * 57.2957763671875) - 90.0F);
        m_146926_((float) Mth.m_14008_(-nextVelocity.f_82480_ * 20.0, -54.0, 54.0));

        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.72, m_20189_(),
                    2, 0.10, 0.10, 0.10, 0.015);
            if (f_19797_ % 4 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.82, m_20189_(),
                        2, 0.16, 0.16, 0.16, 0.02);
            }
        }
        f_19864_ = true;
    }

    private void flyTo(LivingEntity target) {
        if (tickLaunchPrep(target, primaryPart())) return;
        Mark85Part part = primaryPart();
        Vec3 basePos = getAttachmentTarget(target, part);
        Vec3 attachmentNow = basePos;
        // Contact distance is measured to the raw attachment point, before any lead or smoothing,
        // so docking checks follow the true target.
        double dockingContactDistance = m_20182_().m_82554_(attachmentNow);
        // The swept test catches a fast part that passed through the attachment point between
        // ticks, which a distance check alone would miss. It counts only if no collider block lies
        // along that path.
        boolean swept = SuitDocking.crosses(previousDockPosition, m_20182_(),
                previousDockTarget, attachmentNow, 0.48);
        boolean sweptClear = swept
                && m_9236_().m_45547_(new ClipContext(previousDockPosition, m_20182_(),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).m_6662_()
                        == HitResult.Type.MISS;
        // The previous position and target must be stored after the swept test and before any
        // early return, or the next tick would test against stale points.
        previousDockPosition = m_20182_();
        previousDockTarget = attachmentNow;
        // 対象の移動量を距離に応じて先読みし、目標位置へ加える。
        Vec3 relativeVelocity = target.m_20184_();
        // Lead grows with distance: no lead within 2 blocks, full 2.1 ticks of target motion at
        // 19.5 or more.
        double assistGain = Mth.m_14008_((dockingContactDistance - 2.0) * 0.12, 0.0, 2.1);
        basePos = basePos.m_82549_(relativeVelocity.m_82490_(assistGain));
        // Smoothing tightens to 0.80 under 3 blocks so the target point follows the wearer closely
        // during docking.
        smoothedTarget = smoothedTarget == null ? basePos
                : lerp(smoothedTarget, basePos, dockingContactDistance < 3.0 ? 0.80 : 0.42);
        Vec3 diff = smoothedTarget.m_82546_(m_20182_());
        double distance = diff.m_82553_();
        boolean clearDock = distance < 3.0
                && m_9236_().m_45547_(new ClipContext(m_20182_(), attachmentNow,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).m_6662_()
                        == HitResult.Type.MISS;
        // Close contact must hold for two consecutive ticks, while a clear swept pass attaches at
        // once. Any tick that qualifies for neither resets the counter.
        if (sweptClear || (dockingContactDistance < 0.45 && clearDock)) {
            closeAttachTicks++;
            // 前tickからの移動で装着点を通過したか、近接状態が2tick続いたら装着する。
            if (sweptClear || closeAttachTicks >= 2) {
                attachTo(target, getPartMask());
                return;
            }
        } else {
            closeAttachTicks = 0;
        }
        Mark7SuitState phase;
        if (distance > 13.0) phase = Mark7SuitState.HIGH_SPEED_APPROACH;
        else if (distance > 2.8) phase = Mark7SuitState.CURVE_ALIGN;
        else phase = Mark7SuitState.ATTACHING;
        setSuitState(phase);

        this.f_19804_.m_135381_(ASSEMBLY_PERCENT, switch (phase) {
            case HIGH_SPEED_APPROACH -> Mth.m_14045_((int) (34.0 + (70.0 - Math.min(70.0, distance)) * 0.45), 34, 62);
            case CURVE_ALIGN -> Mth.m_14045_((int) (64.0 + (13.0 - Math.min(13.0, distance)) * 1.85), 64, 88);
            case ATTACHING -> 92;
            default -> assemblyPercent();
        });

        Vec3 flightOrigin = m_20182_().m_82520_(0.0, partSparkHeight(part), 0.0);
        // The look-ahead ray is capped at 12 blocks toward the smoothed target.
        Vec3 lookPoint = flightOrigin.m_82549_(smoothedTarget.m_82546_(flightOrigin).m_82541_().m_82490_(Math.min(12.0, flightOrigin.m_82554_(smoothedTarget))));
        BlockHitResult forward = m_9236_().m_45547_(
                new ClipContext(flightOrigin, lookPoint,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this));
        // Glass in the way is broken and does not count as a heavy obstacle; any other block does.
        boolean heavyObstacle = forward.m_6662_() == HitResult.Type.BLOCK && !breakGlass(forward.m_82425_());

        Vec3 nominalControl = curveControlPoint(target, part, smoothedTarget, distance);
        // The curve control point moves 22% per tick toward its nominal spot so the path does not
        // jump.
        curveControl = curveControl == null ? nominalControl : lerp(curveControl, nominalControl, 0.22);
        double controlT = switch (phase) {
            case HIGH_SPEED_APPROACH -> 0.38;
            case CURVE_ALIGN -> 0.56;
            default -> 0.78;
        };
        Vec3 guide = quadratic(m_20182_(), curveControl, smoothedTarget, controlT);
        boolean dockingGuidance = distance < 2.6;
        // Under 2.6 blocks the Bezier curve is skipped and the suit steers straight at the target.
        if (dockingGuidance) guide = smoothedTarget;
        Vec3 toGuide = guide.m_82546_(m_20182_());

        Vec3 route = toGuide;
        if (distance > 3.5 || heavyObstacle) {
            route = obstacleAwareRoute(flightOrigin, smoothedTarget, route, target, part, distance, false);
        }
        route = route.m_82549_(localAvoidance(flightOrigin, route, false).m_82490_(1.25));
        boolean pursuing = target.f_19789_ > 2.5F || emergencyApproachTicks > 0;
        double pursuitMultiplier = pursuing ? 1.62 : 1.0;
        double speed = Mth.m_14008_(distance * (phase == Mark7SuitState.ATTACHING ? 1.08 : speedFactor(part)),
                phase == Mark7SuitState.ATTACHING ? 0.58 : minSpeed(part),
                phase == Mark7SuitState.ATTACHING ? 2.35 : maxSpeed(part)) * pursuitMultiplier;
        if (cachedRouteWaypoint != null) {
            double turn = m_20184_().m_82541_().m_82526_(route.m_82541_());
            // Speed is capped for the upcoming turn using the distance to the cached waypoint and
            // the cosine between the current heading and the route.
            speed = Math.min(speed, FlightApproachPhysics.cornerSpeed(
                    cachedRouteWaypoint.m_82554_(m_20182_()), turn));
        }
        Vec3 desired = route.m_82556_() > 0.001 ? route.m_82541_().m_82490_(speed) : Vec3.f_82478_;
        Vec3 current = m_20184_();
        double currentSpeed = current.m_82553_();
        // Drag has a linear part and a quadratic part; at speed 2 it is 0.036 + 0.112 = 0.148
        // against the motion.
        Vec3 aerodynamicDrag = currentSpeed > 0.001
                ? current.m_82541_().m_82490_(-(0.018 * currentSpeed
                        + 0.028 * currentSpeed * currentSpeed))
                : Vec3.f_82478_;
        double gain = phase == Mark7SuitState.ATTACHING ? 0.66
                : phase == Mark7SuitState.CURVE_ALIGN ? 0.46 : 0.32;
        current = current.m_82549_(desired.m_82546_(current).m_82490_(gain)).m_82549_(aerodynamicDrag);
        // When the dock path is clear, the suit matches the target's velocity and closes 55% of
        // the gap, overriding the steering result.
        if (phase == Mark7SuitState.ATTACHING && clearDock) {
            Vec3 gap = attachmentNow.m_82546_(m_20182_());
            current = target.m_20184_().m_82549_(gap.m_82490_(0.55));
            recoveryTicks = 0;
        }
        if (f_19862_ || f_19863_) {
            // 衝突時は反転・減速して少し浮き上がり、固体から押し出す。
            current = current.m_82542_(-0.18, f_19863_ ? -0.12 : 0.64, -0.18).m_82520_(0.0, 0.16, 0.0);
            playCollisionSound(0.22F, 0.82F);
            nudgeOutOfSolid();
        }
        // The cap is applied after the collision response so that a rebound cannot exceed it.
        double maxSpeed = phase == Mark7SuitState.HIGH_SPEED_APPROACH ? maxSpeed(part) + 1.7 : maxSpeed(part) + 0.72;
        maxSpeed *= pursuitMultiplier;
        if (current.m_82553_() > maxSpeed) current = current.m_82541_().m_82490_(maxSpeed);
        current = recoverStalledFlight(current, route);
        current = safeFlightMotion(current);
        m_20256_(current);
        m_146922_(rotateTowardYaw(m_146908_(), (float) (Mth.m_14136_(current.f_82481_, current.f_82479_) * 57.2957763671875) - 90.0F, 12.0F));
        m_146926_(Mth.m_14179_(0.2F, m_146909_(), (float) Mth.m_14008_(-current.f_82480_ * 32.0, -55.0, 55.0)));
        f_19812_ = true;
        f_19864_ = true;

        if (m_9236_() instanceof ServerLevel serverLevel) {
            Vec3 trail = current.m_82556_() > 0.001 ? m_20182_().m_82546_(current.m_82541_().m_82490_(0.28)) : m_20182_();
            serverLevel.m_8767_(ParticleTypes.f_123810_, trail.f_82479_, trail.f_82480_ + partSparkHeight(part), trail.f_82481_,
                    1, 0.045, 0.045, 0.045, 0.0);
            if (f_19797_ % 3 == 0) {
                serverLevel.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + partSparkHeight(part), m_20189_(),
                        1, 0.10, 0.10, 0.10, 0.015);
            }
            // The sound phase is offset by part ordinal so parts flying together don't all play on
            // the same tick.
            if (f_19797_ % 18 == part.ordinal() % 6) {
                serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11677_,
                        SoundSource.HOSTILE, 0.16F, 1.35F + part.ordinal() * 0.04F);
            }
        }
    }

    /**
     * Returns true only if the block was one of the listed glass types and was destroyed, with
     * drops; anything else is left in place.
     */
    private boolean breakGlass(BlockPos position) {
        BlockState state = m_9236_().m_8055_(position);
        if (!state.m_60713_(Blocks.f_50058_) && !state.m_60713_(Blocks.f_50185_) && !state.m_60713_(Blocks.f_152498_)
                && !state.m_60713_(Blocks.f_50147_) && !state.m_60713_(Blocks.f_50303_)) return false;
        m_9236_().m_46953_(position, true, this);
        m_9236_().m_5594_(null, position, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.0F, 1.2F);
        return true;
    }

}
