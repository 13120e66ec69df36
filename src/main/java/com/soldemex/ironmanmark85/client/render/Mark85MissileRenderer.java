/*
 * Draws a homing missile entity by rendering an item model in its place: the entity's yaw and
 * pitch for the frame are applied to the pose stack, the model is given a fixed roll and shrunk,
 * and the item shown depends on whether the missile is nuclear.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.Mark85HomingMissileEntity;
import com.soldemex.ironmanmark85.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Mark85MissileRenderer extends EntityRenderer<Mark85HomingMissileEntity> {
    private final ItemRenderer itemRenderer;

    public Mark85MissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
    }

    @Override
    public void m_7392_(Mark85HomingMissileEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Both angles are blended between the entity's previous and current rotation by
        // partialTick, so the model turns smoothly between ticks.
        float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        // Every transform below stays inside this push and is undone by the matching pop before
        // the base renderer runs, so none of it carries into the base drawing.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        // The fixed 90 degree roll comes after yaw and pitch, so it turns the model in its own
        // frame rather than the world's.
        pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        pose.m_85841_(0.72F, 0.72F, 0.72F);
        // A new stack is built each frame; a missile that is not nuclear shows a plain vanilla
        // item instead.
        ItemStack stack = entity.isNuclear() ? new ItemStack(ModItems.NUCLEAR_MISSILE.get()) : new ItemStack(Items.f_42688_);
        itemRenderer.m_269128_(stack, ItemDisplayContext.GROUND, packedLight, OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(Mark85HomingMissileEntity entity) {
        // Returns the shared inventory-menu atlas rather than a missile-specific texture, since
        // the visible model comes from the item stack.
        return InventoryMenu.f_39692_;
    }
}
