/*
 * Keeps health, hurt time and effects in plain fields instead of synched entity data, and posts
 * only some of Forge's events: there is no LivingAttackEvent, LivingDamageEvent, LivingHealEvent,
 * LivingFallEvent, LivingKnockBackEvent or item-use event, unlike the game.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Stand-in for the host class net.minecraft.world.entity.LivingEntity. */
public abstract class LivingEntity extends Entity {
    public float f_20921_, f_20920_, f_20883_, f_20884_, f_20885_, f_20886_, f_20898_;
    public int f_20913_, f_20916_, f_20919_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** Mojang-named twins of the animation fields above, refreshed each tick. */
    public float attackAnim, oAttackAnim, yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public final WalkAnimationState walkAnimation = f_267362_;

    private final AttributeSupplier attributeSupplier;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime, useRemaining;
    private ItemStack useItem = ItemStack.f_41583_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributeSupplier = AttributeSupplier.of(type);
        health = m_21233_();
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        oAttackAnim = f_20920_ = attackAnim = f_20921_;
        yBodyRotO = f_20884_ = f_20883_;
        yHeadRotO = f_20886_ = f_20885_;
        yBodyRot = f_20883_;
        yHeadRot = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        // Effects only count down and vanish, and none of them acts on the entity while it lasts,
        // unlike the game.
        effects.values().removeIf(effect -> --effect.duration <= 0);
        if (m_6117_()) {
            useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useRemaining);
            // When the use time runs out, the stack is simply dropped from use, whereas the game
            // calls the item's finish-using step and may replace the held stack.
            if (--useRemaining <= 0) useItem = ItemStack.f_41583_;
        }
        if (dead && ++f_20919_ >= 20 && !(this instanceof Player)) m_142687_(RemovalReason.KILLED);
        else if (!dead && movesItself()) m_7023_(Vec3.f_82478_);
    }

    /** Whether the entity's own tick applies its motion (mobs without AI stay put). */
    protected boolean movesItself() { return true; }

    /** Applies the motion with air drag; there is no gravity, as the level has no ground (no world generation) to stop a fall. */
    public void m_7023_(Vec3 input) {
        m_19920_(0.02F, input);
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.91));
        m_267651_(false);
    }

    public void m_267651_(boolean flying) {
        double dx = m_20185_() - f_19854_, dy = flying ? m_20186_() - f_19855_ : 0, dz = m_20189_() - f_19856_;
        f_267362_.update((float) Math.min(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4, 1), 0.4F);
    }

    public void m_5616_(float yaw) { f_20885_ = yaw; }

    public RandomSource m_217043_() { return f_19796_; }

    // ---- health and damage ----

    public float m_21223_() { return health; }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public void m_21153_(float health) { this.health = Math.max(0, Math.min(health, m_21233_())); }

    public void m_5634_(float amount) {
        if (health > 0) m_21153_(health + amount);
    }

    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0; }

    /** Fires LivingHurtEvent and takes the (possibly changed) amount off the health; hits inside the invulnerability frames only count beyond the last one. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || dead || f_19802_ > 10 && amount <= f_20898_) return false;
        float dealt = f_19802_ > 10 ? amount - f_20898_ : amount;
        f_20898_ = amount;
        f_19802_ = 20;
        f_20916_ = 10;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTime = f_19797_;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // The event amount comes straight off health, with no armor, resistance or absorption
        // reduction and no knockback, unlike the game.
        if (event.getAmount() > 0) m_21153_(health - event.getAmount());
        if (health <= 0) m_6667_(source);
        return true;
    }

    public void m_6667_(DamageSource source) {
        if (dead || m_213877_() || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        // Death only sets the flag: nothing drops and no kill is credited, unlike the game.
        dead = true;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((distance - 3) * multiplier);
        return damage > 0 && m_6469_(source, damage);
    }

    public boolean m_6779_(LivingEntity target) { return target.m_6084_() && !target.m_5833_(); }

    public boolean m_6040_() { return false; }

    /**
     * Elytra flight is fixed to false here, while the game reads it from the entity's flags.
     */
    public boolean m_21255_() { return false; }

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public int m_21213_() { return lastHurtByMobTime; }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19812_ = true;
        Vec3 motion = m_20184_(), push = new Vec3(x, 0, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2 + strength) : motion.f_82480_, motion.f_82481_ / 2 - push.f_82481_);
    }

    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_() && m_146892_().m_82554_(other.m_146892_()) <= 128 && m_9236_().m_45547_(new ClipContext(m_146892_(),
                other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- attributes and effects ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(attributeSupplier.base(a)));
    }

    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    public boolean m_7292_(MobEffectInstance effect) {
        if (!effect.outranks(effects.get(effect.effect))) return false;
        effects.put(effect.effect, effect);
        return true;
    }

    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; }

    public void m_21219_() { effects.clear(); }

    @Override
    public boolean m_20145_() { return effects.containsKey(MobEffects.f_19609_); }

    // ---- equipment and item use ----

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack from = m_6844_(slot);
        equipment.put(slot, stack);
        // The change event fires at once on each set, compared by identity, and also during
        // loading, whereas the game compares slots during its tick.
        equipmentChanged(slot, from, stack);
    }

    /** A slot that now holds another stack is told to LivingEquipmentChangeEvent listeners. */
    protected void equipmentChanged(EquipmentSlot slot, ItemStack from, ItemStack to) {
        if (from != to) MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, from, to));
    }

    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(slot(hand)); }

    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(slot(hand), stack); }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    private static EquipmentSlot slot(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        useRemaining = stack.m_41720_().m_8105_(stack);
    }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    public ItemStack m_21211_() { return useItem; }

    /** Lets go of the item in use, as releasing the use key does. */
    public void releaseUsingItem() {
        ItemStack stack = useItem;
        useItem = ItemStack.f_41583_;
        if (!stack.m_41619_()) stack.m_41720_().m_5551_(stack, m_9236_(), this, useRemaining);
    }

    // ---- saving ----

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects.values()) list.add(effect.save());
        tag.m_128365_("ActiveEffects", list);
        CompoundTag items = new CompoundTag();
        equipment.forEach((slot, stack) -> {
            // The Equipment compound keyed by slot name is this stub's own layout: the game keeps
            // hand and armor items in lists on mobs and also saves attributes, which this stub
            // does not.
            if (!stack.m_41619_()) items.m_128365_(slot.name(), stack.m_41739_(new CompoundTag()));
        });
        tag.m_128365_("Equipment", items);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
        dead = health <= 0;
        effects.clear();
        for (Tag effect : tag.m_128437_("ActiveEffects", 10)) {
            MobEffectInstance instance = MobEffectInstance.m_19560_((CompoundTag) effect);
            if (instance != null) effects.put(instance.effect, instance);
        }
        CompoundTag items = tag.m_128469_("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (items.m_128441_(slot.name())) m_8061_(slot, ItemStack.m_41712_(items.m_128469_(slot.name())));
    }
}
