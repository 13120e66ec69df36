/*
 * Builds a home around an origin block and records every block it changes. inspect checks the
 * space first. build then lays the ground storey from y-6 to y7, furnishes it, adds fittings and
 * stacks a tower up to y31; later passes overwrite earlier ones. Every block goes through put,
 * which stores in h.cells each position's state before the first write and the state placed last,
 * while device also registers the position in h.devices. installDefenseEquipment can later add
 * missing roof equipment to an existing home.
 */
package com.soldemex.ironmanmark85.home;

import com.soldemex.ironmanmark85.block.HomeSystemBlock;
import com.soldemex.ironmanmark85.block.ReactorCoreBlockEntity;
import com.soldemex.ironmanmark85.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.SlabType;

/** 自宅の建物と設備ブロックを配置する。 */
public final class HomeBuilder {
    /** 配置前の空間診断結果。{@code forceable}は強制配置で無視できる項目。 */
    public enum Obstruction {
        /**
         * Only UNLOADED and FLUID are forceable; inspect reports them after finishing its scan,
         * whereas HEIGHT, BORDER and PROTECTED end it at once.
         */
        NONE(false), HEIGHT(false), BORDER(false), UNLOADED(true), FLUID(true), PROTECTED(false), OVERLAP(false), LIMIT(false);
        public final boolean forceable;
        Obstruction(boolean forceable){this.forceable=forceable;}
    }

    private HomeBuilder() {}

    public static boolean fits(ServerLevel level, BlockPos o) {
        // Passes force=false, so an advisory such as FLUID or UNLOADED also makes the site fail.
        return inspect(level,o,false)==Obstruction.NONE;
    }
    public static Obstruction inspect(ServerLevel level, BlockPos o, boolean force) {
        // Needs 6 blocks below the origin and room for y+31, the tower top; e.g. origin y=64 needs
        // a minimum height of at most 58 and a maximum height above 96.
        if (o.m_123342_() - 6 < level.m_141937_() || o.m_123342_() + 32 >= level.m_151558_()) return Obstruction.HEIGHT;
        Obstruction advisory=Obstruction.NONE;
        // Scans one column beyond the 21 by 17 footprint on each side, over y -6..31, the full
        // span the build passes touch.
        for (int x = -11; x <= 11; x++) for (int z = -9; z <= 9; z++) {
            BlockPos p = o.m_7918_(x,0,z);
            if (!level.m_6857_().m_61937_(p)) return Obstruction.BORDER;
            // Unloaded columns are skipped rather than failed; UNLOADED is set even when FLUID was
            // set earlier, so it takes precedence over FLUID.
            if (!level.m_46805_(p)) { advisory=Obstruction.UNLOADED; continue; }
            for (int y = -6; y <= 31; y++) {
                BlockPos c = p.m_7918_(0,y,0);
                BlockState s = level.m_8055_(c);
                // Block entities and blocks with non-finite or negative hardness stop the scan
                // even when forcing; fluid is passed as false, so a fluid alone is never
                // PROTECTED.
                if (!HomePolicy.mayReplace(s.m_155947_(),s.m_60800_(level,c),false)) return Obstruction.PROTECTED;
                // With force, fluids are ignored; otherwise the first fluid is only remembered, so
                // a later PROTECTED or BORDER still wins.
                if (!force && !s.m_60819_().m_76178_() && advisory==Obstruction.NONE) advisory=Obstruction.FLUID;
            }
        }
        return advisory;
    }

    public static void build(ServerLevel level, HomeSavedData.Home h) {
        // Each cell gets a base state from the if chain, then the later ifs override it in order
        // (wall variant, stairwell, steps, grid), so the last matching rule wins.
        for (int x = -10; x <= 10; x++) for (int z = -8; z <= 8; z++) for (int y = -6; y <= 7; y++) {
            BlockState s = Blocks.f_50016_.m_49966_();
            boolean wall = Math.abs(x) == 10 || Math.abs(z) == 8;
            // y=-6 is the basement floor and y=0 the ground floor, with different blocks below and
            // above ground.
            if (y == -6||y==0) s = (y<0?Blocks.f_152559_:Blocks.f_50472_).m_49966_();
            else if (y == 6) s = Blocks.f_50472_.m_49966_();
            else if (y == 7 && wall) s = Blocks.f_50708_.m_49966_();
            else if (wall && y < 6) s = (y<0?Blocks.f_152555_:Blocks.f_50542_).m_49966_();
            // Wall rows y2..4 get a different block except near the corners, where both |x|≥7 and
            // |z|≥5.
            if (wall && y >= 2 && y <= 4 && (Math.abs(x) < 7 || Math.abs(z) < 5)) s = Blocks.f_50207_.m_49966_();
            // Carves the stairwell x -8..-6, z -4..1 from the basement up through the ground
            // floor.
            if (x >= -8 && x <= -6 && z >= -4 && z <= 1 && y >= -5 && y <= 0) s = Blocks.f_50016_.m_49966_();
            // One step per z at y=-5+(z+4): z=-4 gives y=-5 and z=1 gives y=0, climbing southward.
            if (x >= -8 && x <= -6 && z >= -4 && z <= 1 && y == -5 + (z + 4)) s = Blocks.f_50637_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH);
            // Java's % leaves 0 for negative multiples, so the grid lands at x in {-10,-5,0,5,10}
            // and z in {-8,-4,0,4,8}, wall cells included because this runs after the wall rule.
            if (y == 5 && x % 5 == 0 && z % 4 == 0) s = Blocks.f_50386_.m_49966_();
            if (y == -1 && x % 5 == 0 && z % 4 == 0) s = Blocks.f_50386_.m_49966_();
            put(level,h,h.origin.m_7918_(x,y,z),s);
        }
        // DOOR devices fill a 3 by 2 opening in the north wall at z=-8.
        for (int x = -1; x <= 1; x++) for (int y = 1; y <= 2; y++) device(level,h,x,y,-8,HomeDevice.DOOR);
        // Top slabs just outside the doorway at z=-9.
        for (int x = -1; x <= 1; x++) put(level,h,h.origin.m_7918_(x,0,-9),Blocks.f_50650_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
        // h.devices is keyed by position, so when a later pass puts another device at the same
        // spot only the last one stays registered.
        device(level,h,0,0,0,HomeDevice.CORE); device(level,h,3,1,-6,HomeDevice.PANEL); device(level,h,2,2,-8,HomeDevice.BELL); device(level,h,-3,4,-7,HomeDevice.SENSOR); device(level,h,5,-5,5,HomeDevice.DOCK); device(level,h,7,-5,5,HomeDevice.DOCK); device(level,h,8,-5,-4,HomeDevice.POWER); device(level,h,7,-5,-4,HomeDevice.RELAY); device(level,h,3,-5,5,HomeDevice.REPAIR); device(level,h,0,6,0,HomeDevice.BEACON); device(level,h,-7,5,-7,HomeDevice.TURRET); device(level,h,7,5,-7,HomeDevice.TURRET);
        for (int x = 4; x <= 7; x++) put(level, h, h.origin.m_7918_(x, 1, 2), Blocks.f_50413_.m_49966_());
        for (int x = 4; x <= 7; x++) put(level, h, h.origin.m_7918_(x, 1, 3), Blocks.f_50731_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        for (int x = 2; x <= 8; x++) put(level, h, h.origin.m_7918_(x, -5, -2), Blocks.f_50075_.m_49966_());
        put(level, h, h.origin.m_7918_(8, -4, -2), Blocks.f_50091_.m_49966_());
        // Order matters: buildTower rewrites every block from y6 to y31 and drops device entries
        // there, so what the earlier passes place at y6 or y7 does not survive.
        furnish(level,h);
        upgradeArchitecture(level,h);
        buildTower(level,h);
        // Placed after the tower pass, which has already set floors to 5 before roofOffset is
        // read.
        device(level,h,-5,h.roofOffset(),3,HomeDevice.MISSILE_BAY);
        device(level,h,5,h.roofOffset(),3,HomeDevice.DRONE_DOCK);
    }

    /** 平屋の上に5階建ての塔を積み、階段と各階の設備を配置する。 */
    private static void buildTower(ServerLevel level, HomeSavedData.Home h) {
        h.floors = 5;
        // Keys are packed positions; entries at origin y+6 or higher are dropped because the next
        // loop overwrites those blocks.
        h.devices.entrySet().removeIf(e->BlockPos.m_122022_(e.getKey()).m_123342_()>=h.origin.m_123342_()+6);
        for (int y = 6; y <= 31; y++) for (int x = -10; x <= 10; x++) for (int z = -8; z <= 8; z++) {
            // Layers y=6, 12, 18, 24 and 30 are floors, the rest air; y=31 gets a parapet on the
            // outer ring.
            BlockState s = y%6==0 ? Blocks.f_50075_.m_49966_() : Blocks.f_50016_.m_49966_();
            if (y == 31 && (Math.abs(x) == 10 || Math.abs(z) == 8)) s = Blocks.f_50708_.m_49966_();
            put(level,h,h.origin.m_7918_(x,y,z),s);
        }
        // Walls from the basement to y29 as two rings: the outer one (|x|=10 or |z|=8) and an
        // inner one a block in. This also covers y1..5, so the ground storey's walls from build
        // are replaced.
        for (int y = -5; y <= 29; y++) for (int x = -10; x <= 10; x++) for (int z = -8; z <= 8; z++) {
            boolean shaft = Math.abs(x)==10 || Math.abs(z)==8, shell = !shaft && (Math.abs(x)==9 || Math.abs(z)==7);
            if (!shaft && !shell) continue;
            BlockPos p = h.origin.m_7918_(x,y,z);
            // Skips device blocks, so the ground-storey doors keep their block.
            if (level.m_8055_(p).m_60734_() instanceof HomeSystemBlock) continue;
            // Rows 2..4 of each storey by y%6 (negative basement rows never match); on the x=±10
            // and x=±9 walls at z in {-5,0,5}, elsewhere at x multiples of 5.
            boolean window = y%6>=2&&y%6<=4&&(Math.abs(x)>=9 ? Math.floorMod(z,5)==0 : Math.floorMod(x,5)==0);
            BlockState s = (window ? (shaft?Blocks.f_50207_:Blocks.f_50183_) : (shaft?Blocks.f_50075_:Blocks.f_220863_)).m_49966_();
            put(level,h,p,s);
        }
        // The inner ring at z=-7 would otherwise close the doorway, so doors are repeated there.
        for (int y = 1; y <= 2; y++) for (int x = -1; x <= 1; x++) device(level,h,x,y,-7,HomeDevice.DOOR);
        for (int f = 0; f < 5; f++) {
            int base = f*6;
            // Opens the stairwell through this storey's ceiling layer at base+6.
            for (int x=-8;x<=-6;x++) for (int z=-4;z<=1;z++) for (int y=base+1;y<=base+6;y++) put(level,h,h.origin.m_7918_(x,y,z),Blocks.f_50016_.m_49966_());
            // Steps rise one per z from base+1 at z=-4 to base+6 at z=1, landing on the next
            // floor; f=0 runs y1..6.
            for (int s=0;s<6;s++) for (int x=-8;x<=-6;x++) put(level,h,h.origin.m_7918_(x,base+s+1,-4+s),Blocks.f_50284_.m_49966_().m_61124_(StairBlock.f_56841_,Direction.SOUTH));
            for (int x:new int[]{-3,3,7}) for (int z:new int[]{-4,3}) put(level,h,h.origin.m_7918_(x,base+5,z),Blocks.f_50386_.m_49966_());
            // The ground storey is furnished elsewhere, so only floors 1..4 get devices.
            if (f==0) continue;
            device(level,h,3,base+1,-6,HomeDevice.PANEL); device(level,h,5,base+1,-6,HomeDevice.SENSOR);
            // Floors 1..4 (y7, 13, 19, 25) each get a row at z=5 whose block depends on the floor.
            for (int x=0;x<=5;x++) put(level,h,h.origin.m_7918_(x,base+1,5),(f==1?Blocks.f_50078_:f==2?Blocks.f_50075_:f==3?Blocks.f_50542_:Blocks.f_50413_).m_49966_());
            if (f==1) put(level,h,h.origin.m_7918_(2,base+1,2),Blocks.f_50201_.m_49966_());
            if (f==2) device(level,h,2,base+1,2,HomeDevice.RELAY);
            if (f==3) device(level,h,2,base+1,2,HomeDevice.REPAIR);
            if (f==4) for (int x=0;x<=4;x++) put(level,h,h.origin.m_7918_(x,base+1,2),Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_,Direction.SOUTH));
        }
        device(level,h,0,h.roofOffset(),0,HomeDevice.BEACON); device(level,h,-7,h.roofOffset(),6,HomeDevice.TURRET); device(level,h,7,h.roofOffset(),6,HomeDevice.TURRET);
        put(level,h,h.origin.m_7918_(1,h.roofOffset(),3),Blocks.f_50329_.m_49966_());
    }

    /** 平屋部分に内装・仕上げ・動力炉などを追加する。 */
    private static void upgradeArchitecture(ServerLevel level, HomeSavedData.Home h) {
        // A slab canopy at y5 over the entrance, x -6..6, z -7..-5.
        for (int x=-6;x<=6;x++) for(int z=-7;z<=-5;z++) put(level,h,h.origin.m_7918_(x,5,z),Blocks.f_50650_.m_49966_());
        for (int x:new int[]{-6,6}) for (int y=1;y<=4;y++) put(level,h,h.origin.m_7918_(x,y,-6),Blocks.f_50387_.m_49966_());
        for (int x=-5;x<=5;x++) for(int z=-3;z<=1;z++) put(level,h,h.origin.m_7918_(x,6,z),(Math.abs(x)==5||z==-3||z==1?Blocks.f_50734_:Blocks.f_50203_).m_49966_());
        for (int x=-2;x<=2;x++) put(level,h,h.origin.m_7918_(x,0,-5),Blocks.f_50281_.m_49966_());
        // 地下の仕切り壁。x=-1の下2段は通路として空ける。
        for (int x=-4;x<=1;x++) for(int y=-5;y<=-2;y++) put(level,h,h.origin.m_7918_(x,y,1),x==-1&&y<=-4?Blocks.f_50016_.m_49966_():(y>=-3?Blocks.f_50203_.m_49966_():Blocks.f_50075_.m_49966_()));
        // x=2の地下床列と、所有者を登録した動力炉2基。
        for (int z=-5;z<=6;z++){put(level,h,h.origin.m_7918_(2,-6,z),Blocks.f_50386_.m_49966_());put(level,h,h.origin.m_7918_(2,-5,z),Blocks.f_50203_.m_49966_());} for(int x:new int[]{6,8}){BlockPos p=h.origin.m_7918_(x,-4,-4);put(level,h,p,ModBlocks.REACTOR_CORE.get().m_49966_());h.devices.put(p.m_121878_(),HomeDevice.POWER);if(level.m_7702_(p) instanceof ReactorCoreBlockEntity r)r.setOwner(h.owner);} device(level,h,-4,-4,-5,HomeDevice.PANEL);
        device(level,h,-7,7,6,HomeDevice.TURRET); device(level,h,7,7,6,HomeDevice.TURRET);
        for (int x=4;x<=8;x++){put(level,h,h.origin.m_7918_(x,-1,-4),Blocks.f_50386_.m_49966_());put(level,h,h.origin.m_7918_(x,7,-2),Blocks.f_50708_.m_49966_());}
    }

    /**
     * Ground-storey furnishings and basement fittings; nothing here registers ownership.
     */
    private static void furnish(ServerLevel level, HomeSavedData.Home h) {
        // Partition at x=-3 with a one-wide, two-high opening at z=4.
        for (int z = 2; z <= 7; z++) for (int y = 1; y <= 4; y++) put(level, h, h.origin.m_7918_(-3, y, z), (z == 4 && y <= 2 ? Blocks.f_50016_ : Blocks.f_50542_).m_49966_());
        // A bed facing south has its head one block south (+z) of its foot, hence foot z=5 and
        // head z=6.
        put(level, h, h.origin.m_7918_(-7, 1, 5), Blocks.f_50023_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        put(level, h, h.origin.m_7918_(-7, 1, 6), Blocks.f_50023_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        for (int x = -8; x <= -5; x++) put(level, h, h.origin.m_7918_(x, 1, 7), Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.NORTH));
        for (int x = 4; x <= 8; x++) put(level, h, h.origin.m_7918_(x, 1, 6), Blocks.f_50472_.m_49966_());
        // Overwrites the west end of the row above; put keeps the state recorded on the first
        // write as before.
        put(level,h,h.origin.m_7918_(4,1,6),Blocks.f_50619_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_,Direction.NORTH));
        put(level, h, h.origin.m_7918_(8, 1, 6), Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.NORTH));
        put(level, h, h.origin.m_7918_(6, 2, 6), Blocks.f_50256_.m_49966_());
        for (int x = 4; x <= 8; x++) put(level, h, h.origin.m_7918_(x, 4, 6), Blocks.f_50413_.m_49966_());
        for (int x = -1; x <= 1; x++) { put(level, h, h.origin.m_7918_(x, 1, 4), Blocks.f_50707_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH)); put(level, h, h.origin.m_7918_(x, 1, 6), Blocks.f_50078_.m_49966_()); }
        // Trims the floor's outer ring (|x|=9 or |z|=7) and a strip at z=-6, skipping the
        // stairwell opening so it stays open.
        for (int x = -9; x <= 9; x++) for (int z = -7; z <= 7; z++) {
            if (x >= -8 && x <= -6 && z >= -4 && z <= 1) continue;
            if (x == -9 || x == 9 || z == -7 || z == 7) put(level, h, h.origin.m_7918_(x, 0, z), Blocks.f_50734_.m_49966_());
            if (z == -6 && Math.abs(x) <= 2) put(level, h, h.origin.m_7918_(x, 0, z), Blocks.f_50386_.m_49966_());
        }
        // At x=3 the DOCK replaces the REPAIR that build registered at (3,-5,5), since both use
        // the same key.
        for (int x : new int[]{0, 3, 6, 8}) {
            device(level,h,x,-5,5,HomeDevice.DOCK);
            device(level,h,x,-5,4,HomeDevice.REPAIR);
            for (int y = -4; y <= -2; y++) put(level, h, h.origin.m_7918_(x, y, 7), Blocks.f_50075_.m_49966_());
            put(level, h, h.origin.m_7918_(x, -1, 6), Blocks.f_50386_.m_49966_());
        }
        // Sits on the y-5 row laid in build.
        put(level,h,h.origin.m_7918_(5,-4,-2),Blocks.f_50322_.m_49966_());
        put(level,h,h.origin.m_7918_(6,-4,-2),Blocks.f_50625_.m_49966_());
        put(level,h,h.origin.m_7918_(7,-4,-2),Blocks.f_50620_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_,Direction.SOUTH));
        for (int x=-3;x<=0;x++) put(level,h,h.origin.m_7918_(x,-5,-6),Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_,Direction.SOUTH));
        for (int y=-4;y<=-2;y++) for (int x=-3;x<=0;x++) put(level,h,h.origin.m_7918_(x,y,-7),(y==-3?Blocks.f_50209_:Blocks.f_50734_).m_49966_());
        device(level,h,-1,-4,-6,HomeDevice.PANEL); device(level,h,0,-2,-6,HomeDevice.SENSOR); device(level,h,2,1,-6,HomeDevice.REPAIR);
        // End rods hang downward along x=9 at odd z from -7 to 7.
        for (int z=-7;z<=7;z+=2) put(level,h,h.origin.m_7918_(9,5,z),Blocks.f_50489_.m_49966_().m_61124_(EndRodBlock.f_52588_,Direction.DOWN));
        for (int x = 2; x <= 7; x++) for (int z = 2; z <= 5; z++) put(level, h, h.origin.m_7918_(x, 7, z), Blocks.f_50215_.m_49966_());
        put(level, h, h.origin.m_7918_(1, 7, 3), Blocks.f_50329_.m_49966_());
        // Pillars at the four outer corners, y1..5.
        for (int x : new int[]{-10, 10}) for (int z : new int[]{-8, 8}) for (int y = 1; y <= 5; y++) put(level, h, h.origin.m_7918_(x, y, z), Blocks.f_50734_.m_49966_());
    }

    /**
     * Picks the block by ordinal from HOME_DEVICES, so HomeDevice order must match that list;
     * registering replaces any device recorded at the position.
     */
    private static void device(ServerLevel level, HomeSavedData.Home h, int x, int y, int z, HomeDevice d) {
        BlockPos p = h.origin.m_7918_(x, y, z);
        put(level, h, p, ModBlocks.HOME_DEVICES.get(d.ordinal()).get().m_49966_());
        h.devices.put(p.m_121878_(), d);
    }

    /** ミサイルベイとドローンドックが無ければ屋上の空き位置へ追加し、追加した数を返す。 */
    public static int installDefenseEquipment(ServerLevel level, HomeSavedData.Home h) {
        // Returns 0, 1 or 2.
        int added=0;
        for(HomeDevice d:new HomeDevice[]{HomeDevice.MISSILE_BAY,HomeDevice.DRONE_DOCK}){
            // A recorded entry counts only if the world still holds that device's block there, so
            // a removed or replaced one is reinstalled.
            boolean exists=h.devices.entrySet().stream().anyMatch(e->e.getValue()==d&&level.m_8055_(BlockPos.m_122022_(e.getKey())).m_60734_()==ModBlocks.HOME_DEVICES.get(d.ordinal()).get());
            if(exists)continue; int x=d==HomeDevice.MISSILE_BAY?-5:5;
            // Tries z=3 first, then 4, 2, 5 and 1, stopping at the first usable spot.
            for(int off:new int[]{0,1,-1,2,-2}){
                BlockPos p=h.origin.m_7918_(x,h.roofOffset(),3+off); BlockState s=level.m_8055_(p); HomeSavedData.Cell cell=h.cells.get(p.m_121878_());
                // 自宅が置いたまま変わっていないガラスなら置き換えてよい。
                boolean original=cell!=null&&s.equals(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_),cell.placed()));
                // Skips block entities, fluids and any non-air block other than glass still
                // matching the recorded placed state.
                if(s.m_155947_()||!s.m_60819_().m_76178_()||(!s.m_60795_()&&!(original&&s.m_60734_() instanceof AbstractGlassBlock)))continue;
                device(level,h,x,h.roofOffset(),3+off,d); added++; break;
            }
        }
        // Marks the saved data dirty only when something was added.
        if(added>0)HomeSavedData.get(level).m_77762_();
        return added;
    }

    private static void put(ServerLevel level, HomeSavedData.Home h, BlockPos p, BlockState s) {
        HomeSavedData.Cell old = h.cells.get(p.m_121878_());
        // With no record yet and the block already correct, nothing is written or recorded; the
        // origin is always recorded.
        if (old == null && !p.equals(h.origin) && level.m_8055_(p).equals(s)) return;
        // The first write stores the current world state as before (air at the origin); later
        // writes keep that before and only update placed.
        h.cells.put(p.m_121878_(), new HomeSavedData.Cell(p, old == null ? NbtUtils.m_129202_(p.equals(h.origin)? Blocks.f_50016_.m_49966_()
                : level.m_8055_(p)) : old.before(), NbtUtils.m_129202_(s)));
        // Flag 2 sends the change to clients without neighbour updates.
        level.m_7731_(p, s, 2);
    }
}
