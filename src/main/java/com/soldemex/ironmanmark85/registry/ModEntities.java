/*
 * Declares every entity type of the mod on one deferred register under "ironmanmark85". Each
 * supplier passes a factory and a MobCategory to EntityType.Builder.m_20704_, a size pair to
 * m_20699_, two integers to m_20702_ and m_20717_, and the id again to m_20712_. Thanos gets seven
 * types, one per stone count from 0 to 6, and the twelve villain types go through one helper that
 * varies only profile and size. ModEntityEvents later pairs attribute sets with these handles, so
 * a new living type here needs a matching entry there.
 */
package com.soldemex.ironmanmark85.registry;

import com.soldemex.ironmanmark85.entity.ExtremisEntity;
import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.entity.IronSpiderWebEntity;
import com.soldemex.ironmanmark85.entity.IronVillainEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark85HomingMissileEntity;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.soldemex.ironmanmark85.entity.TonyStarkEntity;
import com.soldemex.ironmanmark85.entity.TonyStarkMark7Entity;
import com.soldemex.ironmanmark85.entity.UltronEntity;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * ENTITIES is declared first because static fields initialize in text order; every field
     * below, and the villain helper they call, registers on it, and a field above it would see
     * null.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "ironmanmark85");

    /**
     * The drone is a CREATURE type, sized 0.9 by 0.4, and passes 16 to m_20702_, the highest value
     * among the non-suit mobs here.
     */
    public static final RegistryObject<EntityType<HomeDroneEntity>> HOME_DRONE = ENTITIES.register(
            "home_drone",
            () -> EntityType.Builder.m_20704_(HomeDroneEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.9F, 0.4F)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20712_("home_drone")
    );
    /**
     * Both Ultron types construct UltronEntity; the boolean handed to the constructor (false here,
     * true for ULTRON_VIBRANIUM) separates them along with their sizes. These two builders alone
     * also call m_20719_.
     */
    public static final RegistryObject<EntityType<UltronEntity>> ULTRON = ENTITIES.register(
            "ultron",
            () -> EntityType.Builder.m_20704_((type, level) -> new UltronEntity(type, level, false), MobCategory.MONSTER)
                    .m_20699_(0.65F, 1.98F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("ultron")
    );
    public static final RegistryObject<EntityType<UltronEntity>> ULTRON_VIBRANIUM = ENTITIES.register(
            "ultron_vibranium",
            () -> EntityType.Builder.m_20704_((type, level) -> new UltronEntity(type, level, true), MobCategory.MONSTER)
                    .m_20699_(0.73F, 2.23F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("ultron_vibranium")
    );
    /**
     * IntStream.rangeClosed(0, 6) yields seven values, so THANOS holds seven handles named
     * thanos_0 to thanos_6, and each list index equals the stone count passed to ThanosEntity. For
     * example, index 4 is "thanos_4", whose factory builds ThanosEntity with 4. Each lambda
     * captures its own stones value. ModEntityEvents relies on this index-to-count match when it
     * calls THANOS.get(stones). The list cannot be modified.
     */
    public static final List<RegistryObject<EntityType<ThanosEntity>>> THANOS = IntStream.rangeClosed(0, 6)
            .mapToObj(stones -> ENTITIES.register(
                    "thanos_" + stones,
                    () -> EntityType.Builder.m_20704_((type, level) -> new ThanosEntity(type, level, stones), MobCategory.MONSTER)
                            .m_20699_(0.81F, 2.43F)
                            .m_20702_(12)
                            .m_20717_(2)
                            .m_20712_("thanos_" + stones)
            ))
            .toList();
    public static final RegistryObject<EntityType<TonyStarkEntity>> TONY_STARK = ENTITIES.register(
            "tony_stark",
            () -> EntityType.Builder.m_20704_(TonyStarkEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_("tony_stark")
    );
    /**
     * This type has its own factory class, but ModEntityEvents gives it TonyStarkEntity's
     * attributes.
     */
    public static final RegistryObject<EntityType<TonyStarkMark7Entity>> TONY_STARK_MARK_7 = ENTITIES.register(
            "tony_stark_mark_7",
            () -> EntityType.Builder.m_20704_(TonyStarkMark7Entity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_("tony_stark_mark_7")
    );
    /**
     * The two suit types share the size 0.7 by 1.9 and pass 128 and 1 to m_20702_ and m_20717_,
     * unlike the 10 to 16 and 2 used by the mobs.
     */
    public static final RegistryObject<EntityType<Mark7SuitEntity>> MARK_7_SUIT = ENTITIES.register(
            "mark_7_suit",
            () -> EntityType.Builder.m_20704_(Mark7SuitEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.7F, 1.9F)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20712_("mark_7_suit")
    );
    public static final RegistryObject<EntityType<Mark86SuitEntity>> MARK_86_SUIT = ENTITIES.register(
            "mark_86_suit",
            () -> EntityType.Builder.m_20704_(Mark86SuitEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.7F, 1.9F)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20712_("mark_86_suit")
    );
    /**
     * The missile and the web are MISC types with equal sides, 0.28 and 0.12, and pass 1 to
     * m_20717_; ModEntityEvents registers no attributes for either.
     */
    public static final RegistryObject<EntityType<Mark85HomingMissileEntity>> HOMING_MISSILE = ENTITIES.register(
            "homing_missile",
            () -> EntityType.Builder.m_20704_(Mark85HomingMissileEntity::new, MobCategory.MISC)
                    .m_20699_(0.28F, 0.28F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("homing_missile")
    );
    public static final RegistryObject<EntityType<IronSpiderWebEntity>> IRON_SPIDER_WEB = ENTITIES.register(
            "iron_spider_web",
            () -> EntityType.Builder.m_20704_(IronSpiderWebEntity::new, MobCategory.MISC)
                    .m_20699_(0.12F, 0.12F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("iron_spider_web")
    );
    /**
     * Extremis is a MONSTER type sized 0.6 by 1.95, with the same 10 and 2 values as the Tony
     * Stark types.
     */
    public static final RegistryObject<EntityType<ExtremisEntity>> EXTREMIS = ENTITIES.register(
            "extremis",
            () -> EntityType.Builder.m_20704_(ExtremisEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_("extremis")
    );
    /**
     * Each villain field calls villain with its registry id, the matching Profile constant and a
     * size; ModEntityEvents must use the same constant when it builds that type's attributes.
     */
    public static final RegistryObject<EntityType<IronVillainEntity>> IRON_MONGER = villain("iron_monger",
            IronVillainEntity.Profile.IRON_MONGER, 0.95F, 2.35F);
    public static final RegistryObject<EntityType<IronVillainEntity>> WHIPLASH = villain("whiplash",
            IronVillainEntity.Profile.WHIPLASH, 0.7F, 1.95F);
    public static final RegistryObject<EntityType<IronVillainEntity>> MANDARIN_AGENT = villain("mandarin_agent",
            IronVillainEntity.Profile.MANDARIN_AGENT, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<IronVillainEntity>> HAMMER_DRONE = villain("hammer_drone",
            IronVillainEntity.Profile.HAMMER_DRONE, 0.75F, 2.05F);
    public static final RegistryObject<EntityType<IronVillainEntity>> GHOST_ASSASSIN = villain("ghost_assassin",
            IronVillainEntity.Profile.GHOST_ASSASSIN, 0.6F, 1.9F);
    public static final RegistryObject<EntityType<IronVillainEntity>> TITANIUM_RAIDER = villain("titanium_raider",
            IronVillainEntity.Profile.TITANIUM_RAIDER, 0.78F, 2.1F);
    public static final RegistryObject<EntityType<IronVillainEntity>> CRIMSON_DYNAMO = villain("crimson_dynamo",
            IronVillainEntity.Profile.CRIMSON_DYNAMO, 0.9F, 2.25F);
    public static final RegistryObject<EntityType<IronVillainEntity>> ARC_REAPER = villain("arc_reaper",
            IronVillainEntity.Profile.ARC_REAPER, 0.65F, 2.0F);
    public static final RegistryObject<EntityType<IronVillainEntity>> NANO_STALKER = villain("nano_stalker",
            IronVillainEntity.Profile.NANO_STALKER, 0.6F, 1.9F);
    public static final RegistryObject<EntityType<IronVillainEntity>> HEAT_RAVAGER = villain("heat_ravager",
            IronVillainEntity.Profile.HEAT_RAVAGER, 0.7F, 2.0F);
    public static final RegistryObject<EntityType<IronVillainEntity>> SHOCK_TROOPER = villain("shock_trooper",
            IronVillainEntity.Profile.SHOCK_TROOPER, 0.65F, 1.95F);
    public static final RegistryObject<EntityType<IronVillainEntity>> VOID_MECHANIC = villain("void_mechanic",
            IronVillainEntity.Profile.VOID_MECHANIC, 0.6F, 1.95F);

    private ModEntities() {
    }

    /**
     * Builds a MONSTER type whose factory passes the captured profile to IronVillainEntity, with
     * 12 and 2 for m_20702_ and m_20717_ like Ultron and Thanos. The id serves as both the
     * registry name and the argument to m_20712_. The returned handle stays unresolved until
     * registration runs.
     */
    private static RegistryObject<EntityType<IronVillainEntity>> villain(String id,
                                                                         IronVillainEntity.Profile profile,
                                                                         float width,
                                                                         float height) {
        return ENTITIES.register(
                id,
                () -> EntityType.Builder.m_20704_((type, level) -> new IronVillainEntity(type, level, profile), MobCategory.MONSTER)
                        .m_20699_(width, height)
                        .m_20702_(12)
                        .m_20717_(2)
                        .m_20712_(id)
        );
    }
}
