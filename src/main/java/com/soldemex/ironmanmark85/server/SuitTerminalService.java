/*
 * Builds the terminal's snapshot of suits and same-dimension players, and carries out terminal
 * actions on a remote suit assembly or the worn suit. snapshot puts the worn suit's row first,
 * then one merged row per assembly id from live controllable Mark7SuitEntity instances across all
 * levels, then player names. act checks the request, rate-limits it, applies the action and
 * finishes by sending a fresh snapshot.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.item.SuitOperatingSystem;
import com.soldemex.ironmanmark85.item.SuitPowerMode;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalPacket;
import com.soldemex.ironmanmark85.network.packet.SuitTerminalSnapshotPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side handling of suit terminal snapshots and actions. Requires a held
 * terminal and checks suit ownership.
 */
public final class SuitTerminalService {
	/**
	 * Caps suit rows (worn plus assemblies) and player rows separately at 128 each.
	 */
	private static final int SNAPSHOT_LIMIT = 128;
	private SuitTerminalService() {}

	private static boolean authorized(ServerPlayer player) {
		return player.m_6084_()
				&& (player.m_21205_().m_150930_(ModItems.SUIT_TERMINAL.get())
				|| player.m_21206_().m_150930_(ModItems.SUIT_TERMINAL.get()));
	}

	public static void snapshot(ServerPlayer player, boolean open) {
		if (!authorized(player)) return;
		CompoundTag root = new CompoundTag();
		ListTag suits = new ListTag();
		ListTag players = new ListTag();
		ItemStack worn = Mark85Data.equipped(player);
		// The worn suit is listed only when non-empty and owned, tagged with the WORN sentinel
		// instead of an entity UUID; undeployed parts report ratio 0.
		if (!worn.m_41619_() && Mark85Data.ownedBy(worn, player.m_20148_())) {
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("Entity", SuitTerminalPacket.WORN);
			tag.m_128359_("Name", Mark85Data.getSuitName(worn));
			tag.m_128405_("Energy", Mark85Data.energy(worn));
			tag.m_128405_("Capacity", Mark85Data.getMaxEnergy(worn));
			tag.m_128356_("Position", player.m_20183_().m_121878_());
			tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
			tag.m_128379_("Worn", true);
			tag.m_128365_("SuitOS", SuitOperatingSystem.state(worn).m_6426_());
			tag.m_128405_("PowerMode", SuitOperatingSystem.powerMode(worn).ordinal());
			tag.m_128405_("AidTicks", Mark85Data.data(worn).m_128469_("Circuits").m_128451_("AidTicks"));
			for (Mark85Part part : Mark85Part.values())
				tag.m_128350_(part.key(), Mark85Data.partDeployed(worn, part) ? Mark85Data.partRatio(worn, part) : 0F);
			suits.add(tag);
		}
		java.util.Map<java.util.UUID,CompoundTag> assemblies = new java.util.LinkedHashMap<>();
		for (var level : player.f_8924_.m_129785_()) for (var entity : level.m_8583_()) {
			// This break only leaves the inner entity loop, so each remaining level still runs one
			// check before breaking again.
			if (assemblies.size()+suits.size()>=SNAPSHOT_LIMIT) break;
			if (entity instanceof com.soldemex.ironmanmark85.entity.Mark7SuitEntity suit
					&& suit.m_6084_() && suit.canBeControlledBy(player.m_20148_())) {
				CompoundTag incoming = suit.maintenanceState();
				CompoundTag existing = assemblies.get(suit.assemblyId());
				// The first entity of an assembly supplies its row, and later entities merge only
				// when their Mask bits don't overlap. For example, a row mask of 0b0011 plus an
				// incoming 0b0100 becomes 0b0111, with energy and capacity summed and only bit 2's
				// part ratio copied.
				if (existing == null) assemblies.put(suit.assemblyId(), incoming);
				else if ((existing.m_128451_("Mask") & incoming.m_128451_("Mask")) == 0) {
					// Merge a separated part group into the assembly's row.
					int added = incoming.m_128451_("Mask");
					int mask = existing.m_128451_("Mask") | added;
					existing.m_128405_("Mask", mask);
					existing.m_128405_("Energy", existing.m_128451_("Energy") + incoming.m_128451_("Energy"));
					existing.m_128405_("Capacity", existing.m_128451_("Capacity") + incoming.m_128451_("Capacity"));
					for (Mark85Part part : Mark85Part.values()) if ((added & 1 << part.ordinal())!=0)
						existing.m_128350_(part.key(), incoming.m_128457_(part.key()));
					existing.m_128379_("Separated", true);
				}
			}
		}
		// Assembly rows follow the worn row in entity iteration order, kept by the LinkedHashMap.
		for (CompoundTag tag : assemblies.values()) suits.add(tag);
		for (ServerPlayer target : player.f_8924_.m_6846_().m_11314_()) {
			if (players.size() >= SNAPSHOT_LIMIT) break;
			// Players are compared by level instance, so only those in the requester's level are
			// listed.
			if (target.m_9236_() != player.m_9236_()) continue;
			CompoundTag tag = new CompoundTag();
			tag.m_128362_("UUID", target.m_20148_());
			tag.m_128359_("Name", target.m_36316_().getName());
			players.add(tag);
		}
		root.m_128365_("Suits", suits);
		root.m_128365_("Players", players);
		Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new SuitTerminalSnapshotPacket(root, open));
	}

	public static void act(ServerPlayer player, SuitTerminalPacket packet) {
		if (com.soldemex.ironmanmark85.server.SuitCameraService.active(player)) return;
		// Refused during a camera session, without a terminal or for action codes outside 0 to 6.
		if (!authorized(player) || packet.action() < 0 || packet.action() > 6) return;
		long now = player.m_9236_().m_46467_();
		CompoundTag data = player.getPersistentData();
		// TerminalNext holds the game time from which the next request is accepted, and each
		// accepted one moves it 5 ticks on. The check precedes action 0, so snapshot refreshes
		// count too.
		if (data.m_128454_("TerminalNext") > now) return;
		data.m_128356_("TerminalNext", now + 5L);
		boolean ok = false;
		if (packet.action() == 0) { snapshot(player, false); return; }
		if (!packet.suit().equals(SuitTerminalPacket.WORN)) {
			com.soldemex.ironmanmark85.entity.Mark7SuitEntity target = null;
			// Takes the first Mark7SuitEntity with that UUID in any level; the action then covers
			// every live, controllable suit sharing its assemblyId.
			for (var level : player.f_8924_.m_129785_()) {
				var entity = level.m_8791_(packet.suit());
				if (entity instanceof com.soldemex.ironmanmark85.entity.Mark7SuitEntity suit) { target = suit; break; }
			}
			if (target == null || !target.m_6084_() || !target.canBeControlledBy(player.m_20148_())) return;
			java.util.List<com.soldemex.ironmanmark85.entity.Mark7SuitEntity> assembly = new java.util.ArrayList<>();
			for (var level : player.f_8924_.m_129785_()) for (var candidate : level.m_8583_())
				if (candidate instanceof com.soldemex.ironmanmark85.entity.Mark7SuitEntity suit && suit.m_6084_()
					&& suit.canBeControlledBy(player.m_20148_()) && suit.assemblyId().equals(target.assemblyId())) assembly.add(suit);
			switch (packet.action()) {
				case 1 -> { for (var suit : assembly) suit.setPowerPriority(packet.value()); ok = true; }
				// Runs on every member; ok is true if any one succeeds, and the same holds for
				// quarantineOS.
				case 2 -> { for (var suit : assembly) ok |= suit.fieldAid(); }
				// The stripped name must be 1 to 32 characters with no ISO control characters;
				// otherwise ok stays false.
				case 3 -> { String name = packet.text().strip(); if (!name.isEmpty() && name.length() <= 32 && name.chars().noneMatch(Character::isISOControl)) { for (var suit : assembly) suit.m_6593_(net.minecraft.network.chat.Component.m_237113_(name)); ok = true; } }
				// Parking acts on the target entity alone, not the assembly.
				case 4 -> ok = target.parkAt(player);
				// The text must parse as the UUID of an online player who passes m_6084_ and
				// shares the target's level; an unparsable string is swallowed and reported as
				// failure.
				case 5 -> { try { java.util.UUID rescue=java.util.UUID.fromString(packet.text()); var rescued=player.f_8924_.m_6846_().m_11259_(rescue); if(rescued!=null&&rescued.m_6084_()&&rescued.m_9236_()==target.m_9236_()) { for(var suit:assembly)suit.setRescueTarget(rescue); ok=true; } } catch(IllegalArgumentException ignored) {} }
				case 6 -> { for (var suit : assembly) ok |= suit.quarantineOS(); }
				default -> { }
			}
		} else {
			ItemStack worn = Mark85Data.equipped(player);
			// The worn suit needs the stricter ownership check and supports only actions 1, 2 and
			// 6; the others report failure.
			if (worn.m_41619_() || !Mark85Data.strictlyOwnedBy(worn, player.m_20148_())) return;
			switch (packet.action()) {
				// The mode is stored as the ordinal of SuitPowerMode.byId(value) in the OS state.
				case 1 -> { SuitOperatingSystem.state(worn).m_128405_("PowerMode", SuitPowerMode.byId(packet.value()).ordinal()); ok = true; }
				case 2 -> ok = SuitElectricalSystem.firstAid(worn);
				case 6 -> ok = SuitOperatingSystem.quarantine(worn);
				default -> { }
			}
		}
		// A request reaching this point always gets an ok or failed message and a snapshot sent
		// without opening the screen.
		player.m_5661_(Component.m_237115_(ok ? "message.ironmanmark85.terminal_ok" : "message.ironmanmark85.terminal_failed"), true);
		snapshot(player, false);
	}
}
