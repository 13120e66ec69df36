/*
 * Runs a remote camera mode in which a player's view follows a suit or drone entity. Requests
 * arrive through act, and each viewer gets a Session holding the viewed entity and what has been
 * mirrored to the client. The end-of-tick handler then streams chunks, frames and nearby entities
 * to the viewer's connection. Ending a session restores the player's saved flag and queues the
 * chunks around the player's own position, which are resent over later ticks. Sessions and restore
 * queues live in static maps keyed by player UUID, and the login, logout and server-stop handlers
 * clean them up.
 */
package com.soldemex.ironmanmark85.server;

import com.soldemex.ironmanmark85.entity.HomeDroneEntity;
import com.soldemex.ironmanmark85.entity.Mark7SuitEntity;
import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.OpticalConcealment;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.SuitCameraPacket;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "ironmanmark85")
public final class SuitCameraService {
	/**
	 * Per-viewer state: the viewed entity's UUID, the m_20068_ flag to write back on end, the
	 * starting dimension (leaving it ends the session), the last chunk centre sent, the tick of
	 * the last heartbeat, chunks still to send and the ids of entities mirrored to the client.
	 */
	private static final class Session {
		final UUID suit;
		final boolean gravity;
		final ResourceKey<Level> dimension;
		ChunkPos center;
		long heartbeat;
		final ArrayDeque<ChunkPos> chunks = new ArrayDeque<>();
		final Set<Integer> entities = new HashSet<>();
		/**
		 * The heartbeat starts at the current clock, so a new session gets the full 80-tick grace
		 * before a keepalive is needed.
		 */
		Session(ServerPlayer p, Entity s) { suit = s.m_20148_(); gravity = p.m_20068_(); dimension = p.m_9236_().m_46472_(); heartbeat = clock; }
	}
	private static final Map<UUID, Session> sessions = new HashMap<>();
	/**
	 * Chunk queues still to be resent to players whose session has ended, drained in tick.
	 */
	private static final Map<UUID, ArrayDeque<ChunkPos>> restore = new HashMap<>();
	/**
	 * Counts server ticks, one per END phase; it drives the heartbeat timeout and the every-4 and
	 * every-40-tick schedules.
	 */
	private static long clock;
	private SuitCameraService() {}
	public static boolean active(ServerPlayer p) { return sessions.containsKey(p.m_20148_()); }

	/**
	 * A target must be non-null and pass m_6084_. It must then be either a Mark7SuitEntity the
	 * player can control with every part present (mask equal to allPartsMask), or a
	 * HomeDroneEntity the player owns whose "Sensor" integrity is above zero.
	 */
	private static boolean validView(ServerPlayer p, Entity e) { return e != null && e.m_6084_() && (e instanceof Mark7SuitEntity s && s.canBeControlledBy(p.m_20148_()) && s.getPartMask()==Mark7SuitEntity.allPartsMask() || e instanceof HomeDroneEntity d && d.owned(p.m_20148_()) && d.integrity("Sensor")>0); }

	/**
	 * Action codes: 1 ends the session, 2 refreshes the heartbeat, 3 and 4 switch a drone's attack
	 * on and off, and 0 starts a session; any other code falls into the rejection branch and is
	 * dropped without feedback.
	 */
	public static void act(ServerPlayer p, SuitCameraPacket request) {
		if(request.action()==1) { end(p); return; }
		if(request.action()==2) { Session s=sessions.get(p.m_20148_()); if(s!=null) s.heartbeat=clock; return; }
		// Attack toggling only applies when the session's target still resolves to a drone the
		// player owns; 3 passes true, 4 false.
		if(request.action()==3 || request.action()==4) { Session s=sessions.get(p.m_20148_()); if(s!=null && p.m_284548_().m_8791_(s.suit) instanceof HomeDroneEntity d && d.owned(p.m_20148_())) d.setAttack(request.action()==3); return; }
		Entity view=p.m_284548_().m_8791_(request.suit());
		// Drones can also be viewed without a terminal through glasses, a deployed suit or radar.
		boolean glasses=OpticalConcealment.glasses(p.m_6844_(EquipmentSlot.HEAD));
		boolean droneLink=view instanceof HomeDroneEntity d && (glasses || Mark85Data.anyPartDeployed(Mark85Data.equipped(p)) || RadarService.mayViewDrone(p,d));
		// A start needs action 0, a player passing m_6084_ but not m_5833_, no active session and
		// no running world rewind. It also needs a terminal in either hand or a drone link, and a
		// target that passes validView within 4096 blocks (squared distance against 4096²).
		if(request.action()!=0 || !p.m_6084_() || p.m_5833_() || active(p) || WorldRewind.active()
				|| !(p.m_21205_().m_150930_(ModItems.SUIT_TERMINAL.get())||p.m_21206_().m_150930_(ModItems.SUIT_TERMINAL.get())||droneLink)
				|| !validView(p,view) || view.m_20280_(p)>4096D*4096D) {
			// Only a rejected start gets feedback: an action-bar message plus an inactive Frame so
			// the client leaves camera mode.
			if(request.action()==0) { p.m_5661_(Component.m_237115_("camera.ironmanmark85.unavailable"),true);
				Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SuitCameraPacket.Frame(false,new CompoundTag())); }
			return;
		}
		// Persisted so the body lock and gravity can be restored after a relog.
		p.getPersistentData().m_128379_("SuitCameraBodyLock",true); p.getPersistentData().m_128379_("SuitCameraGravity",p.m_20068_()); sessions.put(p.m_20148_(),new Session(p,view));
		// The player is frozen with zero velocity and m_20242_(true) before the first frame; tick
		// reapplies this every tick.
		p.m_6915_(); p.m_20256_(Vec3.f_82478_); p.m_20242_(true); send(p,view);
	}
	/**
	 * Packs the viewed entity's position, UUID, rotation, distance to the player and name with the
	 * player's dimension id, plus suit telemetry or drone parts and mode, and sends it only to
	 * that player.
	 */
	private static void send(ServerPlayer p, Entity suit) {
		CompoundTag data=new CompoundTag(); data.m_128347_("X",suit.m_20185_()); data.m_128347_("Y",suit.m_20188_()); data.m_128347_("Z",suit.m_20189_());
		data.m_128362_("Entity", suit.m_20148_()); data.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
		data.m_128350_("Yaw", suit.m_146908_()); data.m_128350_("Pitch", suit.m_146909_());
		data.m_128347_("Distance", suit.m_20270_(p));
		if(suit instanceof Mark7SuitEntity s) data.m_128365_("Suit", s.cameraTelemetry().m_41739_(new CompoundTag()));
		if(suit instanceof HomeDroneEntity d) { data.m_128379_("Drone",true); data.m_128365_("Parts", d.parts()); data.m_128405_("Mode", d.mode()); }
		data.m_128359_("Name", suit.m_7755_().getString());
		Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SuitCameraPacket.Frame(true,data));
	}
	private static void end(ServerPlayer p) {
		// Removing the session first makes a repeated call return early; the persisted relog
		// markers are cleared because the flag is already restored here.
		Session s=sessions.remove(p.m_20148_()); if(s==null) return; p.m_20242_(s.gravity); p.m_20256_(Vec3.f_82478_); p.getPersistentData().m_128473_("SuitCameraBodyLock"); p.getPersistentData().m_128473_("SuitCameraGravity");
		Mark85Network.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SuitCameraPacket.Frame(false,new CompoundTag()));
		// Remove mirrored entities that are gone or outside the player's own tracking range.
		if(s.dimension==p.m_9236_().m_46472_() && !s.entities.isEmpty()) {
			int[] removed=s.entities.stream().filter(i->{Entity e=p.m_284548_().m_6815_(i); return e==null || e.m_20280_(p)>128D*128D;}).mapToInt(Integer::intValue).toArray();
			if(removed.length>0) p.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(removed));
		}
		// Recentres the client's chunk cache on the player and queues rings of growing Chebyshev
		// radius up to min(16, view distance), nearest first; radius 2 gives 1+8+16 = 25 chunks.
		ChunkPos center=p.m_146902_(); p.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(center.f_45578_,center.f_45579_));
		ArrayDeque<ChunkPos> queue=new ArrayDeque<>(); int range=Math.min(16, p.f_8924_.m_6846_().m_11312_());
		for(int r=0;r<=range;r++) for(int x=-r;x<=r;x++) for(int z=-r;z<=r;z++) if(Math.max(Math.abs(x),Math.abs(z))==r) queue.add(new ChunkPos(center.f_45578_+x,center.f_45579_+z));
		restore.put(p.m_20148_(),queue);
	}
	/**
	 * With load true, chunks come from the level's m_6325_, otherwise from the chunk source's
	 * m_7131_. A null chunk is skipped, but its queue entry is still consumed.
	 */
	private static void chunks(ServerPlayer p, ArrayDeque<ChunkPos> queue, int budget, boolean load) { for(int i=0;i<budget&&!queue.isEmpty();i++){ ChunkPos pos=queue.removeFirst(); LevelChunk chunk=load?p.m_284548_().m_6325_(pos.f_45578_,pos.f_45579_):p.m_284548_().m_7726_().m_7131_(pos.f_45578_,pos.f_45579_); if(chunk!=null) p.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk,p.m_284548_().m_5518_(),null,null)); } }
	@SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
		if(event.phase!=TickEvent.Phase.END) return; MinecraftServer server=ServerLifecycleHooks.getCurrentServer(); if(server==null) return; clock++;
		// Loops over a copy of the keys because end and removal change sessions mid-loop; a player
		// no longer online is dropped without a restore queue.
		for(UUID id:List.copyOf(sessions.keySet())) { ServerPlayer p=server.m_6846_().m_11259_(id); if(p==null){sessions.remove(id);continue;} Session s=sessions.get(id); Entity entity=p.m_284548_().m_8791_(s.suit);
			// Ends on a failed m_6084_, a dimension change, more than 80 ticks without a
			// heartbeat, or a target failing validView or beyond 4096 blocks.
			if(!p.m_6084_() || p.m_9236_().m_46472_()!=s.dimension || clock-s.heartbeat>80 || !validView(p,entity) || entity.m_20280_(p)>4096D*4096D) { end(p); continue; }
			// Zero velocity, f_19789_ reset to 0 and m_20242_(true) each tick keep the body locked
			// while viewing.
			p.m_20256_(Vec3.f_82478_); p.f_19789_=0; p.m_20242_(true);
			// When the viewed entity enters a new chunk, the queue is rebuilt as the 5×5 square
			// around it (rings 0 to 2, 25 chunks), centre first.
			ChunkPos center=entity.m_146902_(); if(!center.equals(s.center)) { s.center=center; s.chunks.clear(); p.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(center.f_45578_,center.f_45579_));
				for(int r=0;r<=2;r++) for(int x=-r;x<=r;x++) for(int z=-r;z<=r;z++) if(Math.max(Math.abs(x),Math.abs(z))==r) s.chunks.add(new ChunkPos(center.f_45578_+x,center.f_45579_+z)); }
			// At two chunks per tick a full 5×5 refresh takes 13 ticks; once drained, only the
			// centre is re-queued every 40 ticks.
			chunks(p,s.chunks,2,true); if(s.chunks.isEmpty()&&clock%40==0) s.chunks.add(center);
			// Every 4 ticks a frame is sent, and up to 64 living entities within 48 blocks of the
			// target's box are mirrored; those within 128 blocks of the player are skipped. New
			// ids get a spawn packet from m_5654_, then every mirrored entity gets data values and
			// a teleport packet.
			if(clock%4==0){ send(p,entity); Set<Integer> present=new HashSet<>(); for(LivingEntity e:p.m_284548_().m_6443_(LivingEntity.class,entity.m_20191_().m_82400_(48),e->e.m_6084_()&&e!=p)){ if(present.size()>=64)break; if(e.m_20280_(p)<128D*128D) continue; present.add(e.m_19879_()); if(s.entities.add(e.m_19879_())) p.f_8906_.m_9829_(e.m_5654_()); List<SynchedEntityData.DataValue<?>> values=e.m_20088_().m_252804_(); if(values!=null) p.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(e.m_19879_(),values)); p.f_8906_.m_9829_(new ClientboundTeleportEntityPacket(e)); }
				// Ids not seen this pass are removed from the client only if gone or still beyond
				// 128 blocks; the set is then cut to this pass's ids.
				int[] gone=s.entities.stream().filter(i->!present.contains(i)).filter(i->{Entity e=p.m_284548_().m_6815_(i); return e==null || e.m_20280_(p)>128D*128D;}).mapToInt(Integer::intValue).toArray(); if(gone.length>0)p.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(gone)); s.entities.retainAll(present); }
		}
		// Restore queues drain 16 chunks per tick without loading; a queue is dropped once its
		// player is offline or has started a new session.
		for(UUID id:List.copyOf(restore.keySet())){ServerPlayer p=server.m_6846_().m_11259_(id); ArrayDeque<ChunkPos> q=restore.get(id); if(p==null||active(p)){restore.remove(id);continue;} chunks(p,q,16,false); if(q.isEmpty()) restore.remove(id);}    }
	/**
	 * Logout reapplies the saved flag without calling end, so the persisted markers survive for
	 * the login handler.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){ if(e.getEntity() instanceof ServerPlayer p){Session s=sessions.remove(p.m_20148_()); if(s!=null)p.m_20242_(s.gravity); restore.remove(p.m_20148_());}}
	/**
	 * Any damage to a viewing player ends the session; on login a leftover body-lock marker has
	 * its stored flag reapplied and both markers cleared.
	 */
	@SubscribeEvent public static void hurt(LivingHurtEvent e){ if(e.getEntity() instanceof ServerPlayer p && active(p))end(p);}    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p&&p.getPersistentData().m_128471_("SuitCameraBodyLock")){p.m_20242_(p.getPersistentData().m_128471_("SuitCameraGravity"));p.getPersistentData().m_128473_("SuitCameraBodyLock");p.getPersistentData().m_128473_("SuitCameraGravity");}}
	/**
	 * Static maps outlive a server instance in the same JVM, so they are emptied when it stops.
	 */
	@SubscribeEvent public static void stop(ServerStoppedEvent e){sessions.clear(); restore.clear();}
}
