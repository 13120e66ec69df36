/*
 * Drives a web projectile fired from an Iron Spider suit. create() spawns it flying from a start
 * point toward a target, and each server tick steers it there until it strikes a living entity or
 * a block. On a hit it writes the anchor point and rope length into the owner's equipped item
 * through Mark85Data. From then on it follows that stored anchor, tracking the struck entity if
 * there was one, instead of flying. Owner, hand and mode are synced so clients can draw
 * mode-specific particles, and the web removes itself whenever the owner or the suit's state no
 * longer allows it.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class IronSpiderWebEntity extends Entity {
    /**
     * Owner's numeric entity id, synced so clients can find the owner by id; it stays -1 until
     * create() sets it.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.m_135353_(IronSpiderWebEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> RIGHT_HAND = SynchedEntityData.m_135353_(IronSpiderWebEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Mode 1 flies slower, shocks entities it hits with a strength of 28 and uses a different
     * particle; any other value takes the default path.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(IronSpiderWebEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks since spawn, covering both flight and attached time; it is saved, so the 44- and
     * 900-tick limits resume after a reload.
     */
    private int life;
    private UUID ownerUuid;
    /**
     * Set only when the web struck a living entity; while it is set, the attached phase tracks
     * that entity instead of a fixed point.
     */
    private UUID attachedEntityUuid;
    /**
     * Flight destination fixed at creation; the flight phase recomputes its course toward it every
     * tick.
     */
    private double targetX;
    private double targetY;
    private double targetZ;
    private double ropeLength;

    public IronSpiderWebEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Returns null if the entity type yields no instance, and nothing here adds the web to the
     * level. Initial speed for a target 5 blocks along x in mode 0: the unit vector (1,0,0) is
     * scaled to (2.25,0,0). If start and target are closer than about 0.03 apart (squared length
     * 0.001), no velocity is set.
     */
    public static IronSpiderWebEntity create(ServerLevel level, Player owner, boolean rightHand, int mode, Vec3 start, Vec3 target) {
        IronSpiderWebEntity web = ModEntities.IRON_SPIDER_WEB.get().m_20615_(level);
        if (web == null) return null;
        web.m_146884_(start);
        web.targetX = target.f_82479_;
        web.targetY = target.f_82480_;
        web.targetZ = target.f_82481_;
        web.ropeLength = start.m_82554_(target);
        web.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
        web.ownerUuid = owner.m_20148_();
        web.f_19804_.m_135381_(RIGHT_HAND, rightHand);
        web.f_19804_.m_135381_(MODE, mode);
        Vec3 delta = target.m_82546_(start);
        if (delta.m_82556_() > 0.001) web.m_20256_(delta.m_82541_().m_82490_(mode == 1 ? 1.85 : 2.25));
        return web;
    }

    /**
     * On the server the UUID decides, and a successful lookup also rewrites OWNER_ID with the
     * player's current numeric id so the client-side lookup below stays correct. It returns null
     * when no player matches.
     */
    public Player owner() {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            Entity entity = ownerUuid == null ? null : serverLevel.m_8791_(ownerUuid);
            if (entity instanceof Player player) {
                f_19804_.m_135381_(OWNER_ID, player.m_19879_());
                return player;
            }
            return null;
        }
        Entity entity = m_9236_().m_6815_(this.f_19804_.m_135370_(OWNER_ID));
        return entity instanceof Player player ? player : null;
    }
    public boolean rightHand() { return this.f_19804_.m_135370_(RIGHT_HAND); }
    public int webMode() { return this.f_19804_.m_135370_(MODE); }

    @Override protected void m_8097_() { this.f_19804_.m_135372_(OWNER_ID, -1); this.f_19804_.m_135372_(RIGHT_HAND, false); this.f_19804_.m_135372_(MODE, 0); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        life++;
        // Everything up to the return at the end of this block runs only on the server; clients
        // only spawn particles.
        if (!m_9236_().f_46443_) {
            Player owner = owner();
            if (owner == null || !owner.m_6084_()) { this.m_146870_(); return; }
            ItemStack stack = Mark85Data.equipped(owner);
            // The web survives only while the owner wears the Iron Spider suit, transformed, in
            // attack mode, with the arc online; this exit does not clear any stored anchor.
            if (stack.m_41619_() || !Mark85Data.isIronSpider(stack) || !Mark85Data.transformed(stack) || !Mark85Data.attackMode(stack) || Mark85Data.arcOffline(stack)) { this.m_146870_(); return; }
            // Attach state is kept on the item stack per hand, not on the entity, so the stack
            // decides which phase runs.
            if (!Mark85Data.webAttached(stack, rightHand())) {
                Vec3 target = new Vec3(targetX, targetY, targetZ);
                Vec3 desired = target.m_82546_(m_20182_());
                double remaining = desired.m_82553_();
                if (life > 44) { this.m_146870_(); return; }
                if (remaining < 0.001) { this.m_146870_(); return; }
                double maxStep = webMode() == 1 ? 2.75D : 3.35D;
                // Each step is capped so the web never plans past the target: with 10 blocks left
                // in mode 0 the step is 3.35, and with 2 left it is 2.
                Vec3 nextVelocity = desired.m_82541_().m_82490_(Math.min(remaining, maxStep));
                // Blend the previous velocity with the direct course to the target
                Vec3 velocity = this.m_20184_().m_82490_(0.46D).m_82549_(nextVelocity.m_82490_(0.54D));
                // Example: a previous velocity of (2.25,0,0) and a step of (3.35,0,0) blend to
                // 1.035 + 1.809 = 2.844 along x. If the blend is longer than the remaining
                // distance, it is replaced by the exact remaining vector so the web lands on the
                // target.
                if (velocity.m_82553_() > remaining) velocity = desired;
                this.m_20256_(velocity);
                // The sweep reaches 0.04 past the next position along the course, so a surface
                // just beyond this tick's step is caught now.
                Vec3 sweepEnd = this.m_20182_().m_82549_(velocity).m_82549_(desired.m_82541_().m_82490_(0.04D));
                BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), sweepEnd,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                // Entities are searched only up to the block hit point, so nothing behind a wall
                // can be struck. The box is the web's bounds stretched by this tick's velocity and
                // grown by 0.3, and the owner and dead entities are excluded.
                EntityHitResult entityHit = ProjectileUtil.m_37304_(
                        this.m_9236_(), this, this.m_20182_(), blockHit.m_82450_(),
                        this.m_20191_().m_82369_(velocity).m_82400_(0.3D),
                        candidate -> candidate instanceof LivingEntity && candidate != owner && candidate.m_6084_());
                // An entity hit wins over a block hit in the same tick; here the rope length is
                // measured from the owner's feet and floored at 2.
                if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity hitEntity) {
                    this.attachedEntityUuid = hitEntity.m_20148_();
                    Vec3 anchor = entityHit.m_82450_();
                    Mark85Data.setWebAnchor(stack, rightHand(), anchor,
                            Math.max(2.0, owner.m_20182_().m_82554_(anchor)));
                    this.m_146884_(anchor);
                    this.m_20256_(Vec3.f_82478_);
                    if (webMode() == 1 && owner instanceof ServerPlayer serverPlayer)
                        Mark85ServerEvents.applyWebShock(serverPlayer, hitEntity, 28);
                    return;
                }
                if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
                    Vec3 anchor = blockHit.m_82450_();
                    // Block anchors are measured from 0.64 of the owner's height; for a 1.8-tall
                    // player that point is 1.152 above the feet, and the length is again at least
                    // 2.
                    double length = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.64D, 0.0D).m_82554_(anchor);
                    Mark85Data.setWebAnchor(stack, rightHand(), anchor, Math.max(2.0D, length));
                    this.m_146884_(anchor);
                    this.m_20256_(Vec3.f_82478_);
                    return;
                }
                // Nothing was hit, so the web moves by the blended velocity and leaves a particle
                // on even ticks.
                this.m_6478_(MoverType.SELF, velocity);
                if (this.m_9236_() instanceof ServerLevel serverLevel && life % 2 == 0)
                    serverLevel.m_8767_(webMode() == 1 ? ParticleTypes.f_175830_ : ParticleTypes.f_123810_,
                            this.m_20185_(), this.m_20186_(), this.m_20189_(), 1, 0.018D, 0.018D, 0.018D, 0.0D);
                return;
            }
            // Attached to an entity: keep the anchor following it
            if (this.attachedEntityUuid != null && this.m_9236_() instanceof ServerLevel serverLevel) {
                Entity attached = serverLevel.m_8791_(this.attachedEntityUuid);
                if (attached == null || !attached.m_6084_()) { Mark85Data.clearWebAnchor(stack, rightHand()); this.m_146870_(); return; }
                // The anchor moves to 0.6 of the entity's height and keeps the length chosen at
                // impact.
                Mark85Data.setWebAnchor(stack, rightHand(), attached.m_20182_().m_82520_(0.0D, attached.m_20206_() * 0.6D, 0.0D),
                        Mark85Data.webLength(stack, rightHand()));
            }
            this.m_146884_(Mark85Data.webAnchor(stack, rightHand()));
            // Because life counts from spawn, the 900-tick limit includes flight time; on expiry
            // the hand's anchor is cleared as well.
            if (life > 900) { Mark85Data.clearWebAnchor(stack, rightHand()); this.m_146870_(); }
            return;
        }
        // Client side: the same particle choice as on the server, every even tick, with no motion.
        if (life % 2 == 0) this.m_9236_().m_7106_(webMode() == 1 ? ParticleTypes.f_175830_ : ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(), 0.0D, 0.0D, 0.0D);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 value) {
        super.m_6478_(type, value);
    }

    /**
     * The two UUIDs are written only when set; the other fields are always written.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        if (this.ownerUuid != null) tag.m_128362_("OwnerUuid", this.ownerUuid);
        if (this.attachedEntityUuid != null) tag.m_128362_("AttachedEntity", this.attachedEntityUuid);
        tag.m_128405_("OwnerId", this.f_19804_.m_135370_(OWNER_ID));
        tag.m_128379_("RightHand", rightHand());
        tag.m_128405_("Mode", webMode());
        tag.m_128405_("Life", life);
        tag.m_128347_("TargetX", targetX);
        tag.m_128347_("TargetY", targetY);
        tag.m_128347_("TargetZ", targetZ);
        tag.m_128347_("RopeLength", ropeLength);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        // Missing UUID keys load as null, so a saved web with no owner UUID is removed on its
        // first server tick.
        this.ownerUuid = tag.m_128403_("OwnerUuid") ? tag.m_128342_("OwnerUuid") : null;
        this.attachedEntityUuid = tag.m_128403_("AttachedEntity") ? tag.m_128342_("AttachedEntity") : null;
        this.f_19804_.m_135381_(OWNER_ID, tag.m_128451_("OwnerId"));
        this.f_19804_.m_135381_(RIGHT_HAND, tag.m_128471_("RightHand"));
        this.f_19804_.m_135381_(MODE, tag.m_128451_("Mode"));
        life = tag.m_128451_("Life");
        targetX = tag.m_128459_("TargetX");
        targetY = tag.m_128459_("TargetY");
        targetZ = tag.m_128459_("TargetZ");
        ropeLength = tag.m_128459_("RopeLength");
    }
}
