/*
 * Keeps a set of player-owned homes for each level in HomeSavedData. Each home holds power, a
 * guest list, devices keyed by packed block position, assigned suits and a repair plan. Placing a
 * core checks the site and either builds a home or sends the player a placement offer; the client
 * confirms that offer through action 7 to force placement. Using a device and numbered panel
 * actions route through use and action, and each reply is a snapshot packet. Every 20 game ticks
 * each loaded home gains solar power, pays upkeep, repairs itself, picks a threat and drives its
 * turrets, doors, docks and suits. Block, interaction and explosion events record damage and raise
 * alerts, and the bell's clickable allow/deny message runs the /ironhome command.
 */
package com.soldemex.ironmanmark85.home;

import com.soldemex.ironmanmark85.block.HomeSystemBlock;
import com.soldemex.ironmanmark85.block.ReactorCoreBlock;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.Mark85Weapon;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.network.packet.HomePacket;
import com.soldemex.ironmanmark85.server.HomeDefenseService;
import com.soldemex.ironmanmark85.server.Mark85ServerEvents;
import com.soldemex.ironmanmark85.server.RadarService;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class HomeService {
  private HomeService() {}

  /**
   * Scans every home in this level's saved data and returns the first whose contains(pos) holds,
   * or null. If two homes both contained pos, map iteration order would decide, although
   * siteProblem refuses a new core whose origin overlaps an existing one.
   */
  public static HomeSavedData.Home at(ServerLevel level, BlockPos pos) {
    return HomeSavedData.get(level).homes.values().stream().filter(h -> h.contains(pos)).findFirst().orElse(null);
  }

  /**
   * Only the exact owner can feed power, not guests or other managers, and only a positive amount
   * is taken. The result is the amount accepted, capped so power never passes 1,000,000. Example:
   * power 999,500 and amount 2,000 give accepted 500 and power 1,000,000. A full home returns 0
   * and the data is not marked changed.
   */
  public static int supply(ServerLevel level, BlockPos pos, UUID owner, int amount) {
    HomeSavedData.Home home = at(level, pos);
    if (home == null || owner == null || !home.owner.equals(owner) || amount <= 0) return 0;
    int accepted = Math.min(amount, 1000000 - home.power);
    if (accepted > 0) {
      home.power += accepted;
      HomeSavedData.get(level).m_77762_();
    }
    return accepted;
  }

  /**
   * A CORE device creates a new home. Every other device registers itself in the home that
   * contains it, if the player may manage that home.
   */
  public static void placed(ServerLevel level, BlockPos pos, ServerPlayer player, HomeDevice device) {
    HomeSavedData data = HomeSavedData.get(level);
    if (device == HomeDevice.CORE) {
      // The first attempt is never forced. Any obstruction sends the player an offer packet
      // instead of building anything.
      HomeBuilder.Obstruction problem = siteProblem(level, pos, false);
      if (problem != HomeBuilder.Obstruction.NONE) { offerPlacement(player, pos, problem); return; }
      HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), player.m_20148_(), pos.m_7949_());
      // The home is built into the world before it goes into the map and the data is marked
      // changed.
      HomeBuilder.build(level, home);
      data.homes.put(home.id, home);
      data.m_77762_();
      message(player, "created");
      return;
    }
    HomeSavedData.Home home = at(level, pos);
    if (home == null || !HomePolicy.mayManage(home.owner, player.m_20148_())) { message(player, "outside"); return; }
    // Devices are keyed by packed position, so a second device placed at the same position
    // replaces the first entry.
    home.devices.put(pos.m_121878_(), device);
    data.m_77762_();
  }

  /**
   * Dispatches a device click by type. A CORE clicked outside any home falls back to placement,
   * and any other device outside a home only sends the "outside" message.
   */
  public static void use(ServerLevel level, BlockPos pos, ServerPlayer player, HomeDevice device) {
    HomeSavedData.Home home = at(level, pos);
    if (home == null) { if (device == HomeDevice.CORE) placed(level, pos, player, device); else message(player, "outside"); return; }
    // The bell is the only device anyone may use, so a visitor can ask the owner for entry.
    if (device == HomeDevice.BELL) {
      ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(home.owner);
      long time = level.m_46467_();
      String cooldownKey = "HomeBell" + home.id;
      // Per-player cooldown stored in the player's persistent data and keyed by home id. Example:
      // ringing at time 1000 stores 1100, so the next ring counts from time 1100 on.
      if (player.getPersistentData().m_128454_(cooldownKey) > time) return;
      player.getPersistentData().m_128356_(cooldownKey, time + 100L);
      // If the owner is offline, nothing is sent to them, yet the ringer still gets "bell_sent"
      // and the cooldown.
      if (owner != null) {
        // The clickable Allow and Deny parts run "/ironhome <homeId> allow|deny <ringer uuid>",
        // which commands registers and permission handles.
        String prefix = "/ironhome " + home.id + " ";
        MutableComponent body = Component.m_237110_("home.ironmanmark85.bell", player.m_5446_());
        body.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237115_("home.ironmanmark85.allow")
            .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131142_(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND, prefix + "allow " + player.m_20148_()))));
        body.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237115_("home.ironmanmark85.deny")
            .m_130938_(s -> s.m_131140_(ChatFormatting.RED).m_131142_(new ClickEvent(
                ClickEvent.Action.RUN_COMMAND, prefix + "deny " + player.m_20148_()))));
        owner.m_213846_(body); notice(owner);
      }
      message(player, "bell_sent");
      return;
    }
    if (!HomePolicy.mayManage(home.owner, player.m_20148_())) { message(player, "denied"); return; }
    // HomeDefenseService gets the first chance at the click; a true result means it handled the
    // click and nothing below runs.
    if (HomeDefenseService.use(level, home, player, device)) return;
    // Holding the matching item on a POWER block adds 250,000, capped at 1,000,000. The stack
    // shrinks by one unless player.m_7500_() is true. There is no return here, so the POWER branch
    // below then reports the new level. Example: 900,000 becomes 1,000,000.
    if (device == HomeDevice.POWER && player.m_21205_().m_150930_(Items.f_42153_) && home.power < 1000000) {
      home.power = Math.min(1000000, home.power + 250_000);
      if (!player.m_7500_()) player.m_21205_().m_41774_(1);
      HomeSavedData.get(level).m_77762_();
    }
    if (device == HomeDevice.DOCK) {
      // Every owned standalone suit within 4 blocks of the dock is assigned to this home and
      // parked one block above it.
      List<Mark7SuitEntity> nearby = level.m_6443_(Mark7SuitEntity.class, new AABB(pos).m_82400_(4.0), s -> s.isOwnedBy(home.owner) && s.isStandaloneSuit());
      for (Mark7SuitEntity suit : nearby) {
        assign(level, home, suit); suit.homePark(pos.m_7494_());
      }
      HomeSavedData.get(level).m_77762_(); message(player, "docked"); return;
    }
    if (device == HomeDevice.DOOR) {
      BlockState state = level.m_8055_(pos);
      // The door opens now and gets an expiry 100 ticks ahead in manualDoors. Until then the tick
      // leaves it alone unless a threat appears.
      level.m_7731_(pos, state.m_61122_(HomeSystemBlock.OPEN), 3);
      home.manualDoors.put(pos.m_121878_(), level.m_46467_() + 100L); return;
    }
    if (device == HomeDevice.TURRET) {
      // remove returns false when the position was not disabled; it is then added, so each click
      // flips the turret.
      if (!home.disabledTurrets.remove(pos.m_121878_())) home.disabledTurrets.add(pos.m_121878_());
      HomeSavedData.get(level).m_77762_(); message(player, home.disabledTurrets.contains(pos.m_121878_()) ? "turret_off" : "turret_on"); return;
    }
    if (device == HomeDevice.SENSOR) { RadarService.openHome(player, home); return; }
    if (device == HomeDevice.POWER) { player.m_5661_(Component.m_237110_("home.ironmanmark85.power_report", home.power), true); return; }
    if (device == HomeDevice.REPAIR) {
      // When player.m_6144_() is true the click toggles self-repair. Otherwise it services the
      // user's own suit and every nearby suit.
      if (player.m_6144_()) { home.selfRepair = !home.selfRepair; message(player, home.selfRepair ? "repairs_on" : "repairs_off"); }
      else {
        ItemStackAccess.assist(player, home, true);
        List<Mark7SuitEntity> suits = level.m_6443_(Mark7SuitEntity.class, new AABB(pos).m_82400_(3.0), s -> s.isOwnedBy(home.owner) && s.isStandaloneSuit());
        // Each suit costs 400 power, and suits beyond the budget are skipped. Example: power 1,000
        // with three suits serves two and leaves 200.
        for (Mark7SuitEntity suit : suits) if (home.power >= 400) { suit.homeService(400, true); home.power -= 400; }
        message(player, "service_complete");
      }
      HomeSavedData.get(level).m_77762_(); return;
    }
    if (device == HomeDevice.RELAY) { ItemStackAccess.assist(player, home, true); message(player, "relay_link"); return; }
    if (device == HomeDevice.BEACON) { navigate(player, home); return; }
    // Any other device, such as PANEL or CORE, opens the home's status view on the client.
    snapshot(player, home, true);
  }

  /**
   * Action codes from the client: 7 forces placement, with homeId used as the placement token; 4
   * navigates; 9 installs defense equipment; 5 and 6 add and remove a guest; 1, 2 and 8 toggle
   * security, defense and self-repair; 3 deletes after confirmation. Every code except 7 and 4
   * needs an active panel nearby.
   */
  public static void action(ServerPlayer player, UUID homeId, int action, String target) {
    // Requests from a player for whom m_6084_ is false or m_5833_ is true are dropped.
    if (!player.m_6084_() || player.m_5833_()) return;
    if (action == 7) { forcePlacement(player, homeId); return; }
    ServerLevel level = player.m_284548_();
    HomeSavedData data = HomeSavedData.get(level);
    HomeSavedData.Home home = data.homes.get(homeId);
    if (home == null || !HomePolicy.mayManage(home.owner, player.m_20148_())) return;
    long time = level.m_46467_();
    // A single 5-tick cooldown per player covers every home's actions together.
    if (player.getPersistentData().m_128454_("HomeActionCooldown") > time) return;
    player.getPersistentData().m_128356_("HomeActionCooldown", time + 5L);
    if (action == 4) { navigate(player, home); return; }
    // Panel actions only work within reach of an active control panel.
    boolean panel = home.devices.entrySet().stream().anyMatch(e -> e.getValue() == HomeDevice.PANEL
      && active(level, home, HomeDevice.PANEL, BlockPos.m_122022_(e.getKey())) && player.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(e.getKey()))) < 64.0);
    // The 64 is a squared distance, so an active PANEL must be within 8 blocks of the player.
    if (!panel) return;
    if (action == 9) {
      int installed = HomeBuilder.installDefenseEquipment(level, home);
      player.m_213846_(Component.m_237110_("home.ironmanmark85.equipment_installed", installed));
    }
    if (action == 5 || action == 6) {
      // The target is first resolved as an online player name and then as UUID text. Text that
      // matches neither leaves id null and changes nothing. The owner can never be added, and the
      // guest list stops at 128.
      UUID id = null; ServerPlayer selected = level.m_7654_().m_6846_().m_11255_(target);
      if (selected != null) id = selected.m_20148_(); else try { id = UUID.fromString(target); } catch (IllegalArgumentException ignored) {}
      if (id != null && !home.owner.equals(id)) {
        if (action == 5 && home.guests.size() < 128) home.guests.add(id); else if (action == 6) home.guests.remove(id);
      }
    }
    if (action == 1) home.security = !home.security;
    if (action == 2) home.defense = !home.defense;
    if (action == 8) home.selfRepair = !home.selfRepair;
    if (action == 3) {
      // Deletion needs a second request for the same home id within 100 ticks of the first.
      if (player.getPersistentData().m_128403_("HomeDeleteConfirm")
          && homeId.equals(player.getPersistentData().m_128342_("HomeDeleteConfirm"))
          && player.getPersistentData().m_128454_("HomeDeleteUntil") > time) {
        // remove saves the data itself. The client then gets a Deleted snapshot and this path
        // returns before the usual save and snapshot below.
        remove(level, home); message(player, "removed");
        CompoundTag removed = new CompoundTag(); removed.m_128362_("Id", home.id); removed.m_128379_("Deleted", true);
        Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomePacket.Snapshot(removed, false));
        return;
      }
      // The first request only stores the home id and a 100-tick deadline and asks the player to
      // confirm again.
      player.getPersistentData().m_128362_("HomeDeleteConfirm", homeId); player.getPersistentData().m_128356_("HomeDeleteUntil", time + 100L); message(player, "confirm");
    }
    // Every path that reaches here, including a first delete request, saves the data and sends a
    // snapshot that does not reopen the view.
    data.m_77762_(); snapshot(player, home, false);
  }

  /**
   * Checks run in a fixed order: the 128-home limit per level, then an X/Z overlap test against
   * each existing origin, and only then HomeBuilder.inspect with the force flag.
   */
  private static HomeBuilder.Obstruction siteProblem(ServerLevel level, BlockPos pos, boolean force) {
    HomeSavedData data = HomeSavedData.get(level);
    if (data.homes.size() >= 128) return HomeBuilder.Obstruction.LIMIT;
    if (data.homes.values().stream().anyMatch(h -> HomePolicy.overlaps(h.origin.m_123341_(), h.origin.m_123343_(), pos.m_123341_(), pos.m_123343_()))) return HomeBuilder.Obstruction.OVERLAP;
    return HomeBuilder.inspect(level, pos, force);
  }

  /**
   * Stores a fresh token, the packed position, an expiry 600 ticks ahead and the dimension id in
   * the player's persistent data, replacing any earlier offer. The payload uses the token as its
   * Id so the client can send it back through action 7.
   */
  private static void offerPlacement(ServerPlayer player, BlockPos pos, HomeBuilder.Obstruction reason) {
    UUID token = UUID.randomUUID(); CompoundTag data = player.getPersistentData();
    data.m_128362_("HomePlaceToken", token); data.m_128356_("HomePlacePos", pos.m_121878_());
    data.m_128356_("HomePlaceUntil", player.m_284548_().m_46467_() + 600L);
    data.m_128359_("HomePlaceDimension", player.m_9236_().m_46472_().m_135782_().toString());
    CompoundTag payload = new CompoundTag(); payload.m_128362_("Id", token); payload.m_128356_("Origin", pos.m_121878_());
    payload.m_128379_("Placement", true); payload.m_128379_("ForceAllowed", reason.forceable);
    payload.m_128359_("Reason", reason.name().toLowerCase(Locale.ROOT));
    Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomePacket.Snapshot(payload, true));
  }

  private static void forcePlacement(ServerPlayer player, UUID token) {
    CompoundTag data = player.getPersistentData(); ServerLevel level = player.m_284548_();
    // The token must match, must not have expired and must belong to the player's current
    // dimension.
    if (!data.m_128403_("HomePlaceToken") || !token.equals(data.m_128342_("HomePlaceToken"))
        || data.m_128454_("HomePlaceUntil") < level.m_46467_()
        || !data.m_128461_("HomePlaceDimension").equals(level.m_46472_().m_135782_().toString())) return;
    BlockPos pos = BlockPos.m_122022_(data.m_128454_("HomePlacePos"));
    // The core block must still be a loaded CORE within 8 blocks (64 squared) of the player.
    if (player.m_20238_(Vec3.m_82512_(pos)) > 64.0 || !level.m_46805_(pos)
        || !(level.m_8055_(pos).m_60734_() instanceof HomeSystemBlock core) || core.device != HomeDevice.CORE) return;
    HomeBuilder.Obstruction reason = siteProblem(level, pos, false);
    // An obstruction that cannot be forced is sent back as a new offer, which also issues a new
    // token.
    if (reason != HomeBuilder.Obstruction.NONE && !reason.forceable) { offerPlacement(player, pos, reason); return; }
    // Load every chunk under the footprint before the forced re-check.
    for (int chunkX = (pos.m_123341_() - 11) >> 4; chunkX <= (pos.m_123341_() + 11) >> 4; chunkX++)
      for (int chunkZ = (pos.m_123343_() - 9) >> 4; chunkZ <= (pos.m_123343_() + 9) >> 4; chunkZ++) level.m_6325_(chunkX, chunkZ);
    reason = siteProblem(level, pos, true);
    if (reason != HomeBuilder.Obstruction.NONE) { offerPlacement(player, pos, reason); return; }
    // The token is cleared only on success, so a failed attempt can be retried until the offer
    // expires.
    data.m_128473_("HomePlaceToken");
    HomeSavedData.Home home = new HomeSavedData.Home(UUID.randomUUID(), player.m_20148_(), pos.m_7949_());
    HomeBuilder.build(level, home); HomeSavedData savedData = HomeSavedData.get(level);
    savedData.homes.put(home.id, home); savedData.m_77762_(); message(player, "created");
    // A Deleted snapshot carrying the token's id closes the client's placement view.
    CompoundTag closed = new CompoundTag(); closed.m_128362_("Id", token); closed.m_128379_("Deleted", true);
    Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomePacket.Snapshot(closed, false));
  }

  /**
   * Considers only homes in the player's current level that the player owns, and picks the
   * smallest squared distance from its origin. If there are none, nothing happens.
   */
  public static void navigateNearest(ServerPlayer player) {
    HomeSavedData.get(player.m_284548_()).homes.values().stream().filter(h -> h.owner.equals(player.m_20148_()))
      .min(Comparator.comparingDouble(h -> h.origin.m_123331_(player.m_20183_()))).ifPresent(h -> navigate(player, h));
  }

  private static void navigate(ServerPlayer player, HomeSavedData.Home home) {
    // The navigation point is one block up and ten blocks toward negative Z from the origin.
    BlockPos target = home.origin.m_7918_(0, 1, -10); Mark85ServerEvents.setNavigationTarget(player, target.m_123341_(), target.m_123342_(), target.m_123343_());
  }

  /**
   * Loads each distinct chunk that holds a recorded cell, moves players and suits out, releases
   * suits, restores cells, then drops the home and saves.
   */
  private static void remove(ServerLevel level, HomeSavedData.Home home) {
    Set<Long> loaded = new HashSet<>();
    // ChunkPos longs are collected in a set so each chunk is loaded once, however many cells it
    // holds.
    for (HomeSavedData.Cell cell : home.cells.values()) { ChunkPos pos = new ChunkPos(cell.pos()); if (loaded.add(pos.m_45588_())) level.m_6325_(pos.f_45578_, pos.f_45579_); }
    // The seat is one block up and eleven toward negative Z from the origin, raised to the
    // heightmap top when that is higher. Example: origin y 64 and a heightmap of 70 give a seat at
    // y 70.
    BlockPos seat = home.origin.m_7918_(0, 1, -11); int safeY = Math.max(seat.m_123342_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, seat.m_123341_(), seat.m_123343_()));
    seat = new BlockPos(seat.m_123341_(), safeY, seat.m_123343_());
    for (ServerPlayer occupant : level.m_6907_()) if (home.contains(occupant.m_20183_())) occupant.m_6021_(seat.m_123341_() + 0.5, seat.m_123342_(), seat.m_123343_() + 0.5);
    int stored = 0;
    for (UUID uuid : home.suits) {
      Entity entity = level.m_8791_(uuid);
      // Only suits still owned by the home's owner and assigned to this home are released; other
      // ids in the set are left as they are.
      if (entity instanceof Mark7SuitEntity suit && suit.isOwnedBy(home.owner) && suit.assignedToHome(home.id)) {
        suit.assignHome(null);
        // Suits inside the home are lined up along X at offsets 0.5, 1.5 and 2.5, repeating, so a
        // fourth suit shares the first spot, all 2.5 blocks toward positive Z from the seat.
        if (home.contains(suit.m_20183_())) suit.m_7678_(seat.m_123341_() + 0.5 + (stored++ % 3), seat.m_123342_(), seat.m_123343_() + 2.5, suit.m_146908_(), 0.0F);
      }
    }
    // The block lookup decodes the placed and before states that each cell keeps as NBT.
    var lookup = level.m_246945_(Registries.f_256747_);
    for (HomeSavedData.Cell cell : home.cells.values()) {
      if (!level.m_46805_(cell.pos())) continue;
      BlockState placed = NbtUtils.m_247651_(lookup, cell.placed());
      BlockEntity block = level.m_7702_(cell.pos());
      // Leave cells the player has changed or filled; restore the rest to what stood there before.
      if ((block != null && (!level.m_8055_(cell.pos()).equals(placed) || (block instanceof Container c && !c.m_7983_())))
          || (!level.m_8055_(cell.pos()).equals(placed) && !level.m_8055_(cell.pos()).m_60795_()
              && (!home.devices.containsKey(cell.pos().m_121878_()) || !(level.m_8055_(cell.pos()).m_60734_() instanceof HomeSystemBlock)))) continue;
      // The remaining cells return to the state recorded before the home was built. Unloaded cells
      // were skipped above and stay as they are.
      level.m_7731_(cell.pos(), NbtUtils.m_247651_(lookup, cell.before()), 2);
    }
    HomeSavedData.get(level).homes.remove(home.id); HomeSavedData.get(level).m_77762_();
  }

  /**
   * A device counts as active only if its position is loaded and holds a HomeSystemBlock of that
   * device type. For POWER, a ReactorCoreBlock also counts.
   */
  private static boolean active(ServerLevel level, HomeSavedData.Home home, HomeDevice device, BlockPos pos) {
    if (!level.m_46805_(pos)) return false;
    var block = level.m_8055_(pos).m_60734_();
    return block instanceof HomeSystemBlock system && system.device == device
      || device == HomeDevice.POWER && block instanceof ReactorCoreBlock;
  }

  /**
   * Returns early when both the home's set and the suit already agree. Otherwise it strips the
   * suit's id from every other home in this level before adding it, so a suit is listed under at
   * most one home per level.
   */
  public static void assign(ServerLevel level, HomeSavedData.Home home, Mark7SuitEntity suit) {
    if (home.suits.contains(suit.m_20148_()) && suit.assignedToHome(home.id)) return;
    for (HomeSavedData.Home other : HomeSavedData.get(level).homes.values()) if (other != home) other.suits.remove(suit.m_20148_());
    home.suits.add(suit.m_20148_()); suit.assignHome(home.id);
  }

  /**
   * Collects the device types that have at least one active block; duplicate devices of one type
   * collapse into one entry.
   */
  private static EnumSet<HomeDevice> onlineDevices(ServerLevel level, HomeSavedData.Home home) {
    EnumSet<HomeDevice> online = EnumSet.noneOf(HomeDevice.class);
    for (var entry : home.devices.entrySet()) if (active(level, home, entry.getValue(), BlockPos.m_122022_(entry.getKey()))) online.add(entry.getValue());
    return online;
  }

  /**
   * Builds the status tag the client displays. Integrity is the percent of planned cells whose
   * current block matches the planned block, regardless of the rest of the state.
   */
  private static void snapshot(ServerPlayer player, HomeSavedData.Home home, boolean open) {
    CompoundTag tag = new CompoundTag(); tag.m_128362_("Id", home.id); tag.m_128356_("Origin", home.origin.m_121878_());
    tag.m_128405_("Power", home.power); tag.m_128379_("Security", home.security); tag.m_128379_("Defense", home.defense); tag.m_128405_("Suits", home.suits.size());
    tag.m_128405_("Guests", home.guests.size());
    ServerLevel level = player.m_284548_();
    int repaired = 0, total = 0;
    var lookup = level.m_246945_(Registries.f_256747_);
    home.repairIndex.prepare(home, lookup);
    for (HomeRepairIndex.Entry plan : home.repairIndex.entries.values()) {
      HomeSavedData.Cell cell = plan.cell(); total++;
      if (level.m_46805_(cell.pos()) && level.m_8055_(cell.pos()).m_60734_() == plan.state().m_60734_()) repaired++;
    }
    // Integer division truncates, and an empty plan reports 0. Example: 150 matching cells out of
    // 200 give 75.
    tag.m_128405_("Integrity", total == 0 ? 0 : repaired * 100 / total);
    tag.m_128379_("Alert", home.alertUntil > level.m_46467_());
    tag.m_128405_("RepairedBlocks", home.repairedBlocks); tag.m_128379_("SelfRepair", home.selfRepair);
    net.minecraft.nbt.ListTag guests = new net.minecraft.nbt.ListTag();
    for (UUID guestId : home.guests) {
      CompoundTag guest = new CompoundTag(); guest.m_128362_("Id", guestId);
      ServerPlayer onlineGuest = level.m_7654_().m_6846_().m_11259_(guestId);
      // Offline guests are shown by the first 8 characters of their UUID.
      guest.m_128359_("Name", onlineGuest == null ? guestId.toString().substring(0, 8) : onlineGuest.m_36316_().getName());
      guests.add(guest);
    }
    tag.m_128365_("GuestList", guests);
    EnumSet<HomeDevice> online = onlineDevices(level, home);
    net.minecraft.nbt.ListTag devices = new net.minecraft.nbt.ListTag();
    // Every device type is listed, and it is online only when one of its blocks is active and
    // power is above zero.
    for (HomeDevice device : HomeDevice.values()) { CompoundTag entry = new CompoundTag(); entry.m_128359_("Id", device.id); entry.m_128379_("Online", online.contains(device) && home.power > 0); devices.add(entry); }
    tag.m_128365_("Devices", devices);
    Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomePacket.Snapshot(tag, open));
  }

  /**
   * Runs at the end phase of server level ticks, and only when game time is a multiple of 20.
   */
  @SubscribeEvent
  public static void tick(TickEvent.LevelTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46467_() % 20L != 0L) return;
    HomeSavedData data = HomeSavedData.get(level);
    for (HomeSavedData.Home home : data.homes.values()) {
      // A home whose origin is unloaded is skipped completely, so it pays no upkeep and gains no
      // solar power.
      if (!level.m_46805_(home.origin)) continue;
      EnumSet<HomeDevice> online = onlineDevices(level, home);
      BlockPos sensor = home.origin.m_7918_(1, home.roofOffset(), 3);
      var sensorState = level.m_46805_(sensor) ? level.m_8055_(sensor) : Blocks.f_50016_.m_49966_();
      // A daylight detector at origin (+1, roofOffset, +3) with open sky above adds its power
      // property times 20 while POWER is online. Example: a signal of 15 adds 300 per run.
      if (online.contains(HomeDevice.POWER) && sensorState.m_60713_(Blocks.f_50329_) && level.m_45527_(sensor.m_7494_())) {
        home.power = Math.min(1000000, home.power + sensorState.m_61143_(DaylightDetectorBlock.f_52377_) * 20);
      }
      // Repair runs before the power check, and the online set is rebuilt because repair may have
      // restored device blocks.
      if (home.selfRepair && home.power > 0 && repairHouse(level, home)) { online = onlineDevices(level, home); data.m_77762_(); }
      // Without power, or without an active POWER block, guard suits are parked, active doors are
      // closed and no upkeep is charged.
      if (home.power <= 0 || !online.contains(HomeDevice.POWER)) {
        for (UUID uuid : home.suits) { Entity entity = level.m_8791_(uuid); if (entity instanceof Mark7SuitEntity suit && suit.assignedToHome(home.id) && suit.homeGuardAssigned()) suit.homePark(home.origin.m_7918_(5, -4, 5)); }
        for (var entry : home.devices.entrySet()) if (entry.getValue() == HomeDevice.DOOR && active(level, home, HomeDevice.DOOR, BlockPos.m_122022_(entry.getKey()))) {
          BlockState state = level.m_8055_(BlockPos.m_122022_(entry.getKey())); if (state.m_61143_(HomeSystemBlock.OPEN)) level.m_7731_(BlockPos.m_122022_(entry.getKey()), state.m_61124_(HomeSystemBlock.OPEN, false), 3);
        }
        continue;
      }
      // Upkeep is 10 per run, floored at zero.
      home.power = Math.max(0, home.power - 10);
      // The home box spans origin x -11..+12, y -6..roofOffset+1 and z -9..+10. The visible list
      // searches 6 blocks beyond it.
      AABB box = new AABB(home.origin.m_7918_(-11, -6, -9), home.origin.m_7918_(12, home.roofOffset() + 1, 10));
      List<LivingEntity> visible = level.m_6443_(LivingEntity.class, box.m_82400_(6.0), e -> e.m_6084_() && !e.m_5833_());
      boolean networkOnline = online.contains(HomeDevice.RELAY);
      LivingEntity threat = null;
      // The ranking subtracts 1024 from the squared distance of a mob targeting the owner or a
      // guest. Example: such a mob 30 blocks away scores 900-1024=-124 and beats an idle mob 10
      // blocks away that scores 100.
      if (home.security && online.contains(HomeDevice.SENSOR)) {
        // Mobs hunting the owner or a guest are ranked first.
        threat = visible.stream().filter(e -> home.contains(e.m_20183_())
            && !HomeDefenseService.ignored(home, e.m_20148_(), level.m_46467_())
            && !(e instanceof Mark7SuitEntity)
            && (e instanceof Enemy || e instanceof ServerPlayer p && !p.m_7500_() && !HomePolicy.mayEnter(home.owner, p.m_20148_(), home.guests)))
          .min(Comparator.comparingDouble(e -> e.m_20238_(Vec3.m_82512_(home.origin))
            - (e instanceof Mob mob && mob.m_5448_() != null && HomePolicy.mayEnter(home.owner, mob.m_5448_().m_20148_(), home.guests) ? 1024 : 0))).orElse(null);
      }
      if (threat != null) alert(level, home, threat);
      // Without a fresh threat, the remembered target is still pursued while the alert window is
      // open, as long as it is alive, not ignored, not allowed in and within 32 blocks (1024
      // squared) of the origin.
      if (threat == null && home.alertUntil > level.m_46467_() && home.alertTarget != null) {
        Entity remembered = level.m_8791_(home.alertTarget);
        if (remembered instanceof LivingEntity living && living.m_6084_()
            && !HomeDefenseService.ignored(home, living.m_20148_(), level.m_46467_())
            && living.m_20238_(Vec3.m_82512_(home.origin)) < 1024.0
            && !HomePolicy.mayEnter(home.owner, living.m_20148_(), home.guests)) threat = living;
      }
      for (var entry : home.devices.entrySet()) {
        BlockPos pos = BlockPos.m_122022_(entry.getKey());
        if (!active(level, home, entry.getValue(), pos)) continue;
        // A turret fires only when defense is on, the relay is online, there is a threat and that
        // turret has not been switched off.
        if (entry.getValue() == HomeDevice.TURRET && home.defense && networkOnline && threat != null
            && !home.disabledTurrets.contains(pos.m_121878_())) fireTurret(level, home, pos, threat);
        // A manually opened door is left alone until its timer runs out, unless there is a threat.
        if (entry.getValue() == HomeDevice.DOOR && (threat != null || home.manualDoors.getOrDefault(pos.m_121878_(), 0L) <= level.m_46467_())) {
          // The door opens only when there is no threat and a player stands near it who may enter,
          // or any player when security is off, or one of the home's own suits. A threat therefore
          // closes every active door, including doors opened by hand.
          boolean trusted = threat == null && visible.stream().anyMatch(e ->
                HomePolicy.nearDoor(e.m_20185_() - pos.m_123341_() - 0.5, e.m_20186_() - pos.m_123342_(), e.m_20189_() - pos.m_123343_() - 0.5)
                && (e instanceof ServerPlayer p && (!home.security || HomePolicy.mayEnter(home.owner, p.m_20148_(), home.guests))
                  || e instanceof Mark7SuitEntity s && s.isOwnedBy(home.owner) && home.suits.contains(s.m_20148_())));
          BlockState state = level.m_8055_(pos);
          // The state is written only when it differs, which avoids a block update every run.
          if (state.m_61143_(HomeSystemBlock.OPEN) != trusted) level.m_7731_(pos, state.m_61124_(HomeSystemBlock.OPEN, trusted), 3);
        }
        // Owned standalone suits whose box touches a 2.5-block area around a dock or repair bay
        // are assigned to the home. They are serviced for 400 each run while power lasts, and the
        // REPAIR device passes true.
        if (entry.getValue() == HomeDevice.DOCK || entry.getValue() == HomeDevice.REPAIR) {
          AABB nearDock = new AABB(pos).m_82400_(2.5);
          for (LivingEntity entity : visible) {
            if (entity instanceof Mark7SuitEntity suit && suit.isOwnedBy(home.owner) && suit.isStandaloneSuit() && nearDock.m_82381_(suit.m_20191_())) {
              assign(level, home, suit);
              if (home.power >= 400) { suit.homeService(400, entry.getValue() == HomeDevice.REPAIR); home.power -= 400; }
            }
          }
        }
      }
      // Assigned suits defend when defense, relay and threat are all present. Otherwise those with
      // a guard assignment are parked at origin (+5, -4, +5).
      for (UUID uuid : home.suits) {
        Entity entity = level.m_8791_(uuid);
        if (!(entity instanceof Mark7SuitEntity suit) || !suit.isOwnedBy(home.owner) || !suit.assignedToHome(home.id)) continue;
        if (home.defense && networkOnline && threat != null) suit.defendHome(threat, home.origin);
        else if (suit.homeGuardAssigned()) suit.homePark(home.origin.m_7918_(5, -4, 5));
      }
      ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(home.owner);
      // The owner gets suit assistance anywhere in this level; the distance to a repair bay is
      // checked inside assist.
      if (owner != null && owner.m_284548_() == level) ItemStackAccess.assist(owner, home, networkOnline);
      // A powered home is marked changed on every run.
      data.m_77762_();
    }
  }

  /**
   * Restores at most 24 cells per call at 250 power each, and stops once power drops below 250. It
   * returns true if any cell was restored.
   */
  private static boolean repairHouse(ServerLevel level, HomeSavedData.Home home) {
    HomeRepairIndex index = home.repairIndex;
    var lookup = level.m_246945_(Registries.f_256747_);
    index.prepare(home, lookup);
    int count = index.plan.size(), checked = 0;
    // Key devices first, then reported damage, then a rolling sweep over the whole plan.
    for (var entry : home.devices.entrySet()) {
      if (checked >= 24 || home.power < 250) break;
      HomeDevice device = entry.getValue();
      if (device != HomeDevice.POWER && device != HomeDevice.CORE && device != HomeDevice.REPAIR
          && device != HomeDevice.DOOR && device != HomeDevice.RELAY && device != HomeDevice.TURRET) continue;
      // Key devices without an entry in the repair index are skipped.
      HomeRepairIndex.Entry plan = index.entries.get(entry.getKey());
      if (plan != null && restoreHomeCell(level, home, plan)) checked++;
    }
    // At most 128 damage reports are polled, and each polled position leaves the queue whether or
    // not its cell could be restored.
    for (int changes = 0; changes < 128 && checked < 24 && home.power >= 250; changes++) {
      Long pos = index.pollDamage();
      if (pos == null) break;
      HomeRepairIndex.Entry plan = index.entries.get(pos);
      if (plan != null && restoreHomeCell(level, home, plan)) checked++;
    }
    // repairCursor persists between calls and wraps with floorMod. Example: with 1,000 entries one
    // call visits up to 256, and the next call continues from there. An empty plan runs no
    // iterations, so floorMod never sees a zero divisor.
    for (int i = 0; i < Math.min(256, count) && checked < 24 && home.power >= 250; i++) {
      HomeRepairIndex.Entry plan = index.plan.get(Math.floorMod(home.repairCursor++, count));
      if (restoreHomeCell(level, home, plan)) checked++;
    }
    return checked > 0;
  }

  private static boolean restoreHomeCell(ServerLevel level, HomeSavedData.Home home, HomeRepairIndex.Entry plan) {
    HomeSavedData.Cell cell = plan.cell();
    if (!level.m_46805_(cell.pos())) return false;
    BlockState current = level.m_8055_(cell.pos()), planned = plan.state();
    // Fills only cells that hold air, Blocks.f_50083_ or Blocks.f_49990_. A planned state is
    // skipped if it is air, if planned.m_155947_() holds, or if level.m_45752_ rejects it for the
    // empty collision context.
    if (!current.m_60795_() && !current.m_60713_(Blocks.f_50083_) && !current.m_60713_(Blocks.f_49990_) || planned.m_60795_()
        || planned.m_155947_() || !level.m_45752_(planned, cell.pos(), net.minecraft.world.phys.shapes.CollisionContext.m_82749_())) return false;
    // A failed block write returns before any power is charged.
    if (!level.m_7731_(cell.pos(), planned, 3)) return false;
    home.repairedBlocks++; home.power -= 250;
    level.m_8767_(ParticleTypes.f_175830_, cell.pos().m_123341_() + 0.5, cell.pos().m_123342_() + 0.5,
        cell.pos().m_123343_() + 0.5, 2, 0.2, 0.2, 0.2, 0.01);
    return true;
  }

  private static void fireTurret(ServerLevel level, HomeSavedData.Home home, BlockPos pos, LivingEntity target) {
    // Needs 1,000 power and a living target within 32 blocks (1024 squared) of the turret center.
    if (home.power < 1000 || !target.m_6084_() || target.m_20238_(Vec3.m_82512_(pos)) > 1024.0) return;
    Vec3 targetPoint = target.m_146892_();
    // The muzzle sits 0.9 blocks from the turret center toward the target's eye point, so the ray
    // below starts outside the turret's own block.
    Vec3 turretPoint = Vec3.m_82512_(pos), muzzle = turretPoint.m_82549_(targetPoint.m_82546_(turretPoint).m_82541_().m_82490_(0.9));
    // Any block collision between the muzzle and the target cancels the shot.
    if (level.m_45547_(new ClipContext(muzzle, targetPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target)).m_6662_() != HitResult.Type.MISS) return;
    // Hold fire if anyone else stands in the line of fire.
    List<LivingEntity> between = level.m_6443_(LivingEntity.class, new AABB(muzzle, targetPoint).m_82400_(0.25), e -> e.m_6084_());
    // When more than 64 living entities crowd the segment's box, the shot is held.
    if (between.size() > 64) return;
    for (LivingEntity other : between) {
      if (other != target && other.m_20191_().m_82400_(0.2).m_82371_(muzzle, targetPoint).isPresent()) return;
    }
    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(home.owner);
    // The shot deals 10 damage, credited to the owner when online and otherwise taken from a
    // general source. The 1,000 power is charged whether the hit lands or not.
    boolean hit = target.m_6469_(owner == null ? level.m_269111_().m_269264_() : level.m_269111_().m_269075_(owner), 10.0F);
    home.power -= 1000;
    // The beam visual goes to players within 64 blocks of the muzzle.
    Mark85Network.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
        muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 64.0, level.m_46472_())),
        new BeamVisualPacket(muzzle, targetPoint, Mark85Weapon.LASER.ordinal(), 0.5F));
    level.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 0.35F, 1.8F);
    if (hit) level.m_8767_(ParticleTypes.f_175830_, targetPoint.f_82479_, targetPoint.f_82480_, targetPoint.f_82481_, 6, 0.15, 0.15, 0.15, 0.02);
  }

  /**
   * Entry point for other code: records a damaged block at pos and raises an alert on the
   * attacker, if pos lies inside a home.
   */
  public static void hostileBlockDamage(ServerLevel level, BlockPos pos, LivingEntity attacker) {
    HomeSavedData.Home home = at(level, pos); if (home == null) return;
    home.repairIndex.damage(home, pos); alert(level, home, attacker); HomeSavedData.get(level).m_77762_();
  }

  private static void alert(ServerLevel level, HomeSavedData.Home home, LivingEntity threat) {
    // The target and a 100-tick window are set on every call. The chat notice below goes out at
    // most once per 100 ticks, tracked by lastAlert.
    home.alertTarget = threat.m_20148_(); home.alertUntil = level.m_46467_() + 100L;
    if (home.lastAlert + 100L > level.m_46467_()) return;
    home.lastAlert = level.m_46467_();
    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(home.owner);
    if (owner != null) { owner.m_213846_(Component.m_237110_("home.ironmanmark85.intrusion", threat.m_5446_())); notice(owner); }
  }

  @SubscribeEvent
  public static void breakBlock(BlockEvent.BreakEvent event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    HomeSavedData.Home home = at(level, event.getPos());
    if (home == null) return;
    home.repairIndex.damage(home, event.getPos());
    home.alertUntil = level.m_46467_() + 200L;
    if (home.security && !HomePolicy.mayManage(home.owner, event.getPlayer().m_20148_())) { event.setCanceled(true); alert(level, home, event.getPlayer()); }
    HomeSavedData.get(level).m_77762_();
  }

  @SubscribeEvent
  public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
    // Only player placements are checked, and unlike breaking they record no damage.
    if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) return;
    HomeSavedData.Home home = at(level, event.getPos());
    if (home != null && home.security && !HomePolicy.mayManage(home.owner, player.m_20148_())) { event.setCanceled(true); alert(level, home, player); }
  }

  @SubscribeEvent
  public static void useProtected(PlayerInteractEvent.RightClickBlock event) {
    if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) return;
    HomeSavedData.Home h = at(level, event.getPos());
    // Guests may interact, and the bell stays usable so visitors can still ring.
    if (h != null && h.security && !HomePolicy.mayEnter(h.owner, player.m_20148_(), h.guests)) {
      BlockState state = level.m_8055_(event.getPos());
      if (state.m_60734_() instanceof HomeSystemBlock block && block.device == HomeDevice.BELL) return;
      event.setCanceled(true); alert(level, h, player);
    }
  }

  @SubscribeEvent
  public static void entityRemoved(EntityLeaveLevelEvent event) {
    if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mark7SuitEntity suit)) return;
    Entity.RemovalReason reason = suit.m_146911_();
    // Only KILLED and DISCARDED removals drop the suit from homes. Other reasons, such as chunk
    // unloading, keep its membership.
    if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) return;
    HomeSavedData data = HomeSavedData.get(level); boolean changed = false;
    for (HomeSavedData.Home home : data.homes.values()) changed |= home.suits.remove(suit.m_20148_());
    if (changed) data.m_77762_();
  }

  @SubscribeEvent
  public static void explosion(ExplosionEvent.Detonate event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    HomeSavedData data = HomeSavedData.get(level);
    for (HomeSavedData.Home home : data.homes.values()) {
      // Each home touched by the explosion records damage for its affected cells and opens a
      // 200-tick alert window.
      if (event.getAffectedBlocks().stream().anyMatch(home::contains)) {
        for (BlockPos pos : event.getAffectedBlocks()) if (home.contains(pos)) home.repairIndex.damage(home, pos);
        home.alertUntil = level.m_46467_() + 200L;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(home.owner);
        // The damage message is throttled through the same lastAlert timestamp that alert uses.
        if (owner != null && home.lastAlert + 100L < level.m_46467_()) { message(owner, "damage"); home.lastAlert = level.m_46467_(); }
        LivingEntity attacker = event.getExplosion().m_252906_();
        // Assigned suits are sent after an attacker who is not allowed in whenever defense is on.
        // Unlike the tick, this needs no relay.
        if (attacker != null && !HomePolicy.mayEnter(home.owner, attacker.m_20148_(), home.guests)) {
          home.alertTarget = attacker.m_20148_();
          for (UUID uuid : home.suits) {
            Entity suit = level.m_8791_(uuid);
            if (suit instanceof Mark7SuitEntity guard && guard.isOwnedBy(home.owner)
                && guard.assignedToHome(home.id) && home.defense) guard.defendHome(attacker, home.origin);
          }
        }
      }
    }
  }

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    // Registers "/ironhome <home> allow|deny <visitor>". Each argument is a single word, matching
    // the UUID text the bell's click events insert.
    event.getDispatcher().register(Commands.m_82127_("ironhome")
      .then(Commands.m_82129_("home", StringArgumentType.word())
        .then(Commands.m_82127_("allow").then(Commands.m_82129_("visitor", StringArgumentType.word())
          .executes(c -> permission(c.getSource().m_81375_(), StringArgumentType.getString(c, "home"), StringArgumentType.getString(c, "visitor"), true))))
        .then(Commands.m_82127_("deny").then(Commands.m_82129_("visitor", StringArgumentType.word())
          .executes(c -> permission(c.getSource().m_81375_(), StringArgumentType.getString(c, "home"), StringArgumentType.getString(c, "visitor"), false))))));
  }

  private static int permission(ServerPlayer player, String homeText, String visitorText, boolean allow) {
    try {
      // An invalid home or visitor UUID throws IllegalArgumentException, which is caught and
      // returns 0.
      UUID homeId = UUID.fromString(homeText);
      // The home may be in another dimension; look its id up across all levels.
      HomeSavedData data = HomeSavedData.get(player.m_284548_());
      for (ServerLevel candidateLevel : player.f_8924_.m_129785_()) {
        HomeSavedData candidate = HomeSavedData.get(candidateLevel);
        if (candidate.homes.containsKey(homeId)) { data = candidate; break; }
      }
      // If no level holds the id, data stays the player's own level and the lookup gives null,
      // which returns 0.
      HomeSavedData.Home home = data.homes.get(homeId);
      UUID visitor = UUID.fromString(visitorText);
      if (home == null || !HomePolicy.mayManage(home.owner, player.m_20148_())) return 0;
      if (allow) {
        // The allow path has the same 128-guest cap as panel action 5.
        if (home.guests.size() >= 128) return 0;
        home.guests.add(visitor);
      } else {
        home.guests.remove(visitor);
      }
      data.m_77762_();
      message(player, allow ? "allowed" : "rejected");
      return 1;
    } catch (IllegalArgumentException ignored) { return 0; }
  }

  private static void notice(ServerPlayer player) {
    // Every player-facing message also sends this notice packet to the same player.
    Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new HomePacket.Notice(160));
  }

  private static void message(ServerPlayer player, String key) {
    // Keys are sent untranslated under the "home.ironmanmark85." prefix for the client to resolve.
    player.m_213846_(Component.m_237115_("home.ironmanmark85." + key)); notice(player);
  }

  private static final class ItemStackAccess {
    /**
     * Acts only on an equipped suit with a deployed part that is strictly owned by the home's
     * owner. It charges and repairs near an active repair bay and refreshes the suit's home link
     * when the relay is online.
     */
    static void assist(ServerPlayer player, HomeSavedData.Home home, boolean networkOnline) {
      ItemStack stack = Mark85Data.equipped(player);
      if (stack.m_41619_() || !Mark85Data.anyPartDeployed(stack)) return;
      CompoundTag tag = Mark85Data.data(stack);
      if (!Mark85Data.strictlyOwnedBy(stack, home.owner)) return;
      // The player must be within 2.5 blocks (6.25 squared) of an active REPAIR block.
      boolean dock = home.devices.entrySet().stream().anyMatch(e -> e.getValue() == HomeDevice.REPAIR
        && active(player.m_284548_(), home, HomeDevice.REPAIR, BlockPos.m_122022_(e.getKey()))
        && player.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(e.getKey()))) < 6.25);
      if (dock && home.power >= 500) {
        // Tops energy up by at most 2,000 per call, limited by home power. Example: max 10,000,
        // current 7,000 and power 1,200 move 1,200 and leave power at 0, so the repair step is
        // skipped.
        int missing = Math.min(2_000, Math.max(0, Mark85Data.getMaxEnergy(stack)
          - Mark85Data.energy(stack)));
        int amount = Math.min(missing, home.power);
        if (amount > 0) { Mark85Data.setEnergy(stack, Mark85Data.energy(stack) + amount); home.power -= amount; }
        if (home.power >= 500 && Mark85Data.isMark7(stack)) {
          boolean repaired = false;
          for (Mark85Part part : Mark85Part.values()) {
            if (Mark85Data.partDeployed(stack, part) && Mark85Data.partRatio(stack, part) < 1.0F) {
              // Each deployed, damaged part regains 0.5% of its max durability, at least 1, and a
              // single 500 charge covers all parts. Example: a max of 300 gives round(1.5)=2.
              int restored = Math.max(1, Math.round(Mark85Data.getMaxPartDurability(stack, part) * 0.005F));
              Mark85Data.setPart(stack, part, Mark85Data.part(stack, part) + restored); repaired = true;
            }
          }
          if (repaired) home.power -= 500;
        }
      }
      if (networkOnline) {
        // The link is refreshed for 40 ticks each call. Maintenance below runs only every 100
        // game ticks and stops after the first isolated circuit is aided.
        tag.m_128356_("HomeLinkUntil", player.m_9236_().m_46467_() + 40L); tag.m_128362_("HomeLink", home.id); tag.m_128405_("HomePower", home.power);
        if (player.m_9236_().m_46467_() % 100L != 0L || Mark85Data.arcOffline(stack)) return;
        // An operating-system state whose Stage is 2 is quarantined before the circuits are
        // checked.
        if (SuitOperatingSystem.state(stack).m_128451_("Stage") == 2) SuitOperatingSystem.quarantine(stack);
        for (SuitElectricalSystem.Circuit circuit : SuitElectricalSystem.Circuit.values()) {
          if (SuitElectricalSystem.condition(stack, circuit)
              == SuitElectricalSystem.Condition.ISOLATED) {
            SuitElectricalSystem.firstAid(stack); return;
          }
        }
      }
    }
  }
}
