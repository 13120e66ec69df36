/*
 * Stateless rules for replacing blocks, ownership, entry, door proximity and overlap between home
 * centres.
 */
package com.soldemex.ironmanmark85.home;

import java.util.Set;
import java.util.UUID;

/** 建設と立ち入りの判定規則。玄関は水平1.8ブロック・上下2ブロック以内とする。 */
public final class HomePolicy {
    private HomePolicy(){}
    /**
     * 3.24 is 1.8 squared, so horizontal distance is compared squared; NaN or infinite offsets
     * fail.
     */
    public static boolean nearDoor(double dx,double dy,double dz){return Double.isFinite(dx)&&Double.isFinite(dy)&&Double.isFinite(dz)&&Math.abs(dy)<=2.0&&dx*dx+dz*dz<=3.24;}
    public static boolean mayReplace(boolean blockEntity,float hardness,boolean fluid){return !blockEntity&&Float.isFinite(hardness)&&hardness>=0F&&!fluid;}
    public static boolean mayManage(UUID owner,UUID actor){return owner!=null&&owner.equals(actor);}
    public static boolean mayEnter(UUID owner,UUID actor,Set<UUID> guests){return mayManage(owner,actor)||actor!=null&&guests.contains(actor);}
    /** 中心同士のX差が24以内かつZ差が20以内なら重なりとみなす。 */
    public static boolean overlaps(int ax,int az,int bx,int bz){return Math.abs((long)ax-bx)<=24&&Math.abs((long)az-bz)<=20;}
}
