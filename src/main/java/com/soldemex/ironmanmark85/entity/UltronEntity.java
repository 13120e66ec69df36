/*
 * Runs a hostile flying robot in two strengths, chosen by the constructor flag, that share one
 * energy pool spent on flight and beam casts and refilled every 20 ticks. Each server tick picks a
 * target within 64 blocks and decides whether to fly, then steers along a circle above the target.
 * A 24-tick cast fires a ray every 4 ticks in its second half. Each ray hits the nearest living
 * entity before any wall, or queues block breaching. The FLYING and CAST synced values carry this
 * state to the client, read through TemporalAnimationOverrides.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.TemporalAnimationOverrides;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.server.WeaponDestruction;

import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class UltronEntity extends Monster {
	/**
	 * Set every server tick from the flight decision; the movement override below reads it back
	 * through flying().
	 */
	private static final EntityDataAccessor<Boolean> FLYING =
		SynchedEntityData.m_135353_(UltronEntity.class, EntityDataSerializers.f_135035_);
	/**
	 * Mirrors castTicks so the client can see the charge; zero means no cast is running.
	 */
	private static final EntityDataAccessor<Integer> CAST =
		SynchedEntityData.m_135353_(UltronEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Chooses the stronger numbers throughout: health, damage taken, flight speed, beam damage and
	 * cooldown.
	 */
	private final boolean vibranium;
	/**
	 * Kept within 0 to 20000: +80 every 20 ticks, -3 per flying tick and -900 per finished cast.
	 * Flight needs more than 80 and a cast needs at least 900.
	 */
	private int energy = 20_000;
	private int castTicks;
	private int cooldown = 40;
	/**
	 * Tick of the last accepted hit, which delays passive healing by 120 ticks.
	 */
	private int lastDamage;

	public UltronEntity(EntityType<? extends Monster> type, Level level, boolean vibranium) {
		super(type, level);
		this.vibranium = vibranium;
		f_21364_ = vibranium ? 50 : 25;
		m_21530_();
	}

	public static AttributeSupplier.Builder attributes(boolean vibranium) {
		return Monster.m_33035_()
			.m_22268_(Attributes.f_22276_, vibranium ? 520.0D : 220.0D)
			.m_22268_(Attributes.f_22281_, vibranium ? 16.0D : 10.0D)
			.m_22268_(Attributes.f_22279_, 0.30D)
			.m_22268_(Attributes.f_22284_, vibranium ? 24.0D : 16.0D)
			.m_22268_(Attributes.f_22285_, vibranium ? 14.0D : 8.0D)
			.m_22268_(Attributes.f_22277_, 48.0D)
			.m_22268_(Attributes.f_22278_, vibranium ? 0.9D : 0.6D);
	}

	@Override
	protected void m_8099_() {
		f_21345_.m_25352_(0, new FloatGoal(this));
		f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.1D, false));
		f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 12.0F));
		f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
		f_21346_.m_25352_(0, new HurtByTargetGoal(this));
		f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
		f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Mark7SuitEntity.class, false));
		f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TonyStarkEntity.class, false));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(FLYING, false);
		f_19804_.m_135372_(CAST, 0);
	}

	/**
	 * The override may replace the synced value; any nonzero result counts as flying.
	 */
	public boolean flying() {
		return TemporalAnimationOverrides.integer(this, "FLYING", f_19804_.m_135370_(FLYING) ? 1 : 0) != 0;
	}

	public boolean casting() {
		return TemporalAnimationOverrides.integer(this, "CAST", f_19804_.m_135370_(CAST)) > 0;
	}

	public boolean vibranium() {
		return vibranium;
	}

	@Override
	public boolean m_6040_() {
		return true;
	}

	@Override
	public boolean m_142535_(float distance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_269533_(DamageTypeTags.f_268745_)) {
			return false;
		}
		// The vibranium variant takes 70% unless the source carries this tag, so 10 damage becomes
		// 7.
		amount = vibranium && !source.m_269533_(DamageTypeTags.f_268490_) ? amount * 0.7F : amount;
		boolean hit = super.m_6469_(source, amount);
		if (hit) {
			lastDamage = f_19797_;
			// A living attacker becomes the new target, except itself or another Ultron, matching
			// the ally rule below.
			if (source.m_7639_() instanceof LivingEntity attacker && attacker != this && !(attacker instanceof UltronEntity)) {
				m_6710_(attacker);
			}
		}
		return hit;
	}

	@Override
	public boolean m_7307_(Entity entity) {
		// Every Ultron is an ally, so the ray filter never hits one.
		return entity instanceof UltronEntity || super.m_7307_(entity);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// All logic runs only on the server and only while alive; clients follow the synced
		// values.
		if (!(m_9236_() instanceof ServerLevel server) || !m_6084_()) {
			return;
		}
		if (f_19797_ % 20 == 0) {
			energy = Math.min(20_000, energy + 80);
			// Heals 2 or 1 only after more than 120 quiet ticks and with no target.
			if (f_19797_ - lastDamage > 120 && m_5448_() == null) {
				m_5634_(vibranium ? 2.0F : 1.0F);
			}
		}
		LivingEntity target = m_5448_();
		// With no usable target, flight and cast state are cleared, so a cast cut off here never
		// resumes. 64 * 64 = 4096 is compared against a squared distance.
		if (target == null || !target.m_6084_() || target.m_9236_() != m_9236_() || m_20280_(target) > 64.0D * 64.0D) {
			f_19804_.m_135381_(FLYING, false);
			f_19804_.m_135381_(CAST, 0);
			castTicks = 0;
			m_20242_(false);
			return;
		}
		double distance = m_20270_(target);
		boolean flight = energy > 80 && (distance > 5.0D || target.m_20186_() - m_20186_() > 2.0D || !m_20096_());
		f_19804_.m_135381_(FLYING, flight);
		m_20242_(flight);
		if (flight) {
			m_21573_().m_26573_();
			// Aims ahead by three ticks of the target's velocity.
			Vec3 lead = target.m_20184_().m_82490_(3.0D);
			// Circle of radius 5, 2.2 above the target, advancing 0.018 rad per tick (about 349
			// ticks a lap). It is offset by m_19879_() so that several robots take different
			// phases.
			Vec3 orbit = new Vec3(Math.cos(f_19797_ * 0.018D + m_19879_()) * 5.0D, 2.2D, Math.sin(f_19797_ * 0.018D + m_19879_()) * 5.0D);
			Vec3 goal = target.m_20182_().m_82549_(lead).m_82549_(orbit);
			Vec3 delta = goal.m_82546_(m_20182_());
			// Speed is 15% of the gap, capped at 0.9 or 1.15. For example, 4 away gives 0.6, and
			// 10 away gives 1.5, which is capped. A near-zero gap yields zero, so a zero vector is
			// never normalised.
			Vec3 wish = delta.m_82556_() < 0.001D ? Vec3.f_82478_ : delta.m_82541_().m_82490_(Math.min(vibranium ? 1.15D : 0.9D, delta.m_82553_() * 0.15D));
			m_20182_().m_82549_(wish.m_82490_(4.0D));
			// Blocked ahead: try sidestepping up, then down, otherwise hold position
			if (!m_9236_().m_45756_(this, m_20191_().m_82383_(wish.m_82490_(3.0D)))) {
				// Both detours turn the step 90 degrees horizontally, in opposite directions;
				// every probe tests the box moved by three steps.
				Vec3 side = new Vec3(-wish.f_82481_, 0.20D, wish.f_82479_);
				wish = m_9236_().m_45756_(this, m_20191_().m_82383_(side.m_82490_(3.0D))) ? side : new Vec3(wish.f_82481_, -0.12D, -wish.f_82479_);
				wish = m_9236_().m_45756_(this, m_20191_().m_82383_(wish.m_82490_(3.0D))) ? wish : Vec3.f_82478_;
			}
			// Velocity closes 13% of the gap to the wished step each tick, then is capped at
			// length 1.2.
			Vec3 motion = m_20184_().m_82549_(wish.m_82546_(m_20184_()).m_82490_(0.13D));
			if (motion.m_82553_() > 1.2D) {
				motion = motion.m_82490_(1.2D / motion.m_82553_());
			}
			m_20256_(motion);
			// Regeneration averages 4 per tick against this 3, so only casts drain the pool in the
			// long run.
			energy = Math.max(0, energy - 3);
			if (f_19797_ % 4 == 0) {
				server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 0.15D, m_20189_(), 2, 0.16D, 0.08D, 0.16D, 0.02D);
			}
		}
		m_21563_().m_24960_(target, 16.0F, 14.0F);
		Vec3 aim = target.m_146892_().m_82546_(m_146892_());
		// Turns at most 12 degrees per tick toward the target; the atan2 angle minus 90 matches
		// the yaw's zero direction.
		m_146922_(Mth.m_14094_(m_146908_(), (float) (Mth.m_14136_(aim.f_82481_, aim.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F, 12.0F));
		f_20883_ = m_146908_();
		m_5616_(m_146908_());
		if (cooldown > 0) {
			cooldown--;
		}
		// A cast needs no running cast, an elapsed cooldown, distance under 32 and 900 energy.
		if (castTicks == 0 && cooldown == 0 && distance < 32.0D && energy >= 900) {
			castTicks = 24;
		}
		if (castTicks > 0) {
			castTicks--;
			f_19804_.m_135381_(CAST, castTicks);
			// Ticks 23 to 13 only show charge particles; rays fire at 12, 8, 4 and 0, four per
			// cast.
			if (castTicks > 12 && f_19797_ % 4 == 0) {
				server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20188_() - 0.2D, m_20189_(), 3, 0.12D, 0.10D, 0.12D, 0.01D);
			}
			if (castTicks <= 12 && castTicks % 4 == 0) {
				fireRay(server, target);
			}
			// Cooldown and the 900 energy cost are applied once, after the last ray.
			if (castTicks == 0) {
				cooldown = vibranium ? 45 : 65;
				energy = Math.max(0, energy - 900);
			}
		}
	}

	/**
	 * Casts one ray toward the target's eyes, led by two ticks of its velocity, clipped at block
	 * colliders. It then picks the living non-ally whose box, grown by 0.15, the segment enters
	 * first.
	 */
	private void fireRay(ServerLevel server, LivingEntity target) {
		Vec3 start = m_146892_();
		Vec3 aim = target.m_146892_().m_82549_(target.m_20184_().m_82490_(2.0D));
		BlockHitResult blockHit = server.m_45547_(new ClipContext(start, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		Vec3 end = blockHit.m_82450_();
		LivingEntity hit = null;
		// Squared distance to the block hit, so entities behind the wall never win.
		double nearest = start.m_82557_(end);
		for (LivingEntity candidate : server.m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.40D), e -> e != this && e.m_6084_() && !m_7307_(e))) {
			Optional<Vec3> intersection = candidate.m_20191_().m_82400_(0.15D).m_82371_(start, end);
			if (intersection.isPresent() && start.m_82557_(intersection.get()) < nearest) {
				nearest = start.m_82557_(intersection.get());
				hit = candidate;
			}
		}
		if (hit != null) {
			ItemStack suit = Mark85Data.equipped(hit);
			// A Mark7 suit or a deployed Mark85 part takes 24 or 38 instead of 4 or 6.
			boolean protectedTarget = hit instanceof Mark7SuitEntity || (!suit.m_41619_() && Mark85Data.anyPartDeployed(suit));
			hit.m_6469_(server.m_269111_().m_269333_(this), protectedTarget ? (vibranium ? 38 : 24) : (vibranium ? 6 : 4));
			// Cuts the beam at the entity by using the square root of the squared hit distance.
			end = start.m_82549_(end.m_82546_(start).m_82541_().m_82490_(Math.sqrt(nearest)));
		} else if (blockHit.m_6662_() == HitResult.Type.BLOCK && castTicks % 8 == 0) {
			WeaponDestruction.enqueueBreach(this, Vec3.m_82512_(blockHit.m_82425_()), vibranium ? 1.5D : 1.0D, vibranium ? 6 : 3);
		}
		// Every ray, hit or miss, sends its segment to the clients tracking this entity.
		Mark85Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> this), new BeamVisualPacket(start, end, Mark85Weapon.LASER.ordinal(), 0.65F));
	}

	@Override
	public void m_7023_(Vec3 input) {
		// While flying, this uses weak input acceleration, moves by the velocity, then damps it by
		// 4% per tick.
		if (flying()) {
			m_19920_(0.035F, input);
			m_6478_(MoverType.SELF, m_20184_());
			m_20256_(m_20184_().m_82490_(0.96D));
			m_267651_(false);
			return;
		}
		super.m_7023_(input);
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("RobotEnergy", energy);
		tag.m_128405_("RayCooldown", cooldown);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// A missing energy key means a full 20000; saved values are clamped to their ranges, and
		// castTicks resets, so a reload never resumes a cast.
		energy = tag.m_128441_("RobotEnergy") ? Mth.m_14045_(tag.m_128451_("RobotEnergy"), 0, 20_000) : 20_000;
		cooldown = Mth.m_14045_(tag.m_128451_("RayCooldown"), 0, 200);
		castTicks = 0;
	}
}
