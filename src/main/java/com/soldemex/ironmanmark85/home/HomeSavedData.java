/*
 * Stores every home of a level as one saved-data entry and reads and writes each home's settings,
 * recorded block cells, devices, drones, guests and suits as NBT. get fetches the instance from
 * the level's data storage under a fixed name, with load as the reader and the no-argument
 * constructor as the factory. m_7176_ writes homes back in the layout load reads. manualDoors,
 * ignoredTargets, the alert fields, repairCursor and repairIndex live only in memory: m_7176_ does
 * not write them, and load leaves them at their defaults.
 */
package com.soldemex.ironmanmark85.home;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class HomeSavedData extends SavedData {
    /**
     * before and placed are block NBT compounds; HomeRepairIndex reads placed through NbtUtils and
     * its Name string.
     */
    public record Cell(BlockPos pos, CompoundTag before, CompoundTag placed) {}

    public static final class Home {
        public final UUID id, owner;
        public final BlockPos origin;
        /**
         * Keyed by the cell position packed with m_121878_, which is the same long saved as Pos,
         * so load rebuilds identical keys.
         */
        public final Map<Long, Cell> cells = new LinkedHashMap<>();
        public final Set<UUID> guests = new HashSet<>(), suits = new HashSet<>();
        public final Map<Long, HomeDevice> devices = new HashMap<>();
        public final Set<Long> disabledTurrets = new HashSet<>();
        public final Map<Long, Long> manualDoors = new HashMap<>();
        public final ListTag drones = new ListTag();
        public final Map<UUID, Long> ignoredTargets = new HashMap<>();
        public int missiles, floors = 1, repairedBlocks, repairCursor;

        public int roofOffset() {
            // Six blocks per floor plus one: with 1 floor the roof is 7 above origin, and with the
            // 5-floor cap load applies it is 31.
            return floors * 6 + 1;
        }

        public boolean security = true, defense = true, selfRepair = true;
        public int power = 1_000_000;
        public long alertUntil, lastAlert;
        public UUID alertTarget;
        /**
         * Never saved; it is rebuilt from cells whenever prepare sees the cell count change.
         */
        final HomeRepairIndex repairIndex = new HomeRepairIndex();

        public Home(UUID id, UUID owner, BlockPos origin) {
            this.id = id;
            this.owner = owner;
            this.origin = origin;
            // Each new home starts with ten drones, each with a random Id, 12,000 Energy and 100
            // in each of the five part values; load replaces this list only when a Drones list is
            // stored.
            for (int i = 0; i < 10; i++) {
                CompoundTag drone = new CompoundTag();
                drone.m_128362_("Id", UUID.randomUUID());
                drone.m_128405_("Energy", 12_000);
                for (String name : new String[]{"Hull", "Propulsion", "Sensor", "Weapon", "Battery"})
                    drone.m_128405_(name, 100);
                drones.add(drone);
            }
        }

        public boolean contains(BlockPos pos) {
            // A box 21 blocks wide in x and 17 in z centred on origin, from 6 below origin up to
            // the roof; the x and z differences are computed in long. Example: with 2 floors, y
            // from origin-6 to origin+13 is inside.
            return Math.abs((long) pos.m_123341_() - origin.m_123341_()) <= 10
                    && Math.abs((long) pos.m_123343_() - origin.m_123343_()) <= 8
                    && pos.m_123342_() >= origin.m_123342_() - 6
                    && pos.m_123342_() <= origin.m_123342_() + roofOffset();
        }
    }

    public final Map<UUID, Home> homes = new LinkedHashMap<>();

    public static HomeSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(HomeSavedData::load, HomeSavedData::new, "ironmanneo_homes");
    }

    static HomeSavedData load(CompoundTag tag) {
        HomeSavedData data = new HomeSavedData();
        for (Tag value : tag.m_128437_("Homes", 10)) {
            CompoundTag h = (CompoundTag) value;
            // Entries without both an Id and an Owner UUID are skipped, so that home is not
            // loaded.
            if (!h.m_128403_("Id") || !h.m_128403_("Owner")) continue;
            Home home = new Home(h.m_128342_("Id"), h.m_128342_("Owner"), BlockPos.m_122022_(h.m_128454_("Origin")));
            // Floors is clamped to 1..5 and defaults to 1 when absent; a stored 9 loads as 5.
            home.floors = h.m_128441_("Floors") ? Math.max(1, Math.min(5, h.m_128451_("Floors"))) : 1;
            // Unlike SelfRepair below, these have no presence check, so a missing key gives
            // whatever m_128471_ yields instead of the true field defaults.
            home.security = h.m_128471_("Security");
            home.defense = h.m_128471_("Defense");
            // Power is clamped to 0..1,000,000, the same value a new home starts with.
            home.power = Math.max(0, Math.min(1_000_000, h.m_128451_("Power")));
            home.repairedBlocks = Math.max(0, h.m_128451_("RepairedBlocks"));
            // A missing SelfRepair key keeps true; only a stored value can turn it off.
            home.selfRepair = !h.m_128441_("SelfRepair") || h.m_128471_("SelfRepair");
            home.missiles = Math.max(0, Math.min(16, h.m_128451_("Missiles")));
            // A stored Drones list replaces the ten default drones, keeping at most ten entries; a
            // stored empty list leaves the home with no drones.
            if (h.m_128425_("Drones", 9)) {
                home.drones.clear();
                for (Tag drone : h.m_128437_("Drones", 10)) {
                    if (home.drones.size() >= 10) break;
                    home.drones.add(drone.m_6426_());
                }
            }
            for (long pos : h.m_128467_("DisabledTurrets")) home.disabledTurrets.add(pos);
            for (Tag c : h.m_128437_("Cells", 10)) {
                CompoundTag cell = (CompoundTag) c;
                // The map key and the cell's pos both come from the same stored Pos long.
                home.cells.put(cell.m_128454_("Pos"), new Cell(BlockPos.m_122022_(cell.m_128454_("Pos")), cell.m_128469_("Before"), cell.m_128469_("Placed")));
            }
            for (Tag d : h.m_128437_("Devices", 10)) {
                CompoundTag device = (CompoundTag) d;
                int kind = device.m_128451_("Kind");
                // Kind is the HomeDevice ordinal written by m_7176_, so reordering the HomeDevice
                // constants changes which device a saved Kind loads as; out-of-range kinds are
                // dropped.
                if (kind >= 0 && kind < HomeDevice.values().length)
                    home.devices.put(device.m_128454_("Pos"), HomeDevice.values()[kind]);
            }
            for (Tag g : h.m_128437_("Guests", 10)) {
                CompoundTag guest = (CompoundTag) g;
                if (guest.m_128403_("Id")) home.guests.add(guest.m_128342_("Id"));
            }
            for (Tag s : h.m_128437_("Suits", 10)) {
                CompoundTag suit = (CompoundTag) s;
                if (suit.m_128403_("Id")) home.suits.add(suit.m_128342_("Id"));
            }
            // A later entry with the same Id replaces an earlier one in homes.
            data.homes.put(home.id, home);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each home becomes one compound in the Homes list, using the key names and value types
        // that load reads back.
        ListTag list = new ListTag();
        for (Home h : homes.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", h.id);
            t.m_128362_("Owner", h.owner);
            t.m_128356_("Origin", h.origin.m_121878_());
            t.m_128405_("Floors", h.floors);
            t.m_128379_("Security", h.security);
            t.m_128379_("Defense", h.defense);
            t.m_128405_("Power", h.power);
            t.m_128405_("RepairedBlocks", h.repairedBlocks);
            t.m_128379_("SelfRepair", h.selfRepair);
            t.m_128405_("Missiles", h.missiles);
            t.m_128365_("Drones", h.drones.m_6426_());
            // Written as a long array, the form load reads back into disabledTurrets.
            t.m_128388_("DisabledTurrets", h.disabledTurrets.stream().mapToLong(Long::longValue).toArray());
            ListTag cells = new ListTag();
            for (Cell c : h.cells.values()) {
                CompoundTag n = new CompoundTag();
                n.m_128356_("Pos", c.pos.m_121878_());
                n.m_128365_("Before", c.before);
                n.m_128365_("Placed", c.placed);
                cells.add(n);
            }
            t.m_128365_("Cells", cells);
            ListTag devices = new ListTag();
            h.devices.forEach((p, k) -> {
                CompoundTag n = new CompoundTag();
                n.m_128356_("Pos", p);
                // Saved as an ordinal, which ties saved data to the constant order of HomeDevice.
                n.m_128405_("Kind", k.ordinal());
                devices.add(n);
            });
            t.m_128365_("Devices", devices);
            t.m_128365_("Guests", uuidList(h.guests));
            t.m_128365_("Suits", uuidList(h.suits));
            list.add(t);
        }
        tag.m_128365_("Homes", list);
        return tag;
    }

    /**
     * Wraps each UUID in a compound under Id, the layout load expects for Guests and Suits; it is
     * written in set iteration order.
     */
    private static ListTag uuidList(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag n = new CompoundTag();
            n.m_128362_("Id", id);
            list.add(n);
        }
        return list;
    }
}
