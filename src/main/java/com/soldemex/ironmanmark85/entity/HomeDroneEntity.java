/*
 * A flying defense drone bound to one slot of a saved home, re-checking that binding every server
 * tick and discarding itself as soon as the slot names another entity or generation. It keeps
 * component integrities and energy in a synced tag, and damage wears those components down. Each
 * tick it picks a point to orbit a target, a supported player or the home roof, steers there
 * around blocks, can tether a target with a rope and fires beams. It writes its parts back to the
 * slot: on docking it marks the slot ready, on loss it marks it destroyed for rebuild. It keeps
 * the chunk it occupies force-loaded.
 */
package com.soldemex.ironmanmark85.entity;

import com.soldemex.ironmanmark85.home.HomeSavedData;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.BeamVisualPacket;
import com.soldemex.ironmanmark85.server.HomeDefenseService;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.network.PacketDistributor;

public final class HomeDroneEntity extends PathfinderMob {
    /**
     * Synced tag holding each entry of COMPONENTS plus "Energy"; readers get a copy through
     * parts(), and writers set a whole new tag so the change reaches clients.
     */
    private static final EntityDataAccessor<CompoundTag> PARTS=SynchedEntityData.m_135353_(HomeDroneEntity.class,EntityDataSerializers.f_135042_);
    /**
     * Synced entity id of the tethered target, or -1 when no rope is attached.
     */
    private static final EntityDataAccessor<Integer> ROPE=SynchedEntityData.m_135353_(HomeDroneEntity.class,EntityDataSerializers.f_135028_);
    public static final String[] COMPONENTS={"Hull","Propulsion","Sensor","Weapon","Battery"};
    /**
     * mode is 0 to escort, 1 to attack and 2 to fly home; shot is the tick count at which the next
     * beam is allowed; ticket is the chunk currently force-loaded for this drone.
     */
    private UUID home,owner,slot,target,support;private int generation,mode,shot,ropeCooldown,stalled,returnTicks;private float ropeLength;private Vec3 last;private ChunkPos ticket;
    /**
     * Turns off AI and gravity and sets persistence, so the drone hovers and is never
     * despawned for distance.
     */
    public HomeDroneEntity(EntityType<? extends PathfinderMob> type,Level level){super(type,level);m_21557_(true);m_20242_(true);m_21530_();}
    /**
     * The health of 60 is the same full-health figure that configure scales by the Hull
     * percentage.
     */
    public static AttributeSupplier.Builder attributes(){return m_21552_().m_22268_(Attributes.f_22276_,60).m_22268_(Attributes.f_22279_,.3).m_22268_(Attributes.f_22277_,128);}
    @Override protected void m_8097_(){super.m_8097_();f_19804_.m_135372_(PARTS,new CompoundTag());f_19804_.m_135372_(ROPE,-1);}
    /**
     * parts() hands out a copy, so editing it changes nothing until it is written back to PARTS.
     */
    public boolean owned(UUID id){return id!=null&&id.equals(owner);}public UUID homeId(){return home;}public int mode(){return mode;}public CompoundTag parts(){return f_19804_.m_135370_(PARTS).m_6426_();}public int ropeTarget(){return f_19804_.m_135370_(ROPE);}
    /**
     * A component missing from the tag reads as 0, which the tick treats as destroyed.
     */
    public int integrity(String component){return f_19804_.m_135370_(PARTS).m_128451_(component);}
    /**
     * Copies ids, generation, component values and energy from the home slot, then sets health
     * from Hull: a Hull of 50 gives 30 health, and a Hull of 0 still gives 1.
     */
    public void configure(HomeSavedData.Home home,CompoundTag slot){this.home=home.id;owner=home.owner;this.slot=slot.m_128342_("Id");generation=slot.m_128451_("Generation");
        CompoundTag p=new CompoundTag();for(String k:COMPONENTS)p.m_128405_(k,slot.m_128451_(k));p.m_128405_("Energy",slot.m_128451_("Energy"));f_19804_.m_135381_(PARTS,p);m_21153_(Math.max(1f,60*slot.m_128451_("Hull")/100f));}
    /**
     * Refuses targets that are missing, in another level, dead, the owner, another drone or a
     * suit; on success it drops any support player and any rope.
     */
    public boolean command(LivingEntity next,boolean attack){if(next==null||next.m_9236_()!=m_9236_()||!next.m_6084_()||next.m_20148_().equals(owner)||next instanceof HomeDroneEntity||next instanceof Mark7SuitEntity)return false;
        target=next.m_20148_();support=null;mode=attack?1:0;returnTicks=0;f_19804_.m_135381_(ROPE,-1);return true;}
    public void setAttack(boolean attack){mode=attack?1:0;}

    /**
     * assist clears the target, so the tick chooses targets near the player in attack mode or
     * escorts the player otherwise.
     */
    public void assist(UUID player,boolean attack){support=player;target=null;mode=attack?1:0;returnTicks=0;}public void returnHome(){mode=2;support=null;target=null;returnTicks=0;f_19804_.m_135381_(ROPE,-1);}
    /**
     * Never despawns for distance; the drone leaves only by docking, loss or removal.
     */
    @Override public boolean m_6785_(double distance){return false;}
    /**
     * Server side only: looks up the home so the slot row can be compared with this exact
     * instance.
     */
    @Override public void m_8119_(){super.m_8119_();if(m_9236_().f_46443_)return;ServerLevel level=(ServerLevel)m_9236_();HomeSavedData.Home h=HomeSavedData.get(level).homes.get(home);
        // the home slot no longer refers to this drone instance
        CompoundTag row=h==null?null:HomeDefenseService.slot(h,slot);if(row==null||row.m_128451_("Generation")!=generation||!row.m_128403_("Entity")||!row.m_128342_("Entity").equals(m_20148_())){m_146870_();return;}
        // Losing either Hull or Battery, or running out of energy, destroys the drone and
        // schedules its rebuild.
        CompoundTag p=parts();int energy=p.m_128451_("Energy");if(integrity("Hull")<=0||integrity("Battery")<=0){markLost(h,row);m_146870_();return;}if(energy<=0){markLost(h,row);m_146870_();return;}
        // Low energy (below 1800) or a squared distance above 1,048,576, which is 1024 blocks from
        // the home origin, forces a return.
        if(mode!=2&&(energy<1800||m_20238_(Vec3.m_82512_(h.origin))>1_048_576))returnHome();LivingEntity chosen=target!=null&&level.m_8791_(target) instanceof LivingEntity l?l:null;
        LivingEntity leader=support!=null&&level.m_8791_(support) instanceof LivingEntity l?l:null;
        // Every 10 ticks while supporting in attack mode, retargets to the entity hostile to the
        // leader that is nearest it within 45 blocks of the leader's box.
        if(support!=null&&leader!=null&&mode==1&&f_19797_%10==0){chosen=level.m_6443_(LivingEntity.class,leader.m_20191_().m_82400_(45),e->HomeDefenseService.hostileTo(e,leader)).stream().min(Comparator.comparingDouble(e->e.m_20280_(leader))).orElse(null);target=chosen==null?null:chosen.m_20148_();}
        if(chosen!=null&&!chosen.m_6084_()){target=null;chosen=null;}
        // The entity id modulo 10 spreads drones 36 degrees apart on the orbit, which turns 0.012
        // rad per tick; the radius is 5 in attack mode and 7 in escort mode, at 2 blocks up, or 5
        // around a leader at 5 up.
        if(mode!=2&&chosen==null&&leader==null)returnHome();double angle=(m_19879_()%10)*Math.PI*.2+f_19797_*.012;Vec3 desired=mode==2?Vec3.m_82539_(h.origin.m_6630_(h.roofOffset()+2)):chosen!=null?chosen.m_20182_().m_82520_(Math.cos(angle)*(mode==1?5:7),2,Math.sin(angle)*(mode==1?5:7)):leader.m_20182_().m_82520_(Math.cos(angle)*5,5,Math.sin(angle)*5);
        // The goal stays at least 3 above the ground and 4 below the build limit, and with a
        // target it goes no higher than 14 above the ground: a target at y 100 over ground 64
        // gives 78, not 102.
        int ground=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,(int)Math.floor(desired.f_82479_),(int)Math.floor(desired.f_82481_));double above=chosen!=null?Math.min(desired.f_82480_,ground+14):desired.f_82480_;desired=new Vec3(desired.f_82479_,Math.min(level.m_151558_()-4,Math.max(above,ground+3)),desired.f_82481_);
        // Docking happens within about 1.58 blocks (a squared distance of 2.5): parts are stored,
        // the status is set to 0 and the slot no longer names an entity.
        if(mode==2&&desired.m_82557_(m_20182_())<2.5){
            row.m_128391_(p);row.m_128405_("Status",0);row.m_128473_("Entity");HomeSavedData.get(level).m_77762_();m_146870_();return;
        }
        // The stall counter grows while the drone moves under about 0.045 blocks per tick yet is
        // over 3 blocks from its goal; 200 such ticks, or 1200 ticks spent returning, count as a
        // loss. Without propulsion it falls under gravity and is lost on touching the ground.
        if(mode==2)returnTicks++;if(last!=null&&last.m_82557_(m_20182_())<.002&&desired.m_82557_(m_20182_())>9)stalled++;else stalled=0;last=m_20182_();if(stalled>200||returnTicks>1200){markLost(h,row);m_146870_();return;}if(integrity("Propulsion")<=0){m_20242_(false);m_20256_(m_20184_().m_82520_(0,-.04,0));m_6478_(MoverType.SELF,m_20184_());if(m_20096_()){markLost(h,row);m_146870_();}return;}
        // Speed is 18% of the distance, capped at 2.2, then scaled by 0.4 to 1.0 with propulsion:
        // 10 blocks away at 50 gives 1.8 times 0.7, which is 1.26. A block within three steps
        // ahead makes it sidestep upward, or to the other side and lower if that box collides.
        m_20242_(true);Vec3 step=desired.m_82546_(m_20182_());step=step.m_82541_().m_82490_(Math.min(2.2,step.m_82553_()*.18)*(.4+.6*integrity("Propulsion")/100d));boolean route=level.m_45547_(new ClipContext(m_20182_(),m_20182_().m_82549_(step.m_82490_(3)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).m_6662_()==HitResult.Type.BLOCK;if(route){Vec3 vertical=new Vec3(-step.f_82481_*.35,.48,step.f_82479_*.35);if(!level.m_45756_(this,m_20191_().m_82383_(vertical)))vertical=new Vec3(step.f_82481_*.45,.1,-step.f_82479_*.45);step=vertical;}
        // Velocity blends 18% toward the step each tick, which smooths sharp turns; with a working
        // sensor the drone faces its target.
        Vec3 motion=m_20184_().m_165921_(step,.18);if(chosen!=null&&mode==1&&integrity("Sensor")>0){Vec3 aim=chosen.m_146892_().m_82546_(m_146892_());m_146922_((float)(Math.atan2(aim.f_82481_,aim.f_82479_)*180/Math.PI)-90);m_146926_((float)(-Math.atan2(aim.f_82480_,aim.m_165924_())*180/Math.PI));
            // Attaches the rope within 14 blocks and in sight once the cooldown ends, with a
            // length capped at 10.
            if(ropeCooldown>0)ropeCooldown--;if(f_19804_.m_135370_(ROPE)<0&&ropeCooldown==0&&m_20280_(chosen)<196&&m_142582_(chosen)){f_19804_.m_135381_(ROPE,chosen.m_19879_());ropeLength=Math.min(10,m_20270_(chosen));}
            // tethered target: snap the rope under too much strain, otherwise pull both ends together
            if(f_19804_.m_135370_(ROPE)==chosen.m_19879_()){Vec3 vector=chosen.m_20191_().m_82399_().m_82546_(m_20182_());double distance=vector.m_82553_();Vec3 axis=vector.m_82541_();double slack=chosen.m_20184_().m_82546_(motion).m_82526_(axis);double force=Math.max(0,distance-ropeLength)*.12+Math.max(0,slack)*.22;
                // Snapping starts a 60-tick cooldown and jerks the drone 0.4 toward the target.
                // Otherwise the target is pulled by force divided by a mass drawn from its size
                // and max health, at most 0.25 per tick, while the drone moves toward it by half
                // the force.
                if(force>.65||Math.abs(slack)>1.5||distance>ropeLength+6){f_19804_.m_135381_(ROPE,-1);ropeCooldown=60;motion=motion.m_82549_(axis.m_82490_(.4));}else if(force>0){double mass=Math.max(.8,chosen.m_20205_()*chosen.m_20205_()*chosen.m_20206_()*2f+chosen.m_21233_()/100f);chosen.m_20256_(chosen.m_20184_().m_82546_(axis.m_82490_(Math.min(.25,force/mass))));chosen.f_19864_=true;motion=motion.m_82549_(axis.m_82490_(force*.5));}}
            // The shot needs weapon integrity, the 12-tick cooldown and more than 140 energy; it
            // is skipped if the owner, a drone or an owned suit overlaps the beam line. A hit does
            // 7 damage and sends a beam effect to clients tracking the drone.
            if(integrity("Weapon")>0&&f_19797_>=shot&&energy>140&&m_142582_(chosen)&&HomeDefenseService.mayAttack(h,chosen)){Vec3 end=chosen.m_146892_(),start=m_146892_();LivingEntity shotTarget=chosen;boolean clear=level.m_6443_(LivingEntity.class,new AABB(start,end).m_82400_(.35),e->e!=this&&e!=shotTarget).stream().noneMatch(e->(e.m_20148_().equals(owner)||e instanceof HomeDroneEntity||e instanceof Mark7SuitEntity s&&s.isOwnedBy(owner))&&e.m_20191_().m_82400_(.2).m_82371_(start,end).isPresent());if(clear){chosen.m_6469_(level.m_269111_().m_269333_(this),7);energy-=140;shot=f_19797_+12;Mark85Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(()->this),new BeamVisualPacket(start,end,0,.4f));}}
        }if(chosen==null||mode!=1)f_19804_.m_135381_(ROPE,-1);m_20256_(motion);m_6478_(MoverType.SELF,motion);f_19789_=0;if(chosen==null||mode!=1){if(motion.m_165925_()>.002)m_146922_(Mth.m_14189_(.2f,m_146908_(),(float)Math.toDegrees(Math.atan2(-motion.f_82479_,motion.f_82481_))));m_146926_(Mth.m_14179_(.2f,m_146909_(),0));}m_5616_(m_146908_());f_20883_=m_146908_();f_19864_=true;
        // Energy drains 2 per tick and is copied to the slot every 20 ticks; when the drone enters
        // a new chunk, the old chunk is released before the new one is forced.
        p.m_128405_("Energy",Math.max(0,energy-2));f_19804_.m_135381_(PARTS,p);if(f_19797_%20==0){row.m_128391_(p);HomeSavedData.get(level).m_77762_();}if(ticket==null||!ticket.equals(m_146902_())){if(ticket!=null)ForgeChunkManager.forceChunk(level,"ironmanmark85",m_20148_(),ticket.f_45578_,ticket.f_45579_,false,true);ticket=m_146902_();ForgeChunkManager.forceChunk(level,"ironmanmark85",m_20148_(),ticket.f_45578_,ticket.f_45579_,true,true);}}
    // marks this drone's slot as destroyed and schedules its rebuild
    private void markLost(HomeSavedData.Home h,CompoundTag row){
        // Applies only while the row still names this instance, so a second call, such as death
        // after a loss in the tick, changes nothing.
        if(row.m_128451_("Generation")!=generation||!row.m_128403_("Entity")||!row.m_128342_("Entity").equals(m_20148_()))return;
        row.m_128391_(parts());row.m_128405_("Status",2);
        // The rebuild is due 200 game ticks from now.
        row.m_128356_("RebuildAt",m_9236_().m_46467_()+200L);
        row.m_128473_("Entity");
        // Raising the generation makes every older instance discard itself on its next tick.
        row.m_128405_("Generation",generation+1);
        HomeSavedData.get((ServerLevel)m_9236_()).m_77762_();
    }
    /**
     * A hit from more than 0.25 above the drone's position wears Propulsion; otherwise the tick
     * count modulo 3 picks Sensor, Weapon or Battery. Wear is 1.5 times the damage, at least 1 (4
     * damage takes 6 points), and Hull is reset to the health percentage.
     */
    @Override public boolean m_6469_(DamageSource source,float amount){boolean handled=super.m_6469_(source,amount);if(handled&&!m_9236_().f_46443_&&m_6084_()){CompoundTag p=parts();Vec3 from=source.m_7270_();String part=from!=null&&from.f_82480_>m_20186_()+.25?"Propulsion":f_19797_%3==0?"Sensor":f_19797_%3==1?"Weapon":"Battery";p.m_128405_(part,Math.max(0,p.m_128451_(part)-Math.max(1,Math.round(amount*1.5f))));p.m_128405_("Hull",Math.max(0,Math.round(m_21223_()*100/m_21233_())));f_19804_.m_135381_(PARTS,p);}return handled;}
    /**
     * Records the loss in the slot before the normal death handling runs.
     */
    @Override public void m_6667_(DamageSource source){if(m_9236_()instanceof ServerLevel s){HomeSavedData.Home h=HomeSavedData.get(s).homes.get(home);CompoundTag r=h==null?null:HomeDefenseService.slot(h,slot);if(r!=null)markLost(h,r);}super.m_6667_(source);}
    /**
     * Releases the forced chunk so it is not left loaded once the drone is gone.
     */
    @Override public void m_142687_(Entity.RemovalReason reason){if(ticket!=null&&m_9236_()instanceof ServerLevel s)ForgeChunkManager.forceChunk(s,"ironmanmark85",m_20148_(),ticket.f_45578_,ticket.f_45579_,false,true);super.m_142687_(reason);}
    /**
     * The rope, shot cooldown and stall counters are not saved, so they start fresh after loading.
     */
    @Override public void m_7380_(CompoundTag tag){super.m_7380_(tag);if(home!=null)tag.m_128362_("Home",home);if(owner!=null)tag.m_128362_("Owner",owner);if(slot!=null)tag.m_128362_("Slot",slot);if(target!=null)tag.m_128362_("Target",target);if(support!=null)tag.m_128362_("Support",support);tag.m_128405_("Generation",generation);tag.m_128405_("Mode",mode);tag.m_128365_("Parts",parts());}
    /**
     * Missing ids load as null, so the first tick finds no slot row and discards the drone.
     */
    @Override public void m_7378_(CompoundTag tag){super.m_7378_(tag);home=tag.m_128403_("Home")?tag.m_128342_("Home"):null;owner=tag.m_128403_("Owner")?tag.m_128342_("Owner"):null;slot=tag.m_128403_("Slot")?tag.m_128342_("Slot"):null;target=tag.m_128403_("Target")?tag.m_128342_("Target"):null;support=tag.m_128403_("Support")?tag.m_128342_("Support"):null;generation=tag.m_128451_("Generation");mode=tag.m_128451_("Mode");f_19804_.m_135381_(PARTS,tag.m_128469_("Parts"));}
}
