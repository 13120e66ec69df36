/*
 * Drives an unattended HUD capture on the title screen, but only outside production and only with
 * the ironmanmark85.hudPreview system property set. A per-render frame counter sequences
 * everything. Frame 1 saves the current settings and switches the window to 1600x900, frames up to
 * 19 only wait, and from frame 20 on each 35-frame block is one scenario. The first frame of a
 * block rewrites a shared Mark 85 stack's parts, energy and circuit telemetry, every frame paints
 * a backdrop plus TacticalVisorHud.preview, and frame 30 of the block writes a screenshot.
 * Scenario 4 restores the saved settings.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.Mark85Part;
import com.soldemex.ironmanmark85.item.SuitElectricalSystem;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid="ironmanmark85", value=Dist.CLIENT)
public final class VisorRenderPreview {
    /**
     * Counts qualifying title-screen renders and is never reset here, so from frame 160 on every
     * render takes the restore branch.
     */
    private static int frame;
    private static ItemStack stack;
    private static int originalScale;
    private static int originalWidth;
    private static int originalHeight;
    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post event){
        if(FMLEnvironment.production||!Boolean.getBoolean("ironmanmark85.hudPreview")||!(event.getScreen() instanceof TitleScreen))return;
        Minecraft minecraft=Minecraft.m_91087_();
        frame++;
        // Captured only on the first frame, so that the restore branch puts back the values seen
        // before any change.
        if(frame==1){
            originalScale=minecraft.f_91066_.m_231928_().m_231551_();
            originalWidth=minecraft.m_91268_().m_85441_();
            originalHeight=minecraft.m_91268_().m_85442_();
            minecraft.m_91268_().m_166447_(1600,900);
            minecraft.f_91066_.m_231928_().m_231514_(2);
            minecraft.m_5741_();
        }
        if(frame<20)return;
        // Built once and reused by all scenarios; each scenario overwrites every value it depends
        // on.
        if(stack==null){
            stack=new ItemStack(ModItems.MARK_85.get());
            Mark85Data.setAllPartsDeployed(stack,true);
        }
        // Frames 20-54 give scenario 0, 55-89 scenario 1, 90-124 scenario 2 and 125-159 scenario
        // 3; frame 160 gives 4.
        int scenario=(frame-20)/35;
        if(scenario>=4){
            minecraft.f_91066_.m_231928_().m_231514_(originalScale);
            minecraft.m_91268_().m_166447_(originalWidth,originalHeight);
            minecraft.m_5741_();
            minecraft.m_91395_();
            return;
        }
        // Only a block's first frame reconfigures. For example, at frame 90 (90-20)%35 is 0 and
        // the scenario is 2, which selects the value 3 below and 7% energy.
        if((frame-20)%35==0){
            minecraft.f_91066_.m_231928_().m_231514_(scenario<2?2:scenario==2?3:4);
            minecraft.m_5741_();
            // Every part is refilled first so damage from an earlier scenario does not carry over;
            // scenarios 1-3 then cut the left arm to 27% and the chest to 58%.
            for(Mark85Part part:Mark85Part.values())Mark85Data.setPart(stack,part,Mark85Data.getMaxPartDurability(stack,part));
            Mark85Data.setEnergy(stack,(int)(Mark85Data.getMaxEnergy(stack)*(scenario==0?.87:scenario==1?.32:.07)));
            if(scenario>0){
                Mark85Data.setPart(stack,Mark85Part.LEFT_ARM,(int)(Mark85Data.getMaxPartDurability(stack,Mark85Part.LEFT_ARM)*.27));
                Mark85Data.setPart(stack,Mark85Part.CHEST,(int)(Mark85Data.getMaxPartDurability(stack,Mark85Part.CHEST)*.58));
            }
            CompoundTag circuits=Mark85Data.data(stack).m_128469_("Circuits");
            for(SuitElectricalSystem.Circuit circuit:SuitElectricalSystem.Circuit.values()){
                // output is called before the entries are written, so the forced values below are
                // always the last ones stored.
                SuitElectricalSystem.output(stack,circuit);
                CompoundTag state=circuits.m_128469_(circuit.name());
                state.m_128350_("Heat",scenario==0?.2F:.82F);
                state.m_128350_("Current",scenario==0?.2F:.72F);
                // From scenario 1 on, LEFT_WEAPON shows low voltage and a zero Wire value while
                // the other circuits stay at 1.
                state.m_128350_("Voltage",scenario>0&&circuit==SuitElectricalSystem.Circuit.LEFT_WEAPON?.1F:1F);
                state.m_128350_("Wire",scenario>0&&circuit==SuitElectricalSystem.Circuit.LEFT_WEAPON?0F:1F);
            }
            circuits.m_128350_("Water",scenario==2?.55F:0F);
        }
        GuiGraphics graphics=event.getGuiGraphics();
        int width=graphics.m_280182_();
        int height=graphics.m_280206_();
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0,0,600);
        graphics.m_280509_(0,0,width,height,scenario==0?0xFF16252B:0xFF546D77);
        graphics.m_280509_(0,height/2,width,height,scenario==0?0xFF23342B:0xFF34462F);
        TacticalVisorHud.preview(graphics,stack,width,height,frame);
        graphics.m_280137_(minecraft.f_91062_,"HUD RENDER QA / SYNTHETIC TELEMETRY",width/2,10,0xFFE1F4FA);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
        // Frame 30 of each block, i.e. frames 50, 85, 120 and 155, writes visor-cinematic-0 to 3
        // into a screenshots folder under f_91069_; a failed write aborts with
        // IllegalStateException.
        if((frame-20)%35==30)try(NativeImage image=Screenshot.m_92279_(minecraft.m_91385_())){
            Path directory=minecraft.f_91069_.toPath().resolve("screenshots");
            Files.createDirectories(directory);
            image.m_85066_(directory.resolve("visor-cinematic-"+scenario+".png"));
        }catch(IOException exception){
            throw new IllegalStateException("HUD preview capture failed",exception);
        }
    }
    private VisorRenderPreview(){}
}
