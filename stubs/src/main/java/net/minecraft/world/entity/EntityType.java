/*
 * Registers a small fixed set of vanilla types under the minecraft namespace when the class loads,
 * and adds humanoid monster types that are never registered and have no factory, so creating them
 * gives null, unlike the game, which spawns them.
 */
package net.minecraft.world.entity;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/** Stand-in for the host class net.minecraft.world.entity.EntityType. */
public class EntityType<T extends Entity> {
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Pig> f_20510_ = vanilla("pig", Pig::new, 0.9F, 0.9F);
    public static final EntityType<Chicken> f_20555_ = vanilla("chicken", Chicken::new, 0.4F, 0.7F);
    public static final EntityType<Phantom> f_20509_ = vanilla("phantom", Phantom::new, 0.9F, 0.5F);
    public static final EntityType<PrimedTnt> f_20515_ = vanilla("tnt", PrimedTnt::new, 0.98F, 0.98F);
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, 0, 0);
    public static final EntityType<Marker> f_20529_ = vanilla("marker", Marker::new, 0, 0);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, 0.5F, 0.5F);
    public static final EntityType<Player> PLAYER = vanilla("player", null, 0.6F, 1.8F);
    /** Humanoid mob types the mod only decorates with render layers; they are not spawned here. */
    public static final EntityType<Monster> f_20458_ = humanoid(), f_20459_ = humanoid(), f_20481_ = humanoid(), f_20493_ = humanoid(),
            f_20497_ = humanoid(), f_20511_ = humanoid(), f_20512_ = humanoid(), f_20513_ = humanoid(), f_20524_ = humanoid(),
            f_20531_ = humanoid(), f_20562_ = humanoid(), f_20568_ = humanoid();

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, float width, float height) {
        return BuiltInRegistries.f_256780_.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), new EntityType<>(factory, new EntityDimensions(width, height)));
    }

    private static EntityType<Monster> humanoid() { return new EntityType<>(null, new EntityDimensions(0.6F, 1.95F)); }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    /** Creates the entity saved in the tag (by its "id"), loads it and hands it to the callback. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        // Passengers listed in the tag are not created here, unlike the game's loader, which loads
        // them recursively.
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("id")));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return null;
        entity.m_20258_(tag);
        return after.apply(entity);
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    public EntityDimensions m_20680_() { return dimensions; }

    public String m_20675_() {
        ResourceLocation id = m_20613_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    /** The type parameter is raw so that an implicitly typed factory lambda lets its result, not its argument, fix T. */
    @SuppressWarnings("rawtypes")
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }

        public Builder<T> m_20699_(float width, float height) {
            dimensions = new EntityDimensions(width, height);
            return this;
        }

        /**
         * The tracking range, update interval and mob category passed to this builder are ignored,
         * while the game keeps them on the built type.
         */
        public Builder<T> m_20702_(int range) { return this; }

        public Builder<T> m_20717_(int interval) { return this; }

        public Builder<T> m_20719_() { return this; }

        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, dimensions); }
    }
}
