/*
 * Marks the current target in the visor. capture stores the camera position and the combined
 * projection-pose matrix at the AFTER_PARTICLES stage, and render reuses them to project a point
 * on the target to screen space, so render draws nothing until capture has run for the same world.
 * On screen it draws brackets that tighten as acquisition rises, health and scan arcs and a
 * distance label; off screen or behind the camera it draws an arrow on the margin.
 */
package com.soldemex.ironmanmark85.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid="ironmanmark85",value=Dist.CLIENT)
public final class VisorTargetOverlay {
    private static Object world;
    private static final Matrix4f projection=new Matrix4f(); private static Vec3 camera=Vec3.f_82478_; private static boolean captured, occluded;
    /**
     * previous, acquired, last and losTick carry per-target state across frames and are reset when
     * the target changes.
     */
    private static int losTick=Integer.MIN_VALUE; private static LivingEntity previous; private static float acquired; private static long last;
    @SubscribeEvent public static void capture(RenderLevelStageEvent event){ if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return; world=Minecraft.m_91087_().f_91073_; camera=event.getCamera().m_90583_(); projection.set(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_()); captured=true; }
    static void render(GuiGraphics g,Player player,int w,int h){ if(!captured||world!=player.m_9236_())return;
        // The lock target wins over the combat target, then the analysis target. acquired eases
        // toward 1 with a time constant of 1/12 s and frame time capped at 0.1 s: at dt=0.05 it
        // closes 45% of the remaining gap.
        LivingEntity target=Mark85ClientEvents.currentLockTarget(); boolean locked=target!=null; if(target==null)target=Mark85ClientEvents.currentCombatTarget(); if(target==null)target=Mark85ClientEvents.currentAnalysisTarget(); if(target==null||!target.m_6084_()){previous=null;acquired=0;return;} long now=System.nanoTime(); float dt=last==0?0:Math.min(.1F,(now-last)/1_000_000_000F); last=now; if(previous!=target){previous=target;acquired=0;losTick=Integer.MIN_VALUE;}acquired+=(1-acquired)*(1-(float)Math.exp(-dt*12));
        // Line of sight is re-tested at most every 5 ticks instead of every rendered frame.
        if(losTick==Integer.MIN_VALUE||player.f_19797_<losTick||player.f_19797_-losTick>=5){losTick=player.f_19797_;occluded=!player.m_142582_(target);} Vec3 point=target.m_20318_(Minecraft.m_91087_().m_91296_()).m_82520_(0,target.m_20206_()*.65,0).m_82546_(camera);
        VisorProjection.Point projected=VisorProjection.project(projection,(float)point.f_82479_,(float)point.f_82480_,(float)point.f_82481_,w,h); if(projected==null)return;
        // Off-screen points are pulled along the ray from the screen centre onto a rectangle inset
        // 18 px sideways and 70 px vertically. For w=800, h=600, sx=1000, sy=300 the ratio is
        // 382/600, so the arrow tip lands at (782,300).
        float sx=projected.x(), sy=projected.y(); int ink=locked?0xEEF7BD66:(occluded?0xCCF4BD67:0xDC78DCEB); if(projected.behind()||sx<18||sx>w-18||sy<42||sy>h-70){float ex=sx-w/2f, ey=sy-h/2f; if(Math.abs(ex)+Math.abs(ey)<.001F)ex=1; float ratio=Math.min((w/2f-18)/Math.max(.001F,Math.abs(ex)),(h/2f-70)/Math.max(.001F,Math.abs(ey))); sx=w/2f+ex*ratio; sy=h/2f+ey*ratio; float angle=(float)Math.atan2(ey,ex); HolographicInk.line(g,sx,sy,sx-9*(float)Math.cos(angle-.55),sy-9*(float)Math.sin(angle-.55),1.2F,ink); HolographicInk.line(g,sx,sy,sx-9*(float)Math.cos(angle+.55),sy-9*(float)Math.sin(angle+.55),1.2F,ink); return;}
        // r shrinks from 25 to 13 as acquisition completes, and the scan arc spans up to 300
        // degrees.
        float r=13+(1-acquired)*12; HolographicInk.brackets(g,sx,sy,r*2,r*2,ink); HolographicInk.arc(g,sx,sy,r-4,r-4,-90,360*target.m_21223_()/Math.max(1,target.m_21233_()),.9F,HolographicInk.alpha(ink,.8F)); if(locked)HolographicInk.arc(g,sx,sy,r+4,r+4,(player.f_19797_+Minecraft.m_91087_().m_91296_())*.6F,110,1,ink); float scan=Mark85ClientEvents.analysisCompleteFor(target)?1:Mark85ClientEvents.analysisProgress()/100F; if(scan>0)HolographicInk.arc(g,sx,sy,r+7,r+7,-90,300*scan,.6F,0xE8E6F6FC); HolographicInk.small(g,Math.round(target.m_20270_(player))+"m"+(occluded?" / "+Component.m_237115_("hud.ironmanmark85.occluded").getString():""),sx+r+7,sy-3,95,ink);
    }
    private VisorTargetOverlay(){}
}
