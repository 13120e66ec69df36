package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;

/** Stand-in for the host class net.minecraft.world.entity.Entity. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason { KILLED, DISCARDED }

    public int f_19797_, f_19802_;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_, f_19789_;
    public boolean f_19794_, f_19812_, f_19862_, f_19863_, f_19864_;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    public final SynchedEntityData f_19804_;
    /** Mojang-named twins of f_19797_ and f_19854_..f_19856_, refreshed each tick. */
    public int tickCount;
    public double xo, yo, zo;

    private final EntityType<?> type;
    private final Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_, motion = Vec3.f_82478_;
    private float yRot, xRot;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean onGround, noGravity, invulnerable;
    private int fireTicks, air = 300;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Component customName;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        dimensions = m_6972_(Pose.STANDING);
        f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public void m_7350_(EntityDataAccessor<?> key) {}

    public Level m_9236_() { return level; }

    public EntityType<?> m_6095_() { return type; }

    public int m_19879_() { return id; }

    /** A client copy takes the id of the server's entity. */
    public void setId(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public UUID getUUID() { return m_20148_(); }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public SynchedEntityData m_20088_() { return f_19804_; }

    public SynchedEntityData getEntityData() { return m_20088_(); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public DamageSources m_269291_() { return level.m_269111_(); }

    // ---- ticking and movement ----

    public void m_8119_() {
        xo = f_19854_ = position.f_82479_;
        yo = f_19855_ = position.f_82480_;
        zo = f_19856_ = position.f_82481_;
        f_19859_ = yRot;
        f_19860_ = xRot;
        tickCount = ++f_19797_;
        if (f_19802_ > 0) f_19802_--;
        // Fire only counts down here; Minecraft also deals fire damage every 20 ticks to a burning
        // entity that is not fire-immune.
        if (fireTicks > 0) fireTicks--;
    }

    /**
     * Applies the delta, stopped per axis (y, then x, then z) by the full cubes of the solid blocks in the way. A stopped axis
     * sets the collision flags (f_19862_ sideways, f_19863_ up or down) and loses its motion. The entity is on the ground when,
     * not rising, it stands on a cube after the vertical step: with no gravity here, one at rest touches the cube without pressing.
     */
    public void m_6478_(MoverType type, Vec3 delta) {
        // Unlike Minecraft's move, this ignores the mover type, never steps up onto a block,
        // applies no block speed factor and leaves f_19789_ unchanged.
        AABB box = m_20191_();
        List<AABB> cubes = new ArrayList<>();
        // 1.0E-3 below the path takes in the cubes it may stand on.
        for (VoxelShape shape : level.m_186434_(this, box.m_82369_(delta).m_82369_(new Vec3(0, -1.0E-3, 0)))) cubes.addAll(shape.m_83299_());
        double dy = clip(cubes, box, 1, delta.f_82480_);
        box = box.m_82383_(new Vec3(0, dy, 0));
        double dx = clip(cubes, box, 0, delta.f_82479_);
        double dz = clip(cubes, box.m_82383_(new Vec3(dx, 0, 0)), 2, delta.f_82481_);
        f_19862_ = dx != delta.f_82479_ || dz != delta.f_82481_;
        f_19863_ = dy != delta.f_82480_;
        onGround = delta.f_82480_ <= 0 && clip(cubes, box, 1, -1.0E-3) > -1.0E-7;
        m_20334_(dx != delta.f_82479_ ? 0 : motion.f_82479_, f_19863_ ? 0 : motion.f_82480_, dz != delta.f_82481_ ? 0 : motion.f_82481_);
        m_146884_(position.m_82520_(dx, dy, dz));
    }

    /** How far the box may go along the axis (0 x, 1 y, 2 z), up to d, before meeting a cube that lies across its path. */
    private static double clip(List<AABB> cubes, AABB box, int axis, double d) {
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_}, hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (AABB cube : cubes) {
            double[] from = {cube.f_82288_, cube.f_82289_, cube.f_82290_}, to = {cube.f_82291_, cube.f_82292_, cube.f_82293_};
            boolean across = true;
            // Faces that only touch (within 1.0E-7) do not stand in the way.
            for (int i = 0; i < 3; i++) across &= i == axis || to[i] > lo[i] + 1.0E-7 && from[i] < hi[i] - 1.0E-7;
            if (across && d > 0 && from[axis] >= hi[axis] - 1.0E-7) d = Math.min(d, Math.max(0, from[axis] - hi[axis]));
            if (across && d < 0 && to[axis] <= lo[axis] + 1.0E-7) d = Math.max(d, Math.min(0, to[axis] - lo[axis]));
        }
        return d;
    }

    public void m_19920_(float speed, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7) return;
        Vec3 v = (length > 1 ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        m_20256_(motion.m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(motion.m_82520_(x, y, z));
        f_19812_ = true;
    }

    /**
     * Minecraft skips this for entities with no physics or riding together, and pushes a side only
     * if pushable and not a vehicle; here both always move.
     */
    public void m_7334_(Entity other) {
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_(), d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        double f = Math.min(1, 1 / d) * 0.05 / d;
        m_5997_(-dx * f, 0, -dz * f);
        other.m_5997_(dx * f, 0, dz * f);
    }

    public Vec3 m_20184_() { return motion; }

    public void m_20256_(Vec3 motion) { this.motion = motion; }

    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    // ---- position and rotation ----

    public Vec3 m_20182_() { return position; }

    public Vec3 position() { return m_20182_(); }

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    public double getX() { return m_20185_(); }

    public double getY() { return m_20186_(); }

    public double getZ() { return m_20189_(); }

    public float m_20192_() { return dimensions.height() * 0.85F; }

    public double m_20188_() { return m_20186_() + m_20192_(); }

    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()), Mth.m_14139_(partial, f_19856_, m_20189_()));
    }

    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }

    public int m_146904_() { return Mth.m_14107_(m_20186_()); }

    public ChunkPos m_146902_() { return new ChunkPos(Mth.m_14107_(m_20185_()) >> 4, Mth.m_14107_(m_20189_()) >> 4); }

    public void m_146884_(Vec3 pos) { position = pos; }

    public void m_6034_(double x, double y, double z) { m_146884_(new Vec3(x, y, z)); }

    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_20219_(Vec3 pos) { m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void m_6021_(double x, double y, double z) { m_6027_(x, y, z); }

    /** Moves without interpolation: the previous position and rotation follow. */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        xo = f_19854_ = x;
        yo = f_19855_ = y;
        zo = f_19856_ = z;
        m_146922_(f_19859_ = yaw);
        m_146926_(f_19860_ = pitch);
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    public Vec3 m_20154_() { return m_20252_(1); }

    public Vec3 m_20252_(float partial) {
        return Vec3.m_82498_(Mth.m_14179_(partial, f_19860_, xRot), Mth.m_14179_(partial, f_19859_, yRot));
    }

    public double m_20280_(Entity other) { return m_20238_(other.position); }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }

    // ---- size ----

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    public void m_6210_() { dimensions = m_6972_(pose); }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        m_6210_();
    }

    public float m_20205_() { return dimensions.width(); }

    public float m_20206_() { return dimensions.height(); }

    public AABB m_20191_() {
        double w = m_20205_() / 2;
        return new AABB(m_20185_() - w, m_20186_(), m_20189_() - w, m_20185_() + w, m_20186_() + m_20206_(), m_20189_() + w);
    }

    public AABB m_6921_() { return m_20191_(); }

    // ---- state flags ----

    public boolean m_6084_() { return removalReason == null; }

    public boolean m_213877_() { return removalReason != null; }

    public RemovalReason m_146911_() { return removalReason; }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        m_9236_().entityRemoved(this);
    }

    public boolean m_6047_() { return pose == Pose.CROUCHING; }

    /**
     * Minecraft reads a separate shift-key flag here; in this stub it follows the crouching pose.
     */
    public boolean m_6144_() { return m_6047_(); }

    public boolean m_20145_() { return false; }

    public boolean m_20177_(Player player) { return m_20145_(); }

    public boolean m_5833_() { return false; }

    /**
     * Never a passenger here, as nothing rides; Minecraft checks for a vehicle.
     */
    public boolean m_20159_() { return false; }

    public boolean m_6094_() { return false; }

    public boolean m_7307_(Entity other) { return false; }

    /**
     * Minecraft lets damage that bypasses invulnerability, or a creative player, still hurt an
     * invulnerable entity, and adds fire and fall immunity; none of that is here.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** In water: a water block reaches into the box. */
    public boolean m_20069_() {
        AABB box = m_20191_();
        for (int x = Mth.m_14107_(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = Mth.m_14107_(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = Mth.m_14107_(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (level.m_6425_(new BlockPos(x, y, z)).m_205070_(FluidTags.f_13131_)) return true;
        return false;
    }

    /** In water or rain; rain does not fall here. */
    public boolean m_20072_() { return m_20069_(); }

    /** Under water: the eyes are in a water block. */
    public boolean m_5842_() { return level.m_6425_(BlockPos.m_274446_(m_146892_())).m_205070_(FluidTags.f_13131_); }

    /** The level holds no lava (water is its only fluid), so an entity is never in it. */
    public boolean m_20077_() { return false; }

    /**
     * Fire immunity is not checked here; in Minecraft a fire-immune entity is never on fire.
     */
    public boolean m_6060_() { return fireTicks > 0; }

    public int m_20094_() { return fireTicks; }

    public void m_7311_(int ticks) { fireTicks = ticks; }

    /**
     * Minecraft lowers this for living entities by fire protection; here 3 seconds always gives 60
     * ticks unless more remain.
     */
    public void m_20254_(int seconds) { fireTicks = Math.max(fireTicks, seconds * 20); }

    public int m_6062_() { return 300; }

    public void m_20301_(int air) { this.air = air; }

    // ---- names, messages, sounds and viewers ----

    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); }

    /**
     * Minecraft adds team formatting, a hover event and UUID insertion; this is the bare name.
     */
    public Component m_5446_() { return m_7755_(); }

    public Component m_7770_() { return customName; }

    public boolean m_8077_() { return customName != null; }

    public void m_6593_(Component name) { customName = name; }

    public void m_213846_(Component message) {}

    /** Nothing is heard, but listeners are told of the sound, as the host tells them. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!level.f_46443_) MinecraftForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(this, new Holder<>(null, sound), volume));
    }

    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    public void m_6452_(ServerPlayer player) {}

    public void m_6457_(ServerPlayer player) {}

    /**
     * Empty here; Minecraft runs the enchantment effects of the attacker and target after a hit.
     */
    public void m_19970_(LivingEntity attacker, Entity target) {}

    // ---- saving ----

    /** Writes the type id and the entity; removed entities and unregistered types are not saved. */
    public boolean m_20223_(CompoundTag tag) {
        ResourceLocation id = EntityType.m_20613_(type);
        if (removalReason != null || id == null) return false;
        tag.m_128359_("id", id.toString());
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        // Rotation is doubles and Fire and Air ints here; Minecraft writes floats and shorts.
        tag.m_128365_("Rotation", doubles(yRot, xRot));
        tag.m_128362_("UUID", uuid);
        tag.m_128405_("Fire", fireTicks);
        tag.m_128405_("Air", air);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invulnerable", invulnerable);
        // Saved as plain text, so any style is lost; Minecraft saves the name as component JSON.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rotation = tag.m_128437_("Rotation", 6);
        // Motion is restored as saved; Minecraft zeroes any component larger than 10 in size.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), (float) rotation.m_128772_(0), (float) rotation.m_128772_(1));
        if (tag.m_128403_("UUID")) setUUID(tag.m_128342_("UUID"));
        fireTicks = tag.m_128451_("Fire");
        air = tag.m_128451_("Air");
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        invulnerable = tag.m_128471_("Invulnerable");
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }
}
