package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.TemporalAnimationOverrides;
import com.soldemex.ironmanmark85.item.ThanosBalance;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.server.WeaponDestruction;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class ThanosEntity extends Zombie {
    /**
     * Stone being charged, 0 when idle. casting() and activeStone() read it through
     * TemporalAnimationOverrides.
     */
    private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.m_135353_(ThanosEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Stone shown as lit after a use. It goes back to 0 only once both glowTicks and temporalTicks
     * have run out.
     */
    private static final EntityDataAccessor<Integer> ACTIVE_STONE = SynchedEntityData.m_135353_(ThanosEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Clamped to 0..6 in the constructor. It sets how many abilities rotate and feeds every
     * ThanosBalance and scaling formula.
     */
    private final int stones;
    /**
     * Calls left before the next cast starts. It is reset to 36 - 2 * stones after a cast (24 with
     * six stones), or to 20 when a contest cancels the cast.
     */
    private int cooldown = 10;
    private int castTicks;
    /**
     * Ever-growing counter. Taken modulo stones, it picks the next ability in the rotation.
     */
    private int nextAbility;
    private int temporalTicks;
    private java.util.UUID temporalTarget;
    /**
     * Calls left before ACTIVE_STONE is cleared. Abilities set it to 24, 40, 10 or 6.
     */
    private int glowTicks;
    /**
     * A bolt in flight. ticks is its remaining lifetime in steps; stalled freezes it in place
     * while still using up ticks; power is only its strength in beam contests.
     */
    private static final class PowerBolt {
        Vec3 position;
        Vec3 velocity;
        int ticks = 40;
        int stalled;
        float power;
        PowerBolt(Vec3 position, Vec3 velocity) {
            this.position = position;
            this.velocity = velocity;
        }
    }
    /**
     * launchPowerBolt caps this list at six live bolts.
     */
    private final java.util.List<PowerBolt> powerBolts = new java.util.ArrayList<>();
    /**
     * Follow-up bolts still owed by a power-stone use, fired every 4 calls at burstTarget.
     */
    private int burstRemaining;
    private int burstDelay;
    /**
     * Blocks interceptProjectiles while it is positive; it is set to 16 after each interception.
     */
    private int defenseCooldown;
    private java.util.UUID burstTarget;
    private java.util.UUID mindTarget;
    /**
     * Calls left in the mind channel. While f_19797_ is below mindContestUntil and mindClash is
     * set, the channel counts as contested and deals no damage.
     */
    private int mindTicks;
    private float mindPower;
    private int mindContestUntil;
    private Vec3 mindClash;
    /**
     * Contest strength of the running cast. It starts at 24 + 8 * stones and is lowered by
     * opposeBeam.
     */
    private float castPower;
    private int castContestUntil;
    private Vec3 castClash;
    /**
     * Boss bar. Its viewers are added and removed by the two overrides below, and its name and
     * progress are refreshed on every update.
     */
    private final ServerBossEvent boss = new ServerBossEvent(Component.m_237115_("entity.ironmanmark85.thanos_boss"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    public ThanosEntity(EntityType<? extends Zombie> type, Level level, int stones) {
        super(type, level);
        // For example, 9 becomes 6 and -1 becomes 0.
        this.stones = Math.max(0, Math.min(6, stones));
        // 30 plus ten per stone, so 90 with six stones.
        this.f_21364_ = 30 + this.stones * 10;
        this.m_21530_();
    }
    public static AttributeSupplier.Builder attributes(int stones) {
        // Health and melee values come from ThanosBalance for the stone count. The other five
        // attributes are fixed constants.
        return Zombie.m_34328_().m_22268_(Attributes.f_22276_, ThanosBalance.health(stones)).m_22268_(Attributes.f_22281_, ThanosBalance.melee(stones)).m_22268_(Attributes.f_22284_, 18).m_22268_(Attributes.f_22285_, 12).m_22268_(Attributes.f_22279_, 0.32).m_22268_(Attributes.f_22277_, 64).m_22268_(Attributes.f_22278_, 1);
    }
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values start at 0, which means no cast and no lit stone.
        this.f_19804_.m_135372_(CAST, 0);
        this.f_19804_.m_135372_(ACTIVE_STONE, 0);
    }
    @Override
    protected boolean m_5884_() { return false; }
    @Override
    protected boolean m_7593_() { return false; }
    @Override
    public void m_6863_(boolean baby) { super.m_6863_(false); }
    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Removes every inherited nearest-target goal so that only the priorities below apply:
        // players at 2, suits and Stark at 3, villagers and golems at 4.
        this.f_21346_.m_262460_(goal -> goal instanceof NearestAttackableTargetGoal);
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, Mark7SuitEntity.class, false));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal(this, TonyStarkEntity.class, false));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, Villager.class, false));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal(this, net.minecraft.world.entity.animal.IronGolem.class, false));
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.m_21573_().m_7008_(true);
    }
    public int stones() { return stones; }
    public boolean casting() { return TemporalAnimationOverrides.integer(this, "CAST", f_19804_.m_135370_(CAST)) > 0; }
    public int activeStone() {
        // While a cast is charging, the CAST value also serves as the active stone, so clients see
        // the charging stone before it fires.
        return casting() ? TemporalAnimationOverrides.integer(this, "CAST", f_19804_.m_135370_(CAST))
                : TemporalAnimationOverrides.integer(this, "ACTIVE_STONE", f_19804_.m_135370_(ACTIVE_STONE));
    }
    /**
     * Stones 1 to 5 get their own colours. Stone 6, and any other value including 0, falls to the
     * default colour.
     */
    public static Vector3f stoneColor(int stone) {
        return switch (stone) {
            case 1 -> new Vector3f(0.70F, 0.12F, 1.0F);
            case 2 -> new Vector3f(0.10F, 0.45F, 1.0F);
            case 3 -> new Vector3f(1.0F, 0.12F, 0.16F);
            case 4 -> new Vector3f(1.0F, 0.48F, 0.05F);
            case 5 -> new Vector3f(0.15F, 1.0F, 0.38F);
            default -> new Vector3f(1.0F, 0.88F, 0.10F);
        };
    }
    @Override
    public void m_6457_(ServerPlayer player) { super.m_6457_(player); this.boss.m_6543_(player); }
    @Override
    public void m_6452_(ServerPlayer player) { super.m_6452_(player); this.boss.m_6539_(player); }
    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        float fraction = this.m_21223_() / Math.max(1, this.m_21233_());
        this.m_21051_(Attributes.f_22276_).m_22100_(ThanosBalance.health(stones));
        this.m_21051_(Attributes.f_22281_).m_22100_(ThanosBalance.melee(stones));
        this.m_21051_(Attributes.f_22284_).m_22100_(18);
        this.m_21051_(Attributes.f_22285_).m_22100_(12);
        this.m_21051_(Attributes.f_22277_).m_22100_(64);
        this.m_21153_(this.m_21233_() * Mth.m_14036_(fraction, 0f, 1f));
    }
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // A landed hit from a living, non-allied source other than itself retargets the boss onto
        // that attacker.
        if (hit && source.m_7639_() instanceof LivingEntity attacker && attacker != this && !m_7307_(attacker)) m_6710_(attacker);
        return hit;
    }
    /**
     * Mark7SuitEntity takes the full base. A target with no deployed suit takes min(base,
     * exposed). With a suit, base is scaled by chest durability over 124800, clamped to
     * 0.85..1.80, and the result is blended from exposed toward that figure by coverage. For
     * example, base 40, exposed 20, durability factor 1 and coverage 0.5 give 20 + 0.5 * (40 - 20)
     * = 30.
     */
    private float attackDamage(LivingEntity target, float base) {
        if (target instanceof Mark7SuitEntity) return base;
        var suit = com.soldemex.ironmanmark85.item.Mark85Data.equipped(target);
        float exposed = Math.min(base, ThanosBalance.exposed(stones));
        if (suit.m_41619_() || !com.soldemex.ironmanmark85.item.Mark85Data.anyPartDeployed(suit)) return exposed;
        float chest = com.soldemex.ironmanmark85.item.Mark85Data.getMaxPartDurability(suit, com.soldemex.ironmanmark85.item.Mark85Part.CHEST) / 124_800f;
        float coverage = com.soldemex.ironmanmark85.item.Mark85Data.deployedCoverage(suit);
        float mitigated = base * Mth.m_14036_(chest, 0.85f, 1.80f);
        return Mth.m_14179_(coverage, exposed, Math.max(exposed, mitigated));
    }
    @Override
    public boolean m_7327_(Entity target) {
        // No melee on the client side, against non-living entities, or while a cast is charging.
        if (this.m_9236_().f_46443_ || !(target instanceof LivingEntity living) || casting()) return false;
        boolean hit = living.m_6469_(this.m_269291_().m_269333_(this), attackDamage(living, (float) this.m_21133_(Attributes.f_22281_)));
        if (hit) {
            Vec3 away = living.m_20182_().m_82546_(this.m_20182_());
            // The offset is negated so the knockback pushes the target away from this entity.
            living.m_147240_(0.60D, -away.f_82479_, -away.f_82481_);
            this.m_19970_(this, living);
        }
        return hit;
    }
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // On death the rewind state and both histories are cleared, so no rewind resumes and no
        // stale frames remain.
        if (!this.m_6084_()) {
            temporalTicks = 0;
            targetHistory.clear();
            selfHistory.clear();
            return;
        }
        // While in water, air is reset and horizontal speed is damped by 5% per call. Vertical
        // speed rises by 0.055 per call up to a cap of 0.16; for example, -0.2 becomes -0.145.
        if (m_20072_()) {
            m_20301_(m_6062_());
            Vec3 water = m_20184_();
            m_20334_(water.f_82479_ * 0.95D, Math.min(0.16D, water.f_82480_ + 0.055D), water.f_82481_ * 0.95D);
        }
        if (defenseCooldown > 0) defenseCooldown--;
        // Interception runs only on even ticks, needs at least one stone, and waits for
        // defenseCooldown.
        if (stones >= 1 && defenseCooldown == 0 && (f_19797_ % 2) == 0) interceptProjectiles(server);
        // Each follow-up bolt fires when burstDelay reaches zero, then waits 4 more calls. A
        // missing or dead target, or one beyond 64 blocks, ends the burst.
        if (burstRemaining > 0 && --burstDelay <= 0) {
            Entity candidate = burstTarget == null ? null : server.m_8791_(burstTarget);
            if (candidate instanceof LivingEntity living && living.m_6084_() && m_20280_(living) <= 64D * 64D) {
                launchPowerBolt(living);
                burstRemaining--;
                burstDelay = 4;
            } else burstRemaining = 0;
        }
        if (mindTicks > 0) {
            Entity candidate = mindTarget == null ? null : server.m_8791_(mindTarget);
            // The channel holds only while the target is alive, within 48 blocks and in line of
            // sight; otherwise it ends at once.
            if (candidate instanceof LivingEntity living && living.m_6084_() && m_20280_(living) < 48D * 48D && m_142582_(living)) {
                boolean contested = mindContestUntil > f_19797_ && mindClash != null;
                // While contested, power grows by 2 + stones per call up to 40 + 8 * stones, and
                // the beam is drawn to the clash point.
                if (contested) mindPower = Math.min(40 + stones * 8, mindPower + 2 + stones);
                if (mindTicks % 3 == 0) stoneLink(server, m_146892_(), contested ? mindClash : living.m_146892_(), 6);
                // Uncontested, damage lands when mindTicks is 40, 30, 20 and 10, so a full 40-call
                // channel hits four times.
                if (!contested && mindTicks % 10 == 0) living.m_6469_(m_269291_().m_269333_(this), attackDamage(living, 40));
                f_19804_.m_135381_(ACTIVE_STONE, 6); glowTicks = 6; mindTicks--;
            } else { mindTicks = 0; mindTarget = null; }
        }
        // The iterator lets finished bolts be removed while the list is stepped.
        for (var it = powerBolts.iterator(); it.hasNext();) {
            PowerBolt bolt = it.next(); tickPowerBolt(server, bolt); if (bolt.ticks <= 0) it.remove();
        }
        // The rewind also keeps its stone lit, so the glow is cleared only when no rewind is
        // running.
        if (glowTicks > 0 && --glowTicks == 0 && temporalTicks == 0) f_19804_.m_135381_(ACTIVE_STONE, 0);
        LivingEntity observedTarget = m_5448_();
        // Every 4th tick a frame is recorded. Twenty kept frames span about 80 ticks. The target
        // history is reset whenever the target changes or becomes null.
        if (f_19797_ % 4 == 0) {
            remember(selfHistory, this);
            if (observedTarget == null || !observedTarget.m_20148_().equals(historyTarget)) {
                targetHistory.clear();
                historyTarget = observedTarget == null ? null : observedTarget.m_20148_();
            }
            // The target is not recorded during a rewind, so the frames being popped are not
            // refilled from the rewound positions.
            if (observedTarget != null && temporalTicks == 0) remember(targetHistory, observedTarget);
        }
        boss.m_6456_(m_5446_());
        boss.m_142711_(Mth.m_14036_(m_21223_() / Math.max(1f, m_21233_()), 0f, 1f));
        // Heals 2 + stones every 40 ticks while a target exists.
        if (m_6084_() && m_5448_() != null && f_19797_ % 40 == 0) m_5634_(2 + stones);
        if (temporalTicks > 0) {
            Entity candidate = temporalTarget == null ? null : server.m_8791_(temporalTarget);
            // The rewind is cancelled if the target is gone, dead, in another level, or 48 blocks
            // or more away.
            if (!(candidate instanceof LivingEntity living) || !living.m_6084_() || living.m_9236_() != m_9236_() || m_20280_(living) >= 48D*48D) {
                temporalTicks = 0;
            } else {
                // Motion is cut to a quarter on each call, and the motion flag is set so the
                // change reaches clients.
                living.m_20256_(living.m_20184_().m_82490_(0.25D)); living.f_19864_ = true;
                // Every third call pops the newest frame. The frame is spent even when a check
                // below rejects the jump. Sixty calls pop at most 20 frames, which matches the
                // history cap.
                if (temporalTicks % 3 == 0 && !targetHistory.isEmpty()) {
                    TemporalFrame frame = targetHistory.removeLast();
                    Vec3 delta = frame.position.m_82546_(living.m_20182_());
                    // The jump needs four things: TimeStoneRules.shortStep must accept the squared
                    // distance, the chunk must be loaded, the moved bounding box must be free of
                    // collisions, and the line from the eyes to the frame at eye height must hit
                    // no block.
                    if (com.soldemex.ironmanmark85.item.TimeStoneRules.shortStep(delta.m_82556_())
                            && server.m_46805_(net.minecraft.core.BlockPos.m_274446_(frame.position))
                            && server.m_45756_(living, living.m_20191_().m_82383_(delta))
                            && server.m_45547_(new ClipContext(living.m_146892_(),
                            frame.position.m_82520_(0, living.m_20192_(), 0), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, living)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) {
                        living.m_6021_(frame.position.f_82479_, frame.position.f_82480_, frame.position.f_82481_);
                        // Fall distance is reset so the jump does not count as a fall.
                        living.f_19789_ = 0;
                    }
                }
                if (temporalTicks % 6 == 0) stoneRing(server, living.m_20182_().m_82520_(0, 0.9D, 0), 1.10D, 5, temporalTicks * 0.15D);
            }
            if (temporalTicks > 0) temporalTicks--;
            // When the rewind ends, the history is cleared so a later rewind never replays frames
            // from before it.
            if (temporalTicks == 0) {
                targetHistory.clear();
                temporalTarget = null;
                if (glowTicks == 0) f_19804_.m_135381_(ACTIVE_STONE, 0);
            }
        }
        LivingEntity target = this.m_5448_();
        // 4096 is 64 squared. With no usable target, any cast is dropped, and the early return
        // skips the cast and cooldown logic below.
        if (target == null || !target.m_6084_() || m_20280_(target) > 4096D) {
            castTicks = 0; f_19804_.m_135381_(CAST, 0); return;
        }
        // When f_19862_ is set, every 40 ticks a breach of radius 1.5 is queued 1.4 blocks ahead
        // toward the target and 1 block up.
        if (m_6084_() && f_19862_ && (f_19797_ % 40) == 0) {
            Vec3 toward = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            com.soldemex.ironmanmark85.server.WeaponDestruction.enqueueBreach(this, m_20182_().m_82549_(toward.m_82490_(1.4D)).m_82520_(0,1,0), 1.5D, 8);
        }
        // While charging, navigation stops and the boss faces the target. A contest raises
        // castPower by 2 per call up to 24 + 8 * stones.
        if (castTicks > 0) {
            this.m_21573_().m_26573_(); this.m_21563_().m_24960_(target, 30, 30);
            if (castContestUntil > f_19797_ && castClash != null) {
                castPower = Math.min(24 + stones * 8, castPower + 2); if (castTicks % 3 == 0) stoneLink(server, m_146892_(), castClash, f_19804_.m_135370_(CAST));
            }
            if (castTicks % 5 == 0) stoneRing(server, m_146892_().m_82549_(m_20154_().m_82490_(0.60D)), 0.35D, f_19804_.m_135370_(CAST), castTicks * 0.25D);
            // When the count reaches zero, the charged stone fires if the target is in sight;
            // otherwise the power stone fires instead.
            if (--castTicks == 0) { useStone(server, target, m_142582_(target) ? f_19804_.m_135370_(CAST) : 1); f_19804_.m_135381_(CAST, 0); cooldown = 36 - stones * 2; }
            return;
        }
        if (stones <= 0 || --cooldown > 0) return;
        // With six stones, nextAbility 0..5 maps to 1..6 and stone 5 is swapped for 1, so the
        // cycle is 1,2,3,4,1,6. With one stone the result is always 1.
        int ability = 1 + (nextAbility++ % stones);
        if (ability == 5) ability = 1; // the time stone is not picked by the rotation
        // A target farther than 18 blocks forces stone 2 when at least two stones are held, unless
        // stone 1 was picked.
        if (stones >= 2 && m_20280_(target) > 18D * 18D && ability != 1) ability = 2;
        if (!m_142582_(target)) ability = 1; // without line of sight only the power stone is cast
        // The charge lasts 20 - stones calls (14 with six), and the contest state is reset for the
        // new cast.
        f_19804_.m_135381_(CAST, ability); castTicks = 20 - stones; castPower = 24 + stones * 8; castContestUntil = 0; castClash = null;
        this.m_5496_(SoundEvents.f_11739_, 0.8F, 0.6F);
    }
    private void useStone(ServerLevel server, LivingEntity target, int stone) {
        // glowTicks defaults to 24; the power stone raises it to 40.
        f_19804_.m_135381_(ACTIVE_STONE, stone); glowTicks = 24;
        switch (stone) {
            // One bolt fires now. burstRemaining counts only the follow-ups, so four or more
            // stones give up to five bolts, still capped at six live.
            case 1 -> { launchPowerBolt(target); burstTarget = target.m_20148_(); burstRemaining = stones >= 4 ? 4 : stones >= 2 ? 2 : 1; burstDelay = 4; glowTicks = 40; m_5496_(SoundEvents.f_11739_, 1.0F, 0.55F); }
            case 2 -> {
                // The spot is 3 blocks behind the target along its flattened facing. The teleport
                // happens only if the chunk is loaded, the spot is inside the world border, the
                // block below passes the solid check, and the moved box does not collide.
                Vec3 behind = target.m_20182_().m_82546_(target.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(3.0D));
                BlockPos pos = BlockPos.m_274446_(behind);
                if (server.m_46805_(pos) && server.m_6857_().m_61937_(pos) && server.m_8055_(pos.m_7495_()).m_280296_()
                        && server.m_45756_(this, m_20191_().m_82383_(behind.m_82546_(m_20182_())))) {
                    stoneRing(server, m_20182_().m_82520_(0, 1, 0), 1.2D, 2, 0D);
                    // Rings mark both ends of the jump, the second turned a quarter; navigation is
                    // stopped after the teleport.
                    m_6021_(behind.f_82479_, behind.f_82480_, behind.f_82481_); stoneRing(server, m_20182_().m_82520_(0, 1, 0), 1.2D, 2, Math.PI / 2D); m_21573_().m_26573_();
                }
            }
            case 3 -> {
                // Applies two effects, disrupts a deployed helmet by 24, and deals 68 base damage
                // through attackDamage.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 1)); disruptSuit(target, Mark85Part.HELMET, 24);
                target.m_6469_(m_269291_().m_269333_(this), attackDamage(target, 68)); server.m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_()+1, target.m_20189_(), 24, .6,.8,.6,.02);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1)); stoneRing(server, target.m_20182_().m_82520_(0, 0.6D, 0), 1.4D, 3, 0D);
                // Removes at most eight arrows within 3 blocks of the target.
                for (var projectile : server.m_45976_(net.minecraft.world.entity.projectile.AbstractArrow.class, target.m_20191_().m_82400_(3.0D)).stream().limit(8L).toList()) {
                    server.m_8767_(ParticleTypes.f_123789_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 6, .15,.15,.15, .03); projectile.m_146870_();
                }
            }
            // Heals 30 only when the 90-base hit lands. The link is drawn from the target back to
            // this entity.
            case 4 -> { if (target.m_6469_(m_269291_().m_269333_(this), attackDamage(target, 90))) m_5634_(30); stoneLink(server, target.m_146892_(), m_146892_(), 4); }
            case 5 -> {
                // Starts a 60-call rewind. The heal comes from TimeStoneRules.recovery using the
                // oldest recorded health and current health. The self history is then cleared, so
                // the next use measures from fresh frames.
                temporalTarget = target.m_20148_(); temporalTicks = 60; target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                if (!selfHistory.isEmpty()) m_5634_(com.soldemex.ironmanmark85.item.TimeStoneRules.recovery(selfHistory.getFirst().health, m_21223_()));
                selfHistory.clear();
                stoneRing(server, m_20182_().m_82520_(0, 1, 0), 1.3D, 5, 0D); stoneLink(server, m_146892_(), target.m_146892_(), 5); m_5496_(SoundEvents.f_11736_, 1.0F, 0.5F);
            }
            case 6 -> {
                // Starts a 40-call mind channel with full power and no contest, and applies two
                // effects.
                mindTarget = target.m_20148_(); mindTicks = 40; mindPower = 40 + stones * 8; mindContestUntil = 0; mindClash = null; target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 160, 2));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
                stoneLink(server, m_146892_(), target.m_146892_(), 6);
                // A deployed suit loses energy / 12, capped at 120000; for example, 600000 loses
                // 50000. Its chest is also disrupted by 32.
                stoneRing(server, target.m_146892_(), 0.6, 6, 0D); disruptSuit(target, Mark85Part.CHEST, 32); var victimSuit = com.soldemex.ironmanmark85.item.Mark85Data.equipped(target); if (!victimSuit.m_41619_() && com.soldemex.ironmanmark85.item.Mark85Data.anyPartDeployed(victimSuit)) com.soldemex.ironmanmark85.item.Mark85Data.consumeEnergy(victimSuit, Math.min(120_000, com.soldemex.ironmanmark85.item.Mark85Data.energy(victimSuit) / 12));
            }
            default -> {}
        }
    }
    private void launchPowerBolt(LivingEntity target) {
        // Does nothing while six bolts are already live.
        if (powerBolts.size() >= 6) return;
        Vec3 start = m_146892_().m_82549_(m_20154_().m_82490_(0.60D));
        // Aims at the target's position 0.7 up, led by twice its current motion, at 1.8 blocks per
        // step. Forty steps reach at most 72 blocks.
        Vec3 velocity = target.m_20182_().m_82520_(0, 0.7, 0).m_82549_(target.m_20184_().m_82490_(2.0D)).m_82546_(start).m_82541_().m_82490_(1.80D);
        PowerBolt bolt = new PowerBolt(start, velocity);
        // Contest strength, e.g. 52 with six stones. Splash damage does not use it.
        bolt.power = 16 + stones * 6;
        powerBolts.add(bolt);
    }
    private void interceptProjectiles(ServerLevel server) {
        // Looks at projectiles and homing missiles within 4 blocks. Projectiles owned by this
        // entity or an ally are skipped; missiles that are not Projectile get no owner check.
        for (Entity candidate : server.m_6249_(this, this.m_20191_().m_82400_(4.0D),
                e -> e instanceof Projectile || e instanceof Mark85HomingMissileEntity)) {
            if (candidate instanceof Projectile projectile && (projectile.m_19749_() == this
                    || projectile.m_19749_() != null && m_7307_(projectile.m_19749_()))) continue;
            Vec3 toward = m_20182_().m_82520_(0, 1, 0).m_82546_(candidate.m_20182_());
            // Only objects moving toward a point 1 block above its feet, with a dot product above
            // 0.01, are stopped.
            if (candidate.m_20184_().m_82526_(toward) <= 0.01)
                continue;
            // Nothing is stopped through a block.
            if (server.m_45547_(new ClipContext(m_146892_(), candidate.m_20182_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS)
                continue;
            stoneLink(server, m_146892_(), candidate.m_20182_(), 1);
            server.m_8767_(ParticleTypes.f_123789_, candidate.m_20185_(), candidate.m_20186_(),
                    candidate.m_20189_(), 12, .15, .15, .15, .02);
            candidate.m_146870_();
            defenseCooldown = 16;
            f_19804_.m_135381_(ACTIVE_STONE, 1);
            glowTicks = 10;
            m_5496_(SoundEvents.f_144242_, .7F, .7F);
            // Returns after the first removal, so each check stops at most one object.
            return;
        }
    }
    /**
     * A stalled bolt uses up lifetime without moving. Otherwise it steps one velocity length, ends
     * early at a wall, and then takes the nearest living contact along that step as the hit.
     */
    private void tickPowerBolt(ServerLevel server, PowerBolt bolt) {
        if (bolt.ticks <= 0) return;
        if (bolt.stalled > 0) {
            bolt.stalled--;
            bolt.ticks--;
            return;
        }
        Vec3 start = bolt.position;
        Vec3 end = start.m_82549_(bolt.velocity);
        // A bolt whose next point is in an unloaded chunk dies at once.
        if (!server.m_46805_(BlockPos.m_274446_(end))) { bolt.ticks = 0; return; }
        net.minecraft.world.phys.BlockHitResult wall = server.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        end = wall.m_82450_();
        boolean hit = wall.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK;
        // Starts at the squared distance to the wall, so only entities in front of the wall can
        // win.
        double bestDistance = start.m_82557_(end);
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.4D),
                candidate -> candidate != this && candidate.m_6084_() && !candidate.m_5833_()
                        && !(candidate instanceof ThanosEntity) && !m_7307_(candidate))
                .stream().limit(16).toList()) {
            // Each candidate's box is grown by 0.2 and clipped against the step; the closest
            // contact shortens end.
            var contact = victim.m_20191_().m_82400_(0.20D).m_82371_(start, end);
            if (contact.isPresent() && start.m_82557_(contact.get()) <= bestDistance) {
                bestDistance = start.m_82557_(contact.get());
                end = contact.get();
                hit = true;
            }
        }
        DustParticleOptions violet = new DustParticleOptions(stoneColor(1), 1.9F);
        // Five dust points run from start to end inclusive, at fractions 0, 0.25, 0.5, 0.75 and 1.
        for (int i = 0; i < 5; i++) {
            Vec3 point = start.m_165921_(end, i / 4.0D);
            server.m_8767_(violet, point.f_82479_, point.f_82480_, point.f_82481_, 2, .08, .08, .08, 0);
        }
        bolt.position = end;
        bolt.ticks--;
        if (!hit) return;
        // Any hit ends the bolt and queues a breach of radius 2.5 at the impact point.
        bolt.ticks = 0;
        WeaponDestruction.enqueueBreach(this, end, 2.5D, 24);
        final Vec3 center = end;
        for (LivingEntity victim : server.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(3.5D),
                candidate -> candidate != this && candidate.m_6084_() && !candidate.m_5833_()
                        && !(candidate instanceof ThanosEntity) && !m_7307_(candidate))
                .stream().limit(16).toList()) {
            // Splash reaches entities within 3.5 blocks only when the line from the impact to
            // their eyes is clear. Damage is ThanosBalance.power(stones) times 1.18, passed
            // through attackDamage.
            if (server.m_45547_(new ClipContext(center, victim.m_146892_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS)
                continue;
            victim.m_6469_(m_269291_().m_269333_(this), attackDamage(victim, com.soldemex.ironmanmark85.item.ThanosBalance.power(stones) * 1.18F));
            // Pushes each victim 0.7 outward and 0.25 up.
            Vec3 away = victim.m_20182_().m_82546_(center).m_82541_().m_82490_(0.70D);
            victim.m_5997_(away.f_82479_, 0.25D, away.f_82481_);
            victim.f_19864_ = true;
        }
        // Draws three rings at radii 1, 2 and 3.
        for (int radius = 1; radius <= 3; radius++) stoneRing(server, center, radius, 1, 0);
        server.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 3,
                .4, .4, .4, 0);
        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE,
                1, .75F);
    }
    private record TemporalFrame(Vec3 position, Vec3 motion, float health) {}
    private final ArrayDeque<TemporalFrame> selfHistory = new ArrayDeque<>();
    private final ArrayDeque<TemporalFrame> targetHistory = new ArrayDeque<>();
    private java.util.UUID historyTarget;
    /**
     * Keeps the newest 20 frames by dropping the oldest first.
     */
    private static void remember(ArrayDeque<TemporalFrame> history, LivingEntity entity) {
        history.addLast(new TemporalFrame(entity.m_20182_(), entity.m_20184_(), entity.m_21223_()));
        while (history.size() > 20) history.removeFirst();
    }
    /**
     * Draws 24 points 15 degrees apart. The vertical term is scaled by 0.25 so the ring tilts;
     * phase turns the ring.
     */
    private static void stoneRing(ServerLevel server, Vec3 center, double radius, int stone, double phase) {
        DustParticleOptions particle = new DustParticleOptions(stoneColor(stone), 1.2F);
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12.0D + phase;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, Math.sin(angle) * radius * 0.25D, Math.sin(angle) * radius);
            server.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
    }
    /**
     * Sends the beam packet to clients within 64 blocks of start in the same dimension, and also
     * spawns eight dust points, both ends included.
     */
    private static void stoneLink(ServerLevel server, Vec3 start, Vec3 end, int stone) {
        Mark85Network.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                start.f_82479_, start.f_82480_, start.f_82481_, 64.0D, server.m_46472_())),
                new BeamVisualPacket(start, end, BeamVisualPacket.stoneVisualId(stone), 1.1F));
        DustParticleOptions particle = new DustParticleOptions(stoneColor(stone), 1.4F);
        for (int i = 0; i < 8; i++) {
            Vec3 point = start.m_165921_(end, i / 7.0D);
            server.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, .03, .03, .03, 0);
        }
    }
    /**
     * Returns the point on the incoming beam segment nearest its start where it meets a live bolt
     * within 0.85, or null if there is none. For the mind target, or the cast target, a sphere of
     * radius 1.3 midway between the eyes also counts. Both sphere checks compare only against the
     * best bolt distance, so the cast check, which runs last, can replace the mind point.
     */
    public net.minecraft.world.phys.Vec3 beamContact(net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end, LivingEntity attacker) {
        net.minecraft.world.phys.Vec3 best = null;
        double distance = Double.MAX_VALUE;
        for (PowerBolt bolt : powerBolts) if (bolt.ticks > 0) {
            net.minecraft.world.phys.Vec3 point = pointOnBeam(start, end, bolt.position);
            double range = start.m_82557_(point);
            if (point.m_82557_(bolt.position) < 0.85D * 0.85D && range < distance) { distance = range; best = point; }
        }
        if (mindTicks > 0 && attacker.m_20148_().equals(mindTarget)) {
            net.minecraft.world.phys.Vec3 sphere = m_146892_().m_165921_(attacker.m_146892_(), 0.5D);
            net.minecraft.world.phys.Vec3 point = pointOnBeam(start, end, sphere);
            if (point.m_82557_(sphere) < 1.3D * 1.3D && start.m_82557_(point) < distance) best = point;
        }
        if (castTicks > 0 && m_5448_() == attacker) {
            net.minecraft.world.phys.Vec3 sphere = m_146892_().m_165921_(attacker.m_146892_(), 0.5D);
            net.minecraft.world.phys.Vec3 point = pointOnBeam(start, end, sphere);
            if (point.m_82557_(sphere) < 1.3D * 1.3D && start.m_82557_(point) < distance) best = point;
        }
        return best;
    }
    /**
     * Weakens the nearest live bolt within squared distance 1.5 of the point, and stalls it for 3
     * steps. If there is none, it weakens the mind channel for the mind target, or else the cast
     * for the current target. Any of these is ended when its power reaches zero or below.
     * Particles spawn even when nothing was opposed.
     */
    public void opposeBeam(net.minecraft.world.phys.Vec3 point, float incomingPower, LivingEntity attacker) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        PowerBolt closest = null; double distance = 1.5D;
        for (PowerBolt bolt : powerBolts) if (bolt.ticks > 0 && bolt.position.m_82557_(point) < distance) {
            closest = bolt; distance = bolt.position.m_82557_(point);
        }
        if (closest != null) {
            closest.power = com.soldemex.ironmanmark85.item.BeamContestPhysics.oppose(closest.power, incomingPower); closest.stalled = 3;
            if (closest.power <= 0) closest.ticks = 0;
        } else if (mindTicks > 0 && attacker.m_20148_().equals(mindTarget)) {
            mindPower = com.soldemex.ironmanmark85.item.BeamContestPhysics.oppose(mindPower, incomingPower); mindContestUntil = f_19797_ + 4; mindClash = point;
            if (mindPower <= 0) { mindTicks = 0; mindTarget = null; }
        } else if (castTicks > 0 && m_5448_() == attacker) {
            // A contest mark lasts 4 ticks. A cancelled cast clears CAST and waits a cooldown of
            // 20.
            castPower = com.soldemex.ironmanmark85.item.BeamContestPhysics.oppose(castPower, incomingPower); castContestUntil = f_19797_ + 4; castClash = point;
            if (castPower <= 0) { castTicks = 0; f_19804_.m_135381_(CAST, 0); cooldown = 20; }
        }
        server.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_, 7, .16, .16, .16, .04);
        server.m_8767_(new DustParticleOptions(stoneColor(1), 1.4F), point.f_82479_, point.f_82480_, point.f_82481_, 5, .2,.2,.2, 0);
    }
    /**
     * Projects target onto the segment, with the fraction clamped to 0..1. For example, start
     * (0,0,0), end (10,0,0) and target (4,3,0) give t = 40 / 100 = 0.4, so the point is (4,0,0). A
     * target behind the start clamps to start.
     */
    private static Vec3 pointOnBeam(Vec3 start, Vec3 end, Vec3 target) {
        Vec3 beam = end.m_82546_(start);
        double lengthSqr = beam.m_82556_();
        // The dot product is divided by the squared length directly.
        if (lengthSqr < 1.0E-5D) return start;
        return start.m_82549_(beam.m_82490_(Mth.m_14008_(target.m_82546_(start).m_82526_(beam) / lengthSqr, 0.0D, 1.0D)));
    }
    /**
     * SuitElectricalSystem.damage runs only when the target wears a suit with that part deployed.
     */
    private void disruptSuit(LivingEntity target, Mark85Part part, float equivalentDamage) {
        var suit = Mark85Data.equipped(target);
        if (!suit.m_41619_() && Mark85Data.partDeployed(suit, part)) SuitElectricalSystem.damage(suit, part, equivalentDamage);
    }
}
