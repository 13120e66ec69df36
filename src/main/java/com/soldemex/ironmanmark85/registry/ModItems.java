/*
 * Declares the mod's items as static RegistryObject fields, all created through one
 * DeferredRegister, ITEMS. Each register call only records an id and a supplier, and the supplier
 * builds the Item later when the item registry is filled. This requires ITEMS to be hooked to the
 * mod event bus before that happens. Block items wrap entries from ModBlocks, and spawn eggs point
 * at entries from ModEntities. Two lists are built in bulk: one from the HomeDevice enum and one
 * from the range 0 to 6. Other code reads each item through get() once registration has finished.
 */
package com.soldemex.ironmanmark85.registry;

import com.soldemex.ironmanmark85.home.HomeDevice;
import com.soldemex.ironmanmark85.item.DriverItem;
import com.soldemex.ironmanmark85.item.EdithSunglassesItem;
import com.soldemex.ironmanmark85.item.ElectricArrowItem;
import com.soldemex.ironmanmark85.item.ExtremisInjectionItem;
import com.soldemex.ironmanmark85.item.IronGlassesItem;
import com.soldemex.ironmanmark85.item.IronSpiderWebCartridgeItem;
import com.soldemex.ironmanmark85.item.Mark7ChipSyringeItem;
import com.soldemex.ironmanmark85.item.Mark85Item;
import com.soldemex.ironmanmark85.item.Mark85ResourceItem;
import com.soldemex.ironmanmark85.item.MjolnirItem;
import com.soldemex.ironmanmark85.item.NuclearMissileItem;
import com.soldemex.ironmanmark85.item.SuitTerminalItem;
import com.soldemex.ironmanmark85.item.TimeStoneItem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registrations, so the class is final and its constructor is private.
 */
public final class ModItems {
    /**
     * Must stay the first field, because static fields initialize top to bottom and a register
     * call above this line would find ITEMS still null. The namespace "ironmanmark85" prefixes
     * every id below, giving ids such as ironmanmark85:mark_85.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ironmanmark85");

    /**
     * ARC_REACTOR_1, ARC_REACTOR_2, MARK_43, MARK_85, MARK_86 and IRON_SPIDER_SUIT all build a
     * Mark85Item with identical properties, so the registry id is the only thing that tells them
     * apart here.
     */
    public static final RegistryObject<Item> ARC_REACTOR_2 = ITEMS.register("arc_reactor_2",
            () -> new Mark85Item(new Item.Properties().m_41487_(1).m_41486_()));
    /**
     * ModBlocks.REACTOR_CORE.get() is called inside the supplier rather than at class load, which
     * works because Forge fills the block registry before the item registry.
     */
    public static final RegistryObject<Item> REACTOR_CORE = ITEMS.register("reactor_core",
            () -> new BlockItem(ModBlocks.REACTOR_CORE.get(), new Item.Properties().m_41486_()));
    public static final RegistryObject<Item> TIME_STONE = ITEMS.register("time_stone",
            () -> new TimeStoneItem(new Item.Properties().m_41487_(1).m_41486_()));
    /**
     * Registers one block item per HomeDevice constant in declaration order, using kind.id as the
     * item id. Each block is fetched from ModBlocks.HOME_DEVICES by kind.ordinal(), so that list
     * must hold one block per constant in the same order. The register calls run eagerly while the
     * stream is consumed, and toList returns an unmodifiable list.
     */
    public static final List<RegistryObject<Item>> HOME_DEVICES = Arrays.stream(HomeDevice.values())
            .map(kind -> ITEMS.<Item>register(kind.id,
                    () -> new BlockItem(ModBlocks.HOME_DEVICES.get(kind.ordinal()).get(),
                            new Item.Properties().m_41486_())))
            .toList();
    public static final RegistryObject<Item> SUIT_TERMINAL = ITEMS.register("suit_terminal",
            () -> new SuitTerminalItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MARK_43 = ITEMS.register("mark_43",
            () -> new Mark85Item(new Item.Properties().m_41487_(1).m_41486_()));
    /**
     * Stacks to 8, like the Mark 7 suit block item.
     */
    public static final RegistryObject<Item> MARK_43_SUIT = ITEMS.register("mark_43_suit",
            () -> new BlockItem(ModBlocks.MARK_43_SUIT.get(), new Item.Properties().m_41487_(8).m_41486_()));
    /**
     * ForgeSpawnEggItem takes the entity as a supplier plus two 0xRRGGBB colors for the egg's base
     * and spots. The entity reference is passed without get(), so the type is resolved only when
     * the egg needs it. Spawn eggs use bare Item.Properties with no further calls.
     */
    public static final RegistryObject<Item> ULTRON_EGG = ITEMS.register("ultron_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.ULTRON, 0x8796A4, 0xC52C35, new Item.Properties()));
    public static final RegistryObject<Item> ULTRON_VIBRANIUM_EGG = ITEMS.register("ultron_vibranium_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.ULTRON_VIBRANIUM, 0x3D5366, 0xEA3B35, new Item.Properties()));
    /**
     * rangeClosed(0, 6) yields seven eggs, thanos_0_spawn_egg through thanos_6_spawn_egg. Each
     * looks up ModEntities.THANOS at index stones inside its supplier, so that list must have at
     * least seven entries when the registry is filled. All seven share the same two colors.
     */
    public static final List<RegistryObject<Item>> THANOS_EGGS = IntStream.rangeClosed(0, 6)
            .mapToObj(stones -> ITEMS.<Item>register("thanos_" + stones + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.THANOS.get(stones), 0x785090, 0xC9A54C, new Item.Properties())))
            .toList();
    public static final RegistryObject<Item> MARK_85 = ITEMS.register("mark_85",
            () -> new Mark85Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MARK_86 = ITEMS.register("mark_86",
            () -> new Mark85Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> IRON_SPIDER_SUIT = ITEMS.register("iron_spider_suit",
            () -> new Mark85Item(new Item.Properties().m_41487_(1).m_41486_()));
    /**
     * MARK_7_ARC_REACTOR, MARK_100 and MARK_INFINITY are plain Item instances, so they carry only
     * vanilla Item behaviour and no subclass of their own.
     */
    public static final RegistryObject<Item> MARK_7_ARC_REACTOR = ITEMS.register("mark_7_arc_reactor",
            () -> new Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> ARC_REACTOR_1 = ITEMS.register("arc_reactor_1",
            () -> new Mark85Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MARK_100 = ITEMS.register("mark_100",
            () -> new Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MARK_INFINITY = ITEMS.register("mark_infinity",
            () -> new Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> CHARGING_STATION = ITEMS.register("mark_85_charging_station",
            () -> new BlockItem(ModBlocks.CHARGING_STATION.get(), new Item.Properties().m_41486_()));
    public static final RegistryObject<Item> MARK_7_SUIT = ITEMS.register("mark_7_suit",
            () -> new BlockItem(ModBlocks.MARK_7_SUIT.get(), new Item.Properties().m_41487_(8).m_41486_()));
    /**
     * A plain Item rather than a BlockItem, so unlike MARK_2_SUIT_STATION it is tied to no block.
     */
    public static final RegistryObject<Item> MARK_2_SUIT_BLOCK = ITEMS.register("mark_2_suit_block",
            () -> new Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> MARK_2_SUIT_STATION = ITEMS.register("mark_2_suit_station",
            () -> new BlockItem(ModBlocks.MARK_2_SUIT_STATION.get(), new Item.Properties().m_41486_()));
    public static final RegistryObject<Item> STARK_WORKBENCH = ITEMS.register("stark_workbench",
            () -> new BlockItem(ModBlocks.STARK_WORKBENCH.get(), new Item.Properties().m_41486_()));
    /**
     * Passes 16 to m_41487_, the same value used by both extremis injections further down.
     */
    public static final RegistryObject<Item> MARK_7_CHIP_SYRINGE = ITEMS.register("mark_7_chip_syringe",
            () -> new Mark7ChipSyringeItem(new Item.Properties().m_41487_(16).m_41486_()));
    /**
     * NANO_PARTICLE_BOX and ENERGY_CELL share Mark85ResourceItem and identical properties,
     * differing only in the boolean passed first, false here and true for ENERGY_CELL.
     */
    public static final RegistryObject<Item> NANO_PARTICLE_BOX = ITEMS.register("nano_particle_box",
            () -> new Mark85ResourceItem(false, new Item.Properties().m_41487_(64).m_41486_()));
    public static final RegistryObject<Item> ENERGY_CELL = ITEMS.register("energy_cell",
            () -> new Mark85ResourceItem(true, new Item.Properties().m_41487_(64).m_41486_()));
    /**
     * Both web cartridge entries call m_41487_(64) but skip the m_41486_ call that most other
     * entries make.
     */
    public static final RegistryObject<Item> WEB_CARTRIDGE = ITEMS.register("web_cartridge",
            () -> new IronSpiderWebCartridgeItem(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> EMPTY_WEB_CARTRIDGE = ITEMS.register("empty_web_cartridge",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> EDITH_SUNGLASSES = ITEMS.register("edith_sunglasses",
            () -> new EdithSunglassesItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> IRON_GLASSES = ITEMS.register("iron_glasses",
            () -> new IronGlassesItem(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> ELECTRIC_ARROW = ITEMS.register("electric_arrow",
            () -> new ElectricArrowItem(new Item.Properties().m_41487_(64).m_41486_()));
    public static final RegistryObject<Item> NUCLEAR_MISSILE = ITEMS.register("nuclear_missile",
            () -> new NuclearMissileItem(new Item.Properties().m_41487_(4).m_41486_()));
    /**
     * Only Mjolnir and the driver items call m_41503_, here with 2031.
     */
    public static final RegistryObject<Item> MJOLNIR = ITEMS.register("mjolnir",
            () -> new MjolnirItem(new Item.Properties().m_41487_(1).m_41503_(2031).m_41486_()));
    /**
     * The m_41503_ value doubles with each level: 96 at level 1, 192 at level 2 and 384 at level
     * 3. Level 99 is set directly to 8192 rather than continuing the doubling.
     */
    public static final RegistryObject<Item> DRIVER_LEVEL_1 = ITEMS.register("driver_level_1",
            () -> new DriverItem(1, new Item.Properties().m_41487_(1).m_41503_(96).m_41486_()));
    public static final RegistryObject<Item> DRIVER_LEVEL_2 = ITEMS.register("driver_level_2",
            () -> new DriverItem(2, new Item.Properties().m_41487_(1).m_41503_(192).m_41486_()));
    public static final RegistryObject<Item> DRIVER_LEVEL_3 = ITEMS.register("driver_level_3",
            () -> new DriverItem(3, new Item.Properties().m_41487_(1).m_41503_(384).m_41486_()));
    public static final RegistryObject<Item> DRIVER_LEVEL_99 = ITEMS.register("driver_level_99",
            () -> new DriverItem(99, new Item.Properties().m_41487_(1).m_41503_(8192).m_41486_()));
    /**
     * Both Tony Stark eggs share the base color 0x2E201A and differ only in the spot color.
     */
    public static final RegistryObject<Item> TONY_STARK_SPAWN_EGG = ITEMS.register("tony_stark_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.TONY_STARK, 0x2E201A, 0xF2A05A, new Item.Properties()));
    public static final RegistryObject<Item> TONY_STARK_MARK_7_SPAWN_EGG = ITEMS.register("tony_stark_mark_7_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.TONY_STARK_MARK_7, 0x2E201A, 0xD72F2F, new Item.Properties()));
    /**
     * EXTREMIS_SYRINGE and EXTREMIS_CURE are the same ExtremisInjectionItem class, told apart only
     * by the first argument, false here and true for the cure.
     */
    public static final RegistryObject<Item> EXTREMIS_SYRINGE = ITEMS.register("extremis_syringe",
            () -> new ExtremisInjectionItem(false, new Item.Properties().m_41487_(16).m_41486_()));
    public static final RegistryObject<Item> EXTREMIS_CURE = ITEMS.register("extremis_cure",
            () -> new ExtremisInjectionItem(true, new Item.Properties().m_41487_(16).m_41486_()));
    public static final RegistryObject<Item> EXTREMIS_SPAWN_EGG = ITEMS.register("extremis_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.EXTREMIS, 0x3A1710, 0xFF6A21, new Item.Properties()));
    public static final RegistryObject<Item> IRON_MONGER_SPAWN_EGG = ITEMS.register("iron_monger_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.IRON_MONGER, 0x24262A, 0xA6B0B8, new Item.Properties()));
    public static final RegistryObject<Item> WHIPLASH_SPAWN_EGG = ITEMS.register("whiplash_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.WHIPLASH, 0x181A1D, 0x57D7FF, new Item.Properties()));
    public static final RegistryObject<Item> MANDARIN_AGENT_SPAWN_EGG = ITEMS.register("mandarin_agent_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.MANDARIN_AGENT, 0x123B2E, 0xD4B15C, new Item.Properties()));
    public static final RegistryObject<Item> HAMMER_DRONE_SPAWN_EGG = ITEMS.register("hammer_drone_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.HAMMER_DRONE, 0x454A50, 0xC33636, new Item.Properties()));
    public static final RegistryObject<Item> GHOST_ASSASSIN_SPAWN_EGG = ITEMS.register("ghost_assassin_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.GHOST_ASSASSIN, 0xB7BDC4, 0x7EFFF0, new Item.Properties()));
    public static final RegistryObject<Item> TITANIUM_RAIDER_SPAWN_EGG = ITEMS.register("titanium_raider_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.TITANIUM_RAIDER, 0x7E8790, 0xFF9B45, new Item.Properties()));
    public static final RegistryObject<Item> CRIMSON_DYNAMO_SPAWN_EGG = ITEMS.register("crimson_dynamo_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.CRIMSON_DYNAMO, 0x8C1016, 0xFFD35C, new Item.Properties()));
    public static final RegistryObject<Item> ARC_REAPER_SPAWN_EGG = ITEMS.register("arc_reaper_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.ARC_REAPER, 0x101828, 0x3CF4FF, new Item.Properties()));
    public static final RegistryObject<Item> NANO_STALKER_SPAWN_EGG = ITEMS.register("nano_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.NANO_STALKER, 0x1B2028, 0x7C3DFF, new Item.Properties()));
    public static final RegistryObject<Item> HEAT_RAVAGER_SPAWN_EGG = ITEMS.register("heat_ravager_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.HEAT_RAVAGER, 0x42160E, 0xFF6A21, new Item.Properties()));
    public static final RegistryObject<Item> SHOCK_TROOPER_SPAWN_EGG = ITEMS.register("shock_trooper_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.SHOCK_TROOPER, 0x1A2834, 0xE8F7FF, new Item.Properties()));
    /**
     * Last entry in the register; a new item added after it is still picked up, since every field
     * registers itself during class initialization.
     */
    public static final RegistryObject<Item> VOID_MECHANIC_SPAWN_EGG = ITEMS.register("void_mechanic_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.VOID_MECHANIC, 0x211A32, 0xB98CFF, new Item.Properties()));

    /**
     * Never called; it exists only so the class cannot be instantiated.
     */
    private ModItems() {
    }
}
