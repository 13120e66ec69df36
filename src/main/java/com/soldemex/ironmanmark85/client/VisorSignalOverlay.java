/*
 * Draws an interference effect of twelve scan lines whose length, offset and alpha follow a sine
 * of time, scrolling down a band that starts at y=38 and wrapping, mirrored on the right edge,
 * then a width-trimmed fault message near the bottom.
 */
package com.soldemex.ironmanmark85.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class VisorSignalOverlay { private VisorSignalOverlay(){}
 /**
  * Alpha scales with signal, and above 0.5 every third line adds a jittered bar. span is w/4 kept
  * within 48-126, so w=640 gives 126.
  */
 static void render(GuiGraphics g,ItemStack stack,int w,int h,float p,float signal){Minecraft mc=Minecraft.m_91087_(); if(mc.f_91074_==null)return; float t=mc.f_91074_.f_19797_+p; int span=Math.min(126,Math.max(48,w/4)); for(int i=0;i<12;i++){float wave=.5F+.5F*Mth.m_14031_(t*.11F+i*2.1F); int y=38+(int)((h-112)*((t*.004F+i*.193F)%1)); int a=Math.round((30+85F*wave)*signal), c=(a<<24)|(i%2==0?0x69DDE9:0xED735A); int x=12+(int)(wave*10); int l=Math.round(span*(.3F+.6F*wave)); g.m_280509_(x,y,x+l,y+1,c); g.m_280509_(w-x-l,y+3,w-x,y+4,c); g.m_280509_(x+3,y+3,x+3+l/3,y+4,c); if(signal>.5F&&i%3==0){int dx=Math.round(Mth.m_14031_(t*.17F+i)*14*signal); g.m_280509_(x+dx,y+6,x+dx+l/2,y+9,c); g.m_280509_(w-x-l,y+7,w-x-l+2,y+17,c);}}
 String text=Component.m_237115_("hud.ironmanmark85.signal_fault").getString(); g.m_280056_(mc.f_91062_,mc.f_91062_.m_92834_(text,Math.max(60,w/2-24)),12,h-96,0xDBF6B870,false);} }
