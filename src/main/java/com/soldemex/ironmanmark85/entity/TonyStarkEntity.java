/*
 * Runs a mob that keeps a Mark85 suit as an ItemStack and fights nearby monsters, deploying the
 * suit when a target appears and storing it after a long calm spell. On the server, each m_8119_
 * call advances the build or store sequence in the stack's Mark85Data, refreshes targets, drains
 * or recharges energy, adds or removes the suit's attack modifier, and either flies and fires
 * repulsors or drops flight. m_6469_ sends landed hits into a randomly chosen suit part, which
 * absorbs most of the damage in proportion to its remaining durability. The stack's tag is
 * mirrored into SUIT_DATA, so calls where the level's f_46443_ flag is set read a copy rebuilt
 * from that tag.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitEmergencyPower;
import com.soldemex.ironmanmark85.item.SuitResourceBalance;
import com.soldemex.ironmanmark85.item.SuitWeathering;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class TonyStarkEntity extends PathfinderMob {
   /**
    * Synced flag set only when a build or store sequence finishes, not when one starts.
    */
   private static final EntityDataAccessor<Boolean> SUIT_DEPLOYED = SynchedEntityData.m_135353_(TonyStarkEntity.class, EntityDataSerializers.f_135035_);
   /**
    * Full serialized suit stack, pushed by syncSuitData; an empty tag means nothing has been
    * synced yet.
    */
   private static final EntityDataAccessor<CompoundTag> SUIT_DATA = SynchedEntityData.m_135353_(TonyStarkEntity.class, EntityDataSerializers.f_135042_);
   private static final String SUIT_TAG = "TonyMark85Suit";
   /**
    * Suit modes stored in the stack via Mark85Data; parts only change when a 40-step building or
    * storing sequence completes.
    */
   private static final int MODE_IDLE = 0;
   private static final int MODE_BUILDING = 1;
   private static final int MODE_STORING = 2;
   /**
    * Built lazily by getSuitStack on first use, or replaced by m_7378_ from saved data.
    */
   private ItemStack suit = ItemStack.f_41583_;
   /**
    * Updates left before the next repulsor shot; set to 12 or 18 and reduced by one per
    * tickSuitPower call.
    */
   private int repulsorCooldown;
   /**
    * Consecutive updates without a live target; over 260 with the suit deployed triggers
    * storeSuit.
    */
   private int calmTicks;
   /**
    * Fixed id of the +5 attack modifier, so it can be found and removed by lookup.
    */
   private static final UUID SUIT_STRENGTH = UUID.fromString("a507b996-4bb7-42a6-89cd-451e5805b049");

   public TonyStarkEntity(EntityType<? extends PathfinderMob> type, Level level) {
      super(type, level);
      this.f_21364_ = 25;
   }

   /**
    * Starts from PathfinderMob.m_21552_ defaults and overrides eight attribute base values.
    */
   public static AttributeSupplier.Builder createAttributes() {
      return PathfinderMob.m_21552_()
         .m_22268_(Attributes.f_22276_, 80.0)
         .m_22268_(Attributes.f_22281_, 8.0)
         .m_22268_(Attributes.f_22282_, 0.7)
         .m_22268_(Attributes.f_22279_, 0.33)
         .m_22268_(Attributes.f_22277_, 42.0)
         .m_22268_(Attributes.f_22284_, 16.0)
         .m_22268_(Attributes.f_22285_, 8.0)
         .m_22268_(Attributes.f_22278_, 0.55);
   }

   /**
    * Lower numbers run first, so retaliation via HurtByTargetGoal outranks picking the nearest
    * Monster.
    */
   protected void m_8099_() {
      this.f_21345_.m_25352_(0, new FloatGoal(this));
      this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.24, true));
      this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.92));
      this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0F));
      this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
      this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
      this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Monster.class, true));
   }

   /**
    * The empty default tag matters: getSuitStack ignores an empty SUIT_DATA and falls back to the
    * local field.
    */
   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(SUIT_DEPLOYED, false);
      this.f_19804_.m_135372_(SUIT_DATA, new CompoundTag());
   }

   public void m_8119_() {
      super.m_8119_();
      // All suit logic runs only when f_46443_ is false; the other side just reads synced data.
      if (!this.m_9236_().f_46443_) {
         ItemStack stack = this.getSuitStack();
         // The sequence advances first, so deploy and store checks below see a mode already
         // updated for this call.
         this.tickSuitSequence(stack);
         if (this.f_19797_ % 10 == 0) {
            this.scanHostiles();
         }

         LivingEntity target = this.m_5448_();
         // Drops a target that is dead, in another level, or past 4096 by m_20280_, so it no
         // longer counts as a threat below.
         if (target != null && (!target.m_6084_() || target.m_9236_() != this.m_9236_() || this.m_20280_(target) > 4096.0)) {
            this.m_6710_(null);
            target = null;
         }

         boolean threat = target != null && target.m_6084_();
         if (threat) {
            this.calmTicks = 0;
            // Called on every threat update; deploySuit ignores repeats because the mode is no
            // longer idle once building starts.
            this.deploySuit(stack);
         } else {
            this.calmTicks++;
            // Storing waits for SUIT_DEPLOYED, so a calm spell during building does nothing until
            // the parts are out.
            if (this.calmTicks > 260 && this.isSuitDeployed()) {
               this.storeSuit(stack);
            }
         }

         this.tickSuitPower(stack, threat);
         if (this.f_19797_ % 5 == 0) {
            SuitElectricalSystem.tick(stack, this.m_5842_());
         }

         SuitElectricalSystem.tickPressure(stack, this);
         // Told true only when there is no threat and m_20068_ is false.
         SuitEmergencyPower.tick(stack, !threat && !this.m_20068_());
         SuitWeathering.tick(Mark85Data.data(stack).m_128469_("Circuits"), this, Mark85Data.anyPartDeployed(stack));
         // Extra attack damage only while the suit is up and running
         AttributeInstance attr = this.m_21051_(Attributes.f_22281_);
         if (attr != null) {
            // The lookup by SUIT_STRENGTH keeps repeated updates from stacking the +5 bonus.
            if (this.isSuitOperational() && attr.m_22111_(SUIT_STRENGTH) == null) {
               attr.m_22118_(new AttributeModifier(SUIT_STRENGTH, "Tony deployed suit", 5.0, AttributeModifier.Operation.ADDITION));
            }

            // Removed while building or storing too, since isSuitOperational requires idle mode.
            if (!this.isSuitOperational()) {
               attr.m_22120_(SUIT_STRENGTH);
            }
         }

         if (this.isSuitOperational() && target != null && target.m_6084_()) {
            this.smartCombatMove(stack, target);
            this.fireRepulsorIfUseful(stack, target);
         } else {
            // Clears m_20242_ so m_7023_ returns to normal movement when combat flight is not
            // possible.
            this.m_20242_(false);
         }

         // Only every fourth update, and syncSuitData skips the write when the tag is unchanged.
         if (this.f_19797_ % 4 == 0) {
            this.syncSuitData(stack);
         }
      }
   }

   /**
    * A landed melee hit on a living target costs 160 energy, but only while the suit is
    * operational.
    */
   public boolean m_7327_(Entity target) {
      boolean hit = super.m_7327_(target);
      if (hit && target instanceof LivingEntity) {
         ItemStack stack = this.getSuitStack();
         if (this.isSuitOperational()) {
            Mark85Data.consumeEnergy(stack, 160);
         }
      }

      return hit;
   }

   public boolean m_6469_(DamageSource source, float amount) {
      // Only hits that would actually land (outside invulnerability frames) go through the suit
      if (!this.m_9236_().f_46443_
         && !this.m_6673_(source)
         && (this.f_19802_ <= 10 || !(amount <= this.f_20898_) || source.m_269533_(DamageTypeTags.f_273918_))) {
         ItemStack stack = this.getSuitStack();
         this.deploySuit(stack);
         Entity attacker = source.m_7639_();
         if (attacker instanceof LivingEntity living && living != this) {
            this.m_6710_(living);
         }

         // Predictive repair runs before the part takes damage, so the absorption below uses the
         // repaired state. Part damage is max(60, round(amount*420)), e.g. a 4-point hit costs the
         // part 1680 durability and a 0.1 hit still costs 60.
         Mark85Part impact = this.chooseImpactPart(amount);
         if (Mark85Data.partDeployed(stack, impact) && !Mark85Data.isPartBroken(stack, impact)) {
            this.predictiveRepair(stack, impact, amount);
            Mark85Data.damagePart(stack, impact, Math.max(60, Math.round(amount * 420.0F)));
            SuitWeathering.hit(Mark85Data.data(stack).m_128469_("Circuits"), source, amount, impact);
            // Wear is read after damagePart, so this hit's own damage already raises it.
            float wear = 1.0F - Mark85Data.partRatio(stack, impact);
            // Player damage scales from 8% for an intact part up to 50% for an empty one, never
            // below 0.25; e.g. 10 damage with the part at half durability gives 10 * (0.08 +
            // 0.5*0.42) = 2.9.
            amount = Math.max(0.25F, amount * (0.08F + wear * 0.42F));
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, 0.75F, 1.35F);
         }

         boolean result = super.m_6469_(source, amount);
         if (result && !this.m_9236_().f_46443_) {
         }

         return result;
      } else {
         // Hits that fail the check above pass to the parent with no suit absorption or targeting.
         return super.m_6469_(source, amount);
      }
   }

   public boolean isSuitDeployed() {
      return this.f_19804_.m_135370_(SUIT_DEPLOYED);
   }

   /**
    * False during building and storing, even though parts may already be out while storing.
    */
   public boolean isSuitOperational() {
      ItemStack stack = this.getSuitStack();
      return Mark85Data.anyPartDeployed(stack) && !Mark85Data.arcOffline(stack) && Mark85Data.energy(stack) > 0 && Mark85Data.mode(stack) == MODE_IDLE;
   }

   public ItemStack getSuitStack() {
      // Each call here builds a new stack from a copy of the synced tag, so changes to it are not
      // kept.
      if (this.m_9236_().f_46443_) {
         CompoundTag tag = this.f_19804_.m_135370_(SUIT_DATA);
         if (!tag.m_128456_()) {
            return ItemStack.m_41712_(tag.m_6426_());
         }
      }

      // An empty local stack is replaced by a default suit with every part retracted, then synced
      // once.
      if (this.suit.m_41619_()) {
         this.suit = this.createDefaultSuitStack();
         Mark85Data.data(this.suit);
         Mark85Data.setAllPartsDeployed(this.suit, false);
         if (!this.m_9236_().f_46443_) {
            this.syncSuitData(this.suit);
         }
      }

      return this.suit;
   }

   protected ItemStack createDefaultSuitStack() {
      return new ItemStack(ModItems.MARK_85.get());
   }

   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      // Stored under the same key as SUIT_TAG; m_7378_ reads it back.
      tag.m_128365_("TonyMark85Suit", this.getSuitStack().m_41739_(new CompoundTag()));
      tag.m_128379_("SuitDeployed", this.isSuitDeployed());
      tag.m_128405_("RepulsorCooldown", this.repulsorCooldown);
      tag.m_128405_("CalmTicks", this.calmTicks);
   }

   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      // Without a saved suit the field stays as it was, and getSuitStack on the next line builds
      // the default.
      if (tag.m_128441_("TonyMark85Suit")) {
         this.suit = ItemStack.m_41712_(tag.m_128469_("TonyMark85Suit"));
         Mark85Data.data(this.suit);
      }

      this.f_19804_.m_135381_(SUIT_DEPLOYED, tag.m_128471_("SuitDeployed"));
      this.syncSuitData(this.getSuitStack());
      this.repulsorCooldown = tag.m_128451_("RepulsorCooldown");
      this.calmTicks = tag.m_128451_("CalmTicks");
   }

   private void syncSuitData(ItemStack stack) {
      if (!this.m_9236_().f_46443_ && !stack.m_41619_()) {
         CompoundTag next = stack.m_41739_(new CompoundTag());
         // Compares with the current synced value so identical content is not written again.
         if (!next.equals(this.f_19804_.m_135370_(SUIT_DATA))) {
            this.f_19804_.m_135381_(SUIT_DATA, next);
         }
      }
   }

   private void scanHostiles() {
      // Searches a box grown 18 blocks around this entity for alive monsters that m_7307_ does not
      // report as allied with it.
      List<Monster> hostiles = this.m_9236_().m_6443_(Monster.class, this.m_20191_().m_82400_(18.0), monster -> monster.m_6084_() && !monster.m_7307_(this));
      Monster nearest = null;
      double nearestDistance = Double.MAX_VALUE;

      for (Monster hostile : hostiles) {
         double distance = this.m_20280_(hostile);
         // Only monsters passing m_142582_ can become the nearest candidate.
         if (distance < nearestDistance && this.m_142582_(hostile)) {
            nearestDistance = distance;
            nearest = hostile;
         }

         // Draw aggro away from players and from idle monsters
         if (hostile.m_5448_() == null || hostile.m_5448_() instanceof Player) {
            hostile.m_6710_(this);
         }
      }

      // An existing target, such as one set by retaliation, is never replaced by the scan.
      if (this.m_5448_() == null && nearest != null) {
         this.m_6710_(nearest);
      }
   }

   private boolean hasNearbyHostile() {
      // True when any alive Monster lies within a box grown 12 blocks around this entity.
      return !this.m_9236_().m_6443_(Monster.class, this.m_20191_().m_82400_(12.0), LivingEntity::m_6084_).isEmpty();
   }

   private void deploySuit(ItemStack stack) {
      // Needs every part retracted, idle mode, the arc online and at least 1000 energy; otherwise
      // nothing happens.
      if (!Mark85Data.anyPartDeployed(stack) && Mark85Data.mode(stack) == MODE_IDLE && !Mark85Data.arcOffline(stack) && Mark85Data.energy(stack) >= 1000) {
         Mark85Data.setMode(stack, MODE_BUILDING);
         Mark85Data.setHelmetOpen(stack, false);
         this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 0.8F, 1.65F);
      }
   }

   private void storeSuit(ItemStack stack) {
      // A store request during building is ignored, since the mode is not idle then.
      if (Mark85Data.mode(stack) == MODE_IDLE) {
         Mark85Data.setMode(stack, MODE_STORING);
         this.m_20242_(false);
         this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 0.55F, 1.25F);
      }
   }

   private void tickSuitPower(ItemStack stack, boolean threat) {
      // While any part is out or a sequence runs, every second update costs 180 energy under
      // threat or 60 otherwise; a failed payment asks to store the suit.
      if (Mark85Data.anyPartDeployed(stack) || Mark85Data.mode(stack) != MODE_IDLE) {
         if (this.f_19797_ % 2 == 0 && !Mark85Data.consumeEnergy(stack, threat ? 180 : 60)) {
            this.storeSuit(stack);
         }

         if (this.f_19797_ % 10 == 0) {
            this.autoRepair(stack);
         }
      } else if (this.f_19797_ % 2 == 0) {
         // A fully retracted, idle suit regains 1000 energy every second update.
         Mark85Data.addEnergy(stack, 1000);
      }

      // The cooldown runs down on every call, whatever the suit's state.
      if (this.repulsorCooldown > 0) {
         this.repulsorCooldown--;
      }
   }

   private void tickSuitSequence(ItemStack stack) {
      int mode = Mark85Data.mode(stack);
      if (mode == MODE_BUILDING) {
         int ticks = Mark85Data.modeTicks(stack) + 1;
         Mark85Data.setModeTicks(stack, ticks);
         // After 40 updates of building, every part deploys at once and the synced flag turns on.
         if (ticks >= 40) {
            Mark85Data.setAllPartsDeployed(stack, true);
            Mark85Data.setMode(stack, MODE_IDLE);
            this.f_19804_.m_135381_(SUIT_DEPLOYED, true);
         }
      } else if (mode == MODE_STORING) {
         int ticks = Mark85Data.modeTicks(stack) + 1;
         Mark85Data.setModeTicks(stack, ticks);
         // Storing also takes 40 updates, then retracts everything and ends flight.
         if (ticks >= 40) {
            Mark85Data.setAllPartsDeployed(stack, false);
            Mark85Data.setMode(stack, MODE_IDLE);
            this.f_19804_.m_135381_(SUIT_DEPLOYED, false);
            this.m_20242_(false);
         }
      }
   }

   private void autoRepair(ItemStack stack) {
      if (Mark85Data.supportsNanoforge(stack)) {
         for (Mark85Part part : Mark85Part.values()) {
            int max = Mark85Data.getMaxPartDurability(stack, part);
            int current = Mark85Data.part(stack, part);
            // Repairs only parts at or below 82% of max while nano is left. With max 1000 and
            // current 700, 160 is restored for 80 nano, reaching 860, which is above 820, so
            // repair then stops.
            if (current < max && !(current > max * 0.82F) && Mark85Data.nano(stack) > 0) {
               int amount = Math.min(max - current, 160);
               // If the nano payment fails the part is left unrepaired for this pass.
               if (Mark85Data.consumeNano(stack, Math.max(1, amount / 2))) {
                  Mark85Data.setPart(stack, part, current + amount);
               }
            }
         }
      }
   }

   private void smartCombatMove(ItemStack stack, LivingEntity target) {
      double distance = this.m_20270_(target);
      // Flight needs at least one leg that is deployed and not broken.
      boolean canFly = Mark85Data.partDeployed(stack, Mark85Part.LEFT_LEG) && !Mark85Data.isPartBroken(stack, Mark85Part.LEFT_LEG)
         || Mark85Data.partDeployed(stack, Mark85Part.RIGHT_LEG) && !Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_LEG);
      // Grounded within 6 blocks stays on foot, leaving the close fight to the melee goal.
      if (this.m_20096_() && distance < 6.0) {
         this.m_20242_(false);
      } else if (canFly && Mark85Data.energy(stack) >= 2500 && !(distance < 3.0)) {
         this.m_20242_(true);
         this.m_21573_().m_26573_();
         this.m_21563_().m_24960_(target, 12.0F, 12.0F);
         Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_());
         Vec3 horizontal = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
         // Beyond 9 blocks the thrust pushes toward the target; between 3 and 9 it backs off
         // slightly. A near-zero horizontal offset gives no thrust rather than scaling a tiny
         // vector.
         Vec3 thrust = horizontal.m_82556_() > 0.001 ? horizontal.m_82541_().m_82490_(distance > 9.0 ? 0.16 : -0.042) : Vec3.f_82478_;
         double desiredY = target.m_20186_() + 2.5;
         // Steers toward 2.5 above the target, damped by current vertical speed and clamped to
         // -0.07..0.14; e.g. 4 below the aim at rest gives 0.26, clamped to 0.14.
         double lift = Mth.m_14008_((desiredY - this.m_20186_()) * 0.065 - this.m_20184_().f_82480_ * 0.38, -0.07, 0.14);
         Vec3 desired = thrust.m_82490_(5.0).m_82520_(0.0, lift * 4.0, 0.0);
         // Sidestep or hover when the path ahead is blocked
         if (!this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(desired.m_82490_(3.0)))) {
            // The sidestep turns the horizontal direction a quarter turn with a slight climb; if
            // that box is also blocked the entity just rises by 0.1.
            Vec3 side = new Vec3(-desired.f_82481_, 0.15, desired.f_82479_);
            desired = this.m_9236_().m_45756_(this, this.m_20191_().m_82383_(side.m_82490_(3.0))) ? side : new Vec3(0.0, 0.1, 0.0);
         }

         Vec3 motion = Mark85ServerEvents.autonomousMark42Flight(
            this.m_20184_(), desired, this.m_146908_(), this.m_20186_(), false, this.m_20072_()
         );
         // The speed cap grows with the suit's flight multiplier, e.g. 0.95 at a multiplier of 1.
         double limit = 0.95 * Mark85Data.flightMultiplier(stack);
         if (motion.m_82553_() > limit) {
            motion = motion.m_82541_().m_82490_(limit);
         }

         this.m_20256_(motion);
         this.f_19812_ = true;
         // Each update spent flying costs 210 energy on top of the general drain.
         Mark85Data.consumeEnergy(stack, 210);
      } else {
         this.m_20242_(false);
      }
   }

   private void fireRepulsorIfUseful(ItemStack stack, LivingEntity target) {
      boolean right = Mark85Data.partDeployed(stack, Mark85Part.RIGHT_ARM) && !Mark85Data.isPartBroken(stack, Mark85Part.RIGHT_ARM);
      boolean left = Mark85Data.partDeployed(stack, Mark85Part.LEFT_ARM) && !Mark85Data.isPartBroken(stack, Mark85Part.LEFT_ARM);
      // The cost is derived from half the suit's max energy through SuitResourceBalance.
      int cost = SuitResourceBalance.weaponCost(Mark85Weapon.REPULSOR, Mark85Data.getMaxEnergy(stack) / 2);
      if ((right || left) && this.repulsorCooldown <= 0 && Mark85Data.energy(stack) >= cost && this.m_142582_(target) && !SuitEmergencyPower.active(stack)) {
         double distance = this.m_20270_(target);
         // Fires only from 4 to 28 blocks inclusive; farther shots get the longer 18-update
         // cooldown.
         if (!(distance < 4.0) && !(distance > 28.0)) {
            this.repulsorCooldown = distance > 16.0 ? 18 : 12;
            Mark85Data.consumeEnergy(stack, cost);
            // Damage is applied directly; the beam packet only draws the visual for clients
            // tracking this entity.
            target.m_6469_(this.m_269291_().m_269333_(this), Mark85Weapon.REPULSOR.damage());
            Vec3 start = this.m_146892_();
            Vec3 end = target.m_146892_();
            if (this.m_9236_() instanceof ServerLevel serverLevel) {
               Mark85Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> this), new BeamVisualPacket(start, end, 0, 1.0F));
            }

            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.6F, 1.55F);
         }
      }
   }

   private void splashMissile(LivingEntity target) {
      if (this.m_9236_() instanceof ServerLevel serverLevel) {
         AABB area = target.m_20191_().m_82400_(2.4);

         // Hits every alive living entity within 2.4 of the target's box except this one: 5 to the
         // target, 3 to the rest.
         for (LivingEntity living : serverLevel.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_() && entity != this)) {
            living.m_6469_(this.m_269291_().m_269333_(this), living == target ? 5.0F : 3.0F);
         }

         serverLevel.m_8767_(
            ParticleTypes.f_123762_,
            target.m_20185_(),
            target.m_20186_() + 0.8,
            target.m_20189_(),
            12,
            0.55,
            0.45,
            0.55,
            0.02
         );
         this.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.35F, 1.45F);
      }
   }

   private void predictiveRepair(ItemStack stack, Mark85Part part, float amount) {
      if (Mark85Data.supportsNanoforge(stack)) {
         int max = Mark85Data.getMaxPartDurability(stack, part);
         int current = Mark85Data.part(stack, part);
         if (current < max && Mark85Data.nano(stack) > 0) {
            // Urgent means the helmet, a part below 62% of max, or a hit over 8. E.g. a chest at
            // 1000 of 2000 gets 520 back for 173 nano before the hit lands.
            boolean urgent = part == Mark85Part.HELMET || current < max * 0.62F || amount > 8.0F;
            if (urgent) {
               // The helmet can regain up to 1100 per hit, any other part up to 520; nano costs a
               // third of the amount, at least 1.
               int repair = Math.min(max - current, part == Mark85Part.HELMET ? 1100 : 520);
               if (Mark85Data.consumeNano(stack, Math.max(1, repair / 3))) {
                  Mark85Data.setPart(stack, part, current + repair);
               }
            }
         }
      }
   }

   private Mark85Part chooseImpactPart(float amount) {
      // Hits over 14 go to the chest 35% of the time; otherwise one of six outcomes is drawn, the
      // chest being the fallback case.
      if (amount > 14.0F && this.f_19796_.m_188501_() < 0.35F) {
         return Mark85Part.CHEST;
      } else {
         return switch (this.f_19796_.m_188503_(6)) {
            case 0 -> Mark85Part.HELMET;
            case 1 -> Mark85Part.LEFT_ARM;
            case 2 -> Mark85Part.RIGHT_ARM;
            case 3 -> Mark85Part.LEFT_LEG;
            case 4 -> Mark85Part.RIGHT_LEG;
            default -> Mark85Part.CHEST;
         };
      }
   }

   public void m_7023_(Vec3 input) {
      // While flying, move by the set velocity alone and take no fall damage
      if (this.m_20068_()) {
         // Applies the velocity set by smartCombatMove as is, skipping the parent's movement
         // handling.
         this.m_6478_(MoverType.SELF, this.m_20184_());
         this.m_267651_(false);
         this.f_19789_ = 0.0F;
      } else {
         super.m_7023_(input);
      }
   }
}
