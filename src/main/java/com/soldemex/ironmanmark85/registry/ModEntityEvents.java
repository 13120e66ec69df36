/*
 * Supplies attribute sets for the mod's living entity types when the mod bus fires
 * EntityAttributeCreationEvent. Each put pairs a type resolved from ModEntities with an attribute
 * builder from the entity class, finished by m_22265_. The types are read with get() here, which
 * works because this event fires after entity types are registered. The homing missile and web
 * types get no entry.
 */
package com.soldemex.ironmanmark85.registry;

import com.soldemex.ironmanmark85.entity.ExtremisEntity;
import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.entity.IronVillainEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.entity.Mark86SuitEntity;
import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.soldemex.ironmanmark85.entity.TonyStarkEntity;
import com.soldemex.ironmanmark85.entity.UltronEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ironmanmark85", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntityEvents {
    private ModEntityEvents() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.HOME_DRONE.get(), HomeDroneEntity.attributes().m_22265_());
        // The Ultron attributes take the same boolean as the constructors in ModEntities: false
        // for the plain type, true for the vibranium one.
        event.put(ModEntities.ULTRON.get(), UltronEntity.attributes(false).m_22265_());
        event.put(ModEntities.ULTRON_VIBRANIUM.get(), UltronEntity.attributes(true).m_22265_());
        // Loops stones from 0 to 6 inclusive, matching the seven entries from
        // IntStream.rangeClosed(0, 6), and uses the value both as list index and as stone count;
        // stones = 3 resolves thanos_3 and pairs it with ThanosEntity.attributes(3). Widening this
        // range alone would throw IndexOutOfBoundsException, and narrowing it would leave Thanos
        // types without attributes.
        for (int stones = 0; stones <= 6; stones++) {
            event.put(ModEntities.THANOS.get(stones).get(), ThanosEntity.attributes(stones).m_22265_());
        }
        event.put(ModEntities.TONY_STARK.get(), TonyStarkEntity.createAttributes().m_22265_());
        // TONY_STARK_MARK_7 reuses TonyStarkEntity.createAttributes rather than a method of its
        // own class.
        event.put(ModEntities.TONY_STARK_MARK_7.get(), TonyStarkEntity.createAttributes().m_22265_());
        event.put(ModEntities.MARK_7_SUIT.get(), Mark7SuitEntity.createAttributes().m_22265_());
        event.put(ModEntities.MARK_86_SUIT.get(), Mark86SuitEntity.createAttributes().m_22265_());
        // Extremis attributes come from ExtremisEntity.m_34328_, unlike the named factory methods
        // used for the other types.
        event.put(ModEntities.EXTREMIS.get(), ExtremisEntity.m_34328_().m_22265_());
        // Each villain type gets attributes from the same Profile constant its factory in
        // ModEntities uses; passing another constant would attach attributes built for a different
        // profile.
        event.put(ModEntities.IRON_MONGER.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.IRON_MONGER).m_22265_());
        event.put(ModEntities.WHIPLASH.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.WHIPLASH).m_22265_());
        event.put(ModEntities.MANDARIN_AGENT.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.MANDARIN_AGENT).m_22265_());
        event.put(ModEntities.HAMMER_DRONE.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.HAMMER_DRONE).m_22265_());
        event.put(ModEntities.GHOST_ASSASSIN.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.GHOST_ASSASSIN).m_22265_());
        event.put(ModEntities.TITANIUM_RAIDER.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.TITANIUM_RAIDER).m_22265_());
        event.put(ModEntities.CRIMSON_DYNAMO.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.CRIMSON_DYNAMO).m_22265_());
        event.put(ModEntities.ARC_REAPER.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.ARC_REAPER).m_22265_());
        event.put(ModEntities.NANO_STALKER.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.NANO_STALKER).m_22265_());
        event.put(ModEntities.HEAT_RAVAGER.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.HEAT_RAVAGER).m_22265_());
        event.put(ModEntities.SHOCK_TROOPER.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.SHOCK_TROOPER).m_22265_());
        event.put(ModEntities.VOID_MECHANIC.get(), IronVillainEntity.createAttributes(IronVillainEntity.Profile.VOID_MECHANIC).m_22265_());
    }
}
