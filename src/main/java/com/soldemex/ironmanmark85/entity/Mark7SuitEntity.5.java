package com.soldemex.ironmanmark85.entity;
import com.soldemex.ironmanmark85.item.Mark85Part;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Mark7SuitEntity extends PathfinderMob {
    private Vec3 cachedRouteWaypoint;
    private Vec3 cachedRouteDestination;
    private int routeCacheTicks;

    private final ArrayDeque<Vec3> routePoints = new ArrayDeque<>();
    private Vec3 previousFlightPosition;
    private int stalledFlightTicks;
    private int recoveryTicks;
    private Vec3 recoveryDirection = Vec3.f_82478_;

    private Vec3 obstacleAwareRoute(Vec3 start, Vec3 end, Vec3 desiredMotion, LivingEntity target, Mark85Part part,
                                    double distance, boolean maintainHeight) {
        // Far goals are clamped to a point 12 blocks along the same heading, and distance is set
        // to match. This bounds the grid search and the bypass radii.
        if (start.m_82557_(end) > 12.0 * 12.0) {
            end = start.m_82549_(end.m_82546_(start).m_82541_().m_82490_(12.0));
            distance = 12.0;
        }

        // If the goal is almost reached, or the line to it is clear, the desired motion is used
        // unchanged. Any cached route is dropped so it cannot steer the entity later.
        if (end.m_82557_(start) < 0.04 || clearFlightSegment(this.m_20182_(), end)) {
            this.clearRouteCache();
            return desiredMotion;
        }

        // The cached path is reused only while its destination is within 4 blocks of the current
        // one (squared distance below 16) and ticks remain. Points within 0.6 blocks (0.36
        // squared) count as reached and are popped.
        if (!this.routePoints.isEmpty() && this.cachedRouteDestination != null
            && this.cachedRouteDestination.m_82557_(end) < 16.0 && this.routeCacheTicks > 0) {
            while (!this.routePoints.isEmpty() && this.routePoints.peekFirst().m_82557_(this.m_20182_()) < 0.36) {
                this.routePoints.removeFirst();
            }
            if (!this.routePoints.isEmpty() && clearFlightSegment(this.m_20182_(), this.routePoints.peekFirst())) {
                this.cachedRouteWaypoint = this.routePoints.peekFirst();
                this.routeCacheTicks--;
                return this.cachedRouteWaypoint.m_82546_(this.m_20182_());
            }
        }
        // This is the second cache tier: the single stored waypoint, checked again for free space
        // and line of sight because blocks may have changed since it was stored.
        if (this.routeCacheTicks > 0 && this.cachedRouteWaypoint != null && this.cachedRouteDestination != null
            && this.cachedRouteDestination.m_82557_(end) < 16.0 && this.cachedRouteWaypoint.m_82557_(this.m_20182_()) > 0.36
            && flightSpaceClear(this.cachedRouteWaypoint, maintainHeight ? 0.75 : 0.45)
            && clearFlightSegment(this.m_20182_(), this.cachedRouteWaypoint)) {
            this.routeCacheTicks--;
            return this.cachedRouteWaypoint.m_82546_(this.m_20182_());
        }

        this.clearRouteCache();
        Vec3 maze = this.findMazeWaypoint(start, end, target, part, distance, maintainHeight);
        if (maze != null) {
            Vec3 route = maze.m_82546_(this.m_20182_());
            if (route.m_82556_() > 0.001) {
                this.cachedRouteWaypoint = maze;
                this.cachedRouteDestination = end;
                // A fresh maze result is trusted for 40 calls before a new search is forced. Each
                // reuse above counts down one.
                this.routeCacheTicks = 40;
                return route;
            }
        }

        Vec3 bypass = this.findBypassPoint(start, end, target, part, distance, maintainHeight);
        // No scored candidate was clear of collisions, so a fixed detour is built instead:
        // forward, to the curve side, and upward. It is not checked for collisions.
        if (bypass == null) {
            Vec3 direct = end.m_82546_(start);
            Vec3 forward = direct.m_82556_() > 0.001 ? direct.m_82541_()
                : horizontalLookFromYaw(target.m_146908_());
            Vec3 side = horizontalSide(forward, target);
            double forwardOffset = Math.min(5.0, Math.max(1.4, distance * 0.08));
            double sideOffset = curveSign(part) * (maintainHeight ? 5.0 : 2.8);
            double rise = maintainHeight ? 7.5 : 4.5;
            bypass = start.m_82549_(forward.m_82490_(forwardOffset))
                .m_82549_(side.m_82490_(sideOffset))
                .m_82520_(0.0, rise, 0.0);
        }
        Vec3 result = bypass.m_82546_(this.m_20182_());
        // If the bypass cannot see the goal, the step is bent toward the next bypass, or toward
        // the goal, by a short fixed length. The main heading still points at the first bypass.
        if (!rayClearOrBreakGlass(bypass, end, false)) {
            Vec3 secondBypass = this.findBypassPoint(bypass, end, target, part,
                Math.max(4.0, bypass.m_82554_(end)), maintainHeight);
            // The second bypass is followed only while the first leg is clear. Otherwise the step
            // leans straight toward the goal.
            if (secondBypass != null && rayClearOrBreakGlass(start, bypass, false)) {
                Vec3 delta = secondBypass.m_82546_(bypass);
                if (delta.m_82556_() > 0.001) {
                    result = result.m_82549_(delta.m_82541_().m_82490_(maintainHeight ? 1.65 : 1.05));
                }
            } else {
                Vec3 exit = end.m_82546_(bypass);
                if (exit.m_82556_() > 0.001) {
                    result = result.m_82549_(exit.m_82541_().m_82490_(maintainHeight ? 1.15 : 0.75));
                }
            }
        }
        return result;
    }

    private Vec3 findBypassPoint(Vec3 start, Vec3 end, LivingEntity target, Mark85Part part, double distance,
                                 boolean maintainHeight) {
        Vec3 toTarget = end.m_82546_(start);
        Vec3 forward = toTarget.m_82556_() > 0.001 ? toTarget.m_82541_()
            : horizontalLookFromYaw(target.m_146908_());
        Vec3 side = horizontalSide(forward, target);
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // When nothing blocks the line, the candidates are placed around the midpoint between
        // start and end.
        Vec3 hitPos = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : start.m_82549_(end).m_82490_(0.5);
        // Example: at distance 40 in height mode, the radius is 4.4, clamped to 5.0. Without
        // height mode it is 6.4, which stays inside the 2.2 to 7.6 range.
        double radius = maintainHeight ? Mth.m_14008_(distance * 0.11, 5.0, 14.0)
            : Mth.m_14008_(distance * 0.16, 2.2, 7.6);
        // A zero curve sign would make every side offset zero, so it is replaced by 1.
        double preferred = curveSign(part) == 0.0 ? 1.0 : curveSign(part);
        // Offset 0 is tried first and the two sides alternate. Strict "<" in the scoring keeps the
        // earliest candidate on a tie.
        double[] sides = {0.0, preferred * radius * 0.58, -preferred * radius * 0.58,
            preferred * radius, -preferred * radius, preferred * radius * 1.75,
            -preferred * radius * 1.75, preferred * radius * 2.45, -preferred * radius * 2.45};
        double[] lifts = maintainHeight
            ? new double[] {4.0, 7.0, 10.5, 14.5, 18.0, 2.0, -1.2, -2.8}
            : new double[] {2.0, 4.0, 6.8, 9.8, 13.0, 0.6, -1.2, -2.6};
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        for (double lift : lifts) {
            for (double sideOffset : sides) {
                Vec3 candidate = hitPos.m_82549_(forward.m_82490_(maintainHeight ? 3.2 : 1.8))
                    .m_82549_(side.m_82490_(sideOffset))
                    .m_82520_(0.0, lift, 0.0);
                if (!flightSpaceClear(candidate, maintainHeight ? 0.75 : 0.45)) {
                    continue;
                }
                boolean clearEntry = rayClearOrBreakGlass(start, candidate, false);
                boolean clearExit = rayClearOrBreakGlass(candidate, end, false);
                double score = 0.0;
                score += candidate.m_82554_(start) * 0.52;
                score += candidate.m_82554_(end) * 0.30;
                score += Math.abs(lift) * 0.25;
                score += Math.abs(sideOffset) * 0.10;
                // Blocked entry or exit adds a penalty instead of rejecting the candidate. Only
                // candidates with no free space at all are discarded.
                if (!clearEntry) {
                    score += 22.0;
                }
                if (!clearExit) {
                    score += 18.0;
                }
                score -= clearanceBonus(candidate) * 1.6;
                if (clearExit && clearEntry) {
                    score -= maintainHeight ? 14.0 : 9.0;
                }
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private Vec3 localAvoidance(Vec3 start, Vec3 desired, boolean maintainHeight) {
        if (desired.m_82556_() < 0.001) {
            return Vec3.f_82478_;
        }

        Vec3 forward = desired.m_82541_();
        // This is the horizontal perpendicular of forward. For pure vertical motion it is zero, so
        // a fixed X axis is used instead.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        if (side.m_82556_() < 0.001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.m_82541_();
        }
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        double sense = maintainHeight ? 3.6 : 2.25;
        Vec3 push = Vec3.f_82478_;
        Vec3[] dirs = new Vec3[] {
            forward,
            forward.m_82549_(side.m_82490_(0.45)).m_82541_(),
            forward.m_82549_(side.m_82490_(-0.45)).m_82541_(),
            forward.m_82549_(up.m_82490_(0.38)).m_82541_(),
            forward.m_82549_(up.m_82490_(-0.32)).m_82541_()
        };
        for (Vec3 dir : dirs) {
            BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(dir.m_82490_(sense)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                continue;
            }
            // A hit that breakGlass accepts adds no push.
            if (breakGlass(hit.m_82425_())) {
                continue;
            }
            // Closeness is 0 at the end of the probe and 1 at the start. Example: a hit 0.9 blocks
            // away with sense 2.25 gives 0.6.
            double closeness = 1.0 - Mth.m_14008_(start.m_82554_(hit.m_82450_()) / sense, 0.0, 1.0);
            Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
            push = push.m_82549_(normal.m_82490_(0.55 + closeness * (maintainHeight ? 2.2 : 1.55)));
        }
        if (push.m_82556_() < 0.001) {
            return Vec3.f_82478_;
        }
        // The push length is capped at 2.2 in height mode and 1.45 otherwise.
        double speed = Math.min(maintainHeight ? 2.2 : 1.45, push.m_82553_());
        return push.m_82541_().m_82490_(speed);
    }

    private Vec3 findMazeWaypoint(Vec3 start, Vec3 end, LivingEntity target, Mark85Part part, double distance,
                                  boolean maintainHeight) {
        // Search node: priority is cost plus the straight-line estimate to the goal cell
        record FlightNode(BlockPos cell, double cost, double priority) {
        }

        BlockPos startCell = nearestFlightCell(start, maintainHeight);
        BlockPos endCell = nearestFlightCell(end, maintainHeight);
        if (startCell == null || endCell == null || startCell.equals(endCell)) {
            return null;
        }

        int padding = maintainHeight ? 18 : 13;
        int verticalPadding = maintainHeight ? 12 : 9;
        int minX = Math.min(startCell.m_123341_(), endCell.m_123341_()) - padding;
        int maxX = Math.max(startCell.m_123341_(), endCell.m_123341_()) + padding;
        int minZ = Math.min(startCell.m_123343_(), endCell.m_123343_()) - padding;
        int maxZ = Math.max(startCell.m_123343_(), endCell.m_123343_()) + padding;
        // The box is clamped inside the world's vertical limits so cells at the floor or ceiling
        // are never queued.
        int minY = Math.max(this.m_9236_().m_141937_() + 1,
            Math.min(startCell.m_123342_(), endCell.m_123342_()) - verticalPadding);
        int maxY = Math.min(this.m_9236_().m_151558_() - 2,
            Math.max(startCell.m_123342_(), endCell.m_123342_()) + verticalPadding);
        int maxVisited = maintainHeight ? 2048 : 1536;

        PriorityQueue<FlightNode> open = new PriorityQueue<>(Comparator.comparingDouble(FlightNode::priority));
        Map<BlockPos, Double> costs = new HashMap<>();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        // The priority is cost plus the straight-line distance to the end cell. Each step costs 1,
        // so the estimate never exceeds the true remaining cost.
        open.add(new FlightNode(startCell, 0.0, Math.sqrt(startCell.m_123331_(endCell))));
        costs.put(startCell, 0.0);
        cameFrom.put(startCell, startCell);

        int sx = Integer.compare(endCell.m_123341_(), startCell.m_123341_());
        int sy = Integer.compare(endCell.m_123342_(), startCell.m_123342_());
        int sz = Integer.compare(endCell.m_123343_(), startCell.m_123343_());
        // Moves toward the goal are listed first, so ties in the queue favour them. When the start
        // and end share an axis, sx, sy or sz is 0, which gives all-zero entries; the loop skips
        // those.
        int[][] dirs = new int[][] {{sx, 0, 0}, {0, 0, sz}, {0, sy, 0},
            {0, 1, 0}, {0, -1, 0}, {-sx, 0, 0}, {0, 0, -sz},
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

        BlockPos bestReachable = null;
        BlockPos bestFallback = startCell;
        double bestFallbackScore = Double.MAX_VALUE;
        // A zero curve sign zeroes this vector, which removes the side preference from the
        // fallback score.
        Vec3 preferredSide = horizontalSide(end.m_82546_(start), target)
            .m_82490_(curveSign(part));

        // The search is capped by the number of cells ever reached, not by queue length. Once the
        // cap is hit, the fallback cell with the lowest score is used instead of a full path.
        while (!open.isEmpty() && cameFrom.size() < maxVisited) {
            FlightNode current = open.remove();
            BlockPos pos = current.cell();
            double stored = costs.getOrDefault(pos, Double.MAX_VALUE);
            // A node can be queued more than once when a cheaper cost is found later, so entries
            // whose cost exceeds the stored best are stale and are skipped instead of being
            // expanded again.
            if (current.cost() > stored) {
                continue;
            }

            Vec3 center = flightCellCenter(pos, maintainHeight);
            boolean canReachEnd = clearFlightSegment(center, end);
            // Lower is better. The score adds a penalty for height mismatch, subtracts open space
            // and progress toward the preferred side, and gives a large reward for cells that can
            // see the goal. The fallback is therefore the most promising cell even when the goal
            // is never reached.
            double fallbackScore = center.m_82554_(end)
                + Math.abs(pos.m_123342_() - endCell.m_123342_()) * 0.28
                - clearanceBonus(center) * 0.55
                - Math.max(0.0, center.m_82546_(start).m_82526_(preferredSide)) * 0.025
                + (canReachEnd ? -12.0 : 0.0);
            if (fallbackScore < bestFallbackScore) {
                bestFallbackScore = fallbackScore;
                bestFallback = pos;
            }

            // The search stops at the first cell with a straight clear segment to the goal, so the
            // path usually ends short of endCell. The remaining leg is flown directly.
            if (pos.equals(endCell) || canReachEnd) {
                bestReachable = pos;
                break;
            }

            for (int[] dir : dirs) {
                if (dir[0] == 0 && dir[1] == 0 && dir[2] == 0) {
                    continue;
                }
                BlockPos next = pos.m_7918_(dir[0], dir[1], dir[2]);
                double tentative = current.cost() + 1.0;
                if (tentative >= costs.getOrDefault(next, Double.MAX_VALUE)) {
                    continue;
                }
                if (next.m_123341_() < minX || next.m_123341_() > maxX
                    || next.m_123342_() < minY || next.m_123342_() > maxY
                    || next.m_123343_() < minZ || next.m_123343_() > maxZ) {
                    continue;
                }
                if (!flightCellClear(next, maintainHeight)) {
                    continue;
                }
                Vec3 nextCenter = flightCellCenter(next, maintainHeight);
                // A cell being free is not enough. The straight move between the two cell centres
                // must also be clear.
                if (!clearFlightSegment(center, nextCenter)) {
                    continue;
                }
                cameFrom.put(next, pos);
                costs.put(next, tentative);
                open.add(new FlightNode(next, tentative, tentative + Math.sqrt(next.m_123331_(endCell))));
            }
        }

        BlockPos chosen = bestReachable != null ? bestReachable : bestFallback;
        // The start cell itself, or a cell with no parent chain, gives no usable step, so the
        // caller falls back to the bypass logic.
        if (chosen == null || chosen.equals(startCell) || !cameFrom.containsKey(chosen)) {
            return null;
        }

        return firstVisiblePathPoint(start, startCell, chosen, cameFrom, maintainHeight, distance);
    }

    private Vec3 firstVisiblePathPoint(Vec3 start, BlockPos startCell, BlockPos endCell,
                                       Map<BlockPos, BlockPos> cameFrom, boolean maintainHeight,
                                       double distance) {
        List<BlockPos> path = new ArrayList<>();
        BlockPos cursor = endCell;
        // The walk follows parent links back to the start cell. The start cell maps to itself, and
        // chains longer than 512 are rejected.
        while (cursor != null && !cursor.equals(startCell)) {
            path.add(0, cursor);
            cursor = cameFrom.get(cursor);
            if (path.size() > 512) {
                return null;
            }
        }
        if (path.isEmpty()) {
            return null;
        }
        // routePoints keeps the whole path so that later calls can follow it without searching
        // again.
        this.routePoints.clear();
        for (BlockPos pos : path) {
            this.routePoints.add(flightCellCenter(pos, maintainHeight));
        }
        Vec3 candidate = null;
        // Example: distance 60 gives round(7.2) = 7. This is clamped to 4..14 in height mode and
        // 4..10 otherwise, so it lies inside that range.
        int maxLook = Mth.m_14045_((int) Math.round(distance * 0.12), 4, maintainHeight ? 14 : 10);
        for (int i = 0; i < path.size() && i < maxLook; i++) {
            Vec3 pointCenter = flightCellCenter(path.get(i), maintainHeight);
            if (!clearFlightSegment(this.m_20182_(), pointCenter)) {
                break;
            }
            candidate = pointCenter;
        }
        if (candidate != null) {
            // Queued points before the farthest visible cell are dropped, because flying straight
            // to that cell skips them.
            while (!this.routePoints.isEmpty() && !this.routePoints.peekFirst().equals(candidate)) {
                this.routePoints.removeFirst();
            }
        }
        if (candidate == null) {
            candidate = flightCellCenter(path.get(0), maintainHeight);
        }
        // A target closer than about 0.65 blocks (0.42 squared) would give a near-zero step, so
        // the next cell is used when one exists.
        if (candidate.m_82557_(this.m_20182_()) < 0.42 && path.size() > 1) {
            candidate = flightCellCenter(path.get(1), maintainHeight);
        }
        return candidate;
    }

    private BlockPos nearestFlightCell(Vec3 point, boolean maintainHeight) {
        BlockPos base = BlockPos.m_274446_(point);
        if (flightCellClear(base, maintainHeight)) {
            return base;
        }
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        int radius = maintainHeight ? 5 : 4;
        // Search growing cube shells around the point, stopping at the first shell with a free cell
        for (int r = 1; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != r) {
                            continue;
                        }
                        BlockPos candidate = base.m_7918_(x, y, z);
                        if (!flightCellClear(candidate, maintainHeight)) {
                            continue;
                        }
                        // Vertical offset is lightly penalised, which favours level cells at equal
                        // distance.
                        double score = flightCellCenter(candidate, maintainHeight).m_82557_(point) + Math.abs(y) * 0.18;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    private Vec3 flightCellCenter(BlockPos pos, boolean maintainHeight) {
        // In height mode the centre sits 0.72 above the block base instead of 0.5.
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + (maintainHeight ? 0.72 : 0.5), pos.m_123343_() + 0.5);
    }

    private boolean flightCellClear(BlockPos pos, boolean maintainHeight) {
        // The lowest layer and the top two layers are excluded, which matches the clamp in the
        // search box.
        if (pos.m_123342_() <= this.m_9236_().m_141937_() || pos.m_123342_() >= this.m_9236_().m_151558_() - 1) {
            return false;
        }
        return this.m_9236_().m_46805_(pos)
            && flightSpaceClear(flightCellCenter(pos, maintainHeight), maintainHeight ? 0.75 : 0.45);
    }

    private boolean rayClearOrBreakGlass(Vec3 from, Vec3 to, boolean breakGlass) {
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return true;
        }
        // A blocked ray counts as clear only when breaking is allowed and breakGlass returns true
        // for the hit block.
        return breakGlass && breakGlass(hit.m_82425_());
    }

    private boolean flightSpaceClear(Vec3 point, double radius) {
        // Checks the entity's own bounding box, slightly inflated, moved to the point
        return this.m_9236_().m_46805_(BlockPos.m_274446_(point))
            && this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(point.m_82546_(this.m_20182_())).m_82400_(0.025));
    }

    private boolean clearFlightSegment(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        // Samples are spaced about 0.35 apart, with 1 to 128 steps. Example: a 2-block move gives
        // ceil(5.71) = 6 samples.
        int samples = Math.min(128, Math.max(1, (int) Math.ceil(delta.m_82553_() / 0.35)));
        for (int i = 0; i <= samples; i++) {
            if (!this.m_9236_().m_46805_(BlockPos.m_274446_(from.m_82549_(delta.m_82490_((double) i / samples))))) {
                return false;
            }
        }
        if (this.m_9236_().m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        // Index 0 is skipped so that an entity already overlapping something can still move out.
        for (int i = 1; i <= samples; i++) {
            if (!flightSpaceClear(from.m_82549_(delta.m_82490_((double) i / samples)), 0.45)) {
                return false;
            }
        }
        return true;
    }

    private Vec3 safeFlightMotion(Vec3 motion) {
        if (clearFlightSegment(this.m_20182_(), this.m_20182_().m_82549_(motion))) {
            return motion;
        }
        // Binary search for the largest clear fraction of the motion
        double safe = 0.0;
        double blocked = 1.0;
        for (int i = 0; i < 6; i++) {
            double scale = (safe + blocked) * 0.5;
            if (clearFlightSegment(this.m_20182_(), this.m_20182_().m_82549_(motion.m_82490_(scale)))) {
                safe = scale;
            } else {
                blocked = scale;
            }
        }
        // After six halvings the safe fraction is within 1/64 of the real limit. A 10% margin is
        // kept, and if nothing is clear the result is zero motion.
        return motion.m_82490_(safe * 0.9);
    }

    private Vec3 recoverStalledFlight(Vec3 motion, Vec3 route) {
        // Movement under about 0.055 blocks per tick (0.003 squared) while the route asks for more
        // counts as stalled. Eight stalled ticks or a collision flag trigger recovery.
        if (this.previousFlightPosition != null && this.previousFlightPosition.m_82557_(this.m_20182_()) < 0.003
            && route.m_82556_() > 0.5) {
            this.stalledFlightTicks++;
        } else {
            this.stalledFlightTicks = 0;
        }
        this.previousFlightPosition = this.m_20182_();
        if (this.stalledFlightTicks >= 8 || this.f_19862_ || this.f_19863_) {
            this.clearRouteCache();
            this.stalledFlightTicks = 0;
            // For a near-vertical route the side vector has zero length, so both side candidates
            // fail the 0.1 check and up, down or back is tried.
            Vec3 forward = route.m_82541_();
            Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_();
            Vec3[] candidates = new Vec3[] {
                side,
                side.m_82490_(-1.0),
                new Vec3(0.0, 1.0, 0.0),
                new Vec3(0.0, -1.0, 0.0),
                forward.m_82490_(-1.0)
            };
            // If no direction is clear, recovery only damps the motion to 65% for its 10 ticks.
            this.recoveryDirection = Vec3.f_82478_;
            for (Vec3 direction : candidates) {
                if (direction.m_82556_() > 0.1
                    && clearFlightSegment(this.m_20182_(), this.m_20182_().m_82549_(direction.m_82490_(0.8)))) {
                    this.recoveryDirection = direction;
                    break;
                }
            }
            this.recoveryTicks = 10;
        }
        if (this.recoveryTicks > 0) {
            this.recoveryTicks--;
            return motion.m_82490_(0.65).m_82549_(this.recoveryDirection.m_82490_(0.12));
        }
        return motion;
    }

    private double clearanceBonus(Vec3 point) {
        BlockPos center = BlockPos.m_274446_(point);
        double clear = 0.0;
        for (int y = -2; y <= 3; y++) {
            // Six blocks from 2 below to 3 above are sampled, giving at most 3.0 bonus.
            if (!this.m_9236_().m_8055_(center.m_6630_(y)).m_280555_()) {
                clear += 0.5;
            }
        }
        return clear;
    }

    private static Vec3 horizontalSide(Vec3 forward, LivingEntity target) {
        Vec3 flat = new Vec3(forward.f_82479_, 0.0, forward.f_82481_);
        // For vertical motion the side direction comes from the target's yaw instead.
        if (flat.m_82556_() < 0.001) {
            flat = horizontalLookFromYaw(target.m_146908_());
        } else {
            flat = flat.m_82541_();
        }
        return new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
    }

}
