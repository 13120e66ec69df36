/*
 * Keeps the whole level in memory, with block states in a map keyed by packed position and with
 * block entities and entities in insertion-ordered maps. Build height is fixed at -64 to 320 for
 * every dimension here, while the game takes it from the dimension type.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/** Stand-in for the host class net.minecraft.world.level.Level. */
public class Level implements LevelAccessor {
    public static final int MIN_Y = -64, MAX_Y = 320;
    public final boolean f_46443_;
    public final ResourceKey<Level> dimension;
    /** Block states by packed position; a missing key is air. */
    public final Map<Long, BlockState> blocks = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    public final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public final Set<ChunkPos> loadedChunks = new HashSet<>();
    public final GameRules gameRules = new GameRules();
    public final WorldBorder border = new WorldBorder();
    public final DamageSources damageSources = new DamageSources();
    public final RegistryAccess registryAccess = new RegistryAccess();
    public long gameTime, dayTime;
    private RecipeManager recipes;

    public Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
    }

    /** One game tick: time moves on, block entity tickers run and removed entities still listed leave. */
    public void tick() {
        gameTime++;
        dayTime++;
        m_46463_();
        for (Entity entity : List.copyOf(entities.values())) if (entity.m_213877_()) entityRemoved(entity);
    }

    /** A removed entity leaves the level, firing EntityLeaveLevelEvent as the host does on removal. */
    public void entityRemoved(Entity entity) {
        if (entities.remove(entity.m_19879_(), entity)) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public void m_46463_() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) tickBlockEntity(be);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.m_58900_();
        if (blockEntities.get(be.m_58899_()) != be || !(state.m_60734_() instanceof BaseEntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.m_142354_(this, state, (BlockEntityType<T>) be.type);
        if (ticker != null) ticker.tick(this, be.m_58899_(), state, be);
    }

    public long m_46467_() { return gameTime; }
    public long m_8044_() { return dayTime; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public GameRules m_46469_() { return gameRules; }
    public WorldBorder m_6857_() { return border; }
    public RecipeManager m_7465_() {
        if (recipes == null) recipes = RecipeManager.load();
        return recipes;
    }

    public DamageSources m_269111_() { return damageSources; }
    public RegistryAccess m_9598_() { return registryAccess; }
    public <T> HolderGetter<T> m_246945_(ResourceKey<? extends Registry<T>> key) { return Registry.of(key); }
    public LevelLightEngine m_5518_() { return LevelLightEngine.INSTANCE; }
    public int m_141937_() { return MIN_Y; }
    public int m_151558_() { return MAX_Y; }
    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean m_46758_(BlockPos pos) { return false; }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }

    /** Sets a block through its chunk, as the host does. */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        // Only flag bit 64 reaches the chunk, and the recursion depth and other bits are ignored,
        // so no neighbour or client updates follow, unlike in the game.
        return m_46745_(pos).m_6978_(pos, state, (flags & 64) != 0) != null;
    }

    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), moving ? 67 : 3); }

    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        // drop and breaker are ignored here, so nothing drops and no break effect plays, unlike
        // the game when drop is true.
        return !m_8055_(pos).m_60795_() && m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}

    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public LevelChunk m_6325_(int x, int z) {
        // A new chunk object is built on every call, while the game hands back its one cached
        // loaded chunk; the load event still fires once per position.
        LevelChunk chunk = new LevelChunk(this, x, z);
        // A chunk loads the first time it is touched.
        if (loadedChunks.add(new ChunkPos(x, z))) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
        return chunk;
    }

    /** Height of the column: one above its highest non-air block. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, so leaves and fluids count like any block, unlike
        // the game's per-type heightmaps.
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        return MIN_Y;
    }

    public boolean m_45527_(BlockPos pos) { return m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_(); }

    // ---- collision: non-air, non-fluid blocks count as full cubes ----

    private boolean solid(BlockPos pos) {
        BlockState state = m_8055_(pos);
        return !state.m_60795_() && state.m_60819_().m_76178_();
    }

    public boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }

    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) { return true; }

    /** The full cubes, in world coordinates, of the solid blocks that the box reaches into. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // Slabs, beds and other partial blocks collide as whole cubes here, while the game uses
        // each block's own collision shape.
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (solid(new BlockPos(x, y, z))) shapes.add(new VoxelShape(List.of(new AABB(new BlockPos(x, y, z)))));
        return shapes;
    }

    /** Marches along the ray in small steps and stops in the first solid block. */
    public BlockHitResult m_45547_(ClipContext clip) {
        Vec3 from = clip.from, to = clip.to, delta = to.m_82546_(from);
        // Samples every eighth of a block and ignores the clip context's block and fluid modes, so
        // a block clipped only at a corner can be missed; the game checks each crossed block's
        // exact shape.
        int steps = (int) Math.ceil(delta.m_82553_() * 8);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.m_82549_(delta.m_82490_(steps == 0 ? 0 : (double) i / steps));
            BlockPos pos = BlockPos.m_274446_(at);
            if (!pos.equals(last) && solid(pos)) return new BlockHitResult(at, face(last, pos), pos, false);
            last = pos;
        }
        return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
    }

    private static Direction face(BlockPos from, BlockPos to) {
        if (from != null) for (Direction d : Direction.values())
            if (from.equals(to.m_7918_(d.dx, d.dy, d.dz))) return d;
        return Direction.UP;
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Entity m_8791_(UUID id) {
        for (Entity entity : m_8583_()) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    public List<Entity> m_8583_() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities.values()) if (!entity.m_213877_()) live.add(entity);
        return live;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : m_8583_())
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    // ---- sound and particles: nothing to hear or see ----

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
