/*
 * Draws the Thanos entity with the player model and its own skin, scaled by 1.35, and adds a layer
 * that builds a gauntlet out of block renders with up to six stone blocks on it. While
 * entity.casting() holds, the model's m_6973_ sets a fixed value on f_102812_. The layer then
 * places the gauntlet after f_102812_.m_104299_(pose), so it reads the same part the casting pose
 * has just set. How many stones appear, and which one pulses, come from entity.stones() and
 * entity.activeStone() on each frame.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.entity.ThanosEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ThanosRenderer extends MobRenderer<ThanosEntity, PlayerModel<ThanosEntity>> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/thanos.png");

    public ThanosRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<ThanosEntity>(context.m_174023_(ModelLayers.f_171162_), false) {
            @Override
            public void m_6973_(ThanosEntity entity, float swing, float amount, float age, float yaw, float pitch) {
                super.m_6973_(entity, swing, amount, age, yaw, pitch);
                // Runs after the superclass pose, so this assignment replaces whatever value it
                // gave f_102812_. f_103374_ is then handed f_102812_ through m_104315_.
                if (entity.casting()) {
                    this.f_102812_.f_104203_ = -1.25F;
                    this.f_103374_.m_104315_(this.f_102812_);
                }
            }
        }, 0.65F);
        this.m_115326_(new RenderLayer<ThanosEntity, PlayerModel<ThanosEntity>>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, ThanosEntity entity,
                                float swing, float amount, float partial, float age, float yaw, float pitch) {
                // Index i of this array is the block drawn for the i-th stone, so entity.stones()
                // must stay within 0 to 6. A count of zero or less draws the bare gauntlet only.
                Block[] stones = {Blocks.f_50210_, Blocks.f_50211_, Blocks.f_50214_, Blocks.f_50148_, Blocks.f_50213_, Blocks.f_50204_};
                pose.m_85836_();
                this.m_117386_().f_102812_.m_104299_(pose);
                // Inner scope for the gauntlet block alone. The following m_85849_ closes it, so
                // its offset and scale do not reach the stones. The outer scope opened above is
                // closed after the loop.
                pose.m_85836_();
                pose.m_85837_(-0.16D, 0.37D, -0.17D);
                pose.m_85841_(0.32F, 0.24F, 0.32F);
                context.m_234597_().m_110912_(Blocks.f_50074_.m_49966_(), pose, buffers, light, OverlayTexture.f_118083_);
                pose.m_85849_();
                for (int i = 0; i < entity.stones(); i++) {
                    pose.m_85836_();
                    // Stones sit in two columns 0.09 apart and rise 0.075 per pair. For i = 3 the
                    // offset is (0.07, 0.495, -0.23).
                    pose.m_85837_(-0.02D + (i % 2) * 0.09D, 0.42D + (i / 2) * 0.075D, -0.23D);
                    pose.m_252781_(Axis.f_252403_.m_252977_(45F));
                    pose.m_252781_(Axis.f_252436_.m_252977_(25F));
                    // activeStone() counts from 1, so a value of 0 marks no stone as active. Only
                    // the matching stone gets the age-driven pulse factor; every other stone uses
                    // 1.
                    boolean active = entity.activeStone() == i + 1;
                    float pulse = active ? 1.15F + 0.15F * Mth.m_14031_(age * 0.5F) : 1F;
                    pose.m_85841_(0.08F * pulse, 0.065F * pulse, 0.065F * pulse);
                    // Stones use the fixed packed light 0x00F000F0 instead of the light argument
                    // that the gauntlet block uses.
                    context.m_234597_().m_110912_(stones[i].m_49966_(), pose, buffers, 0x00F000F0, OverlayTexture.f_118083_);
                    pose.m_85849_();
                }
                pose.m_85849_();
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(ThanosEntity entity) {
        return SKIN;
    }

    @Override
    protected void m_7546_(ThanosEntity entity, PoseStack pose, float partialTick) {
        pose.m_85841_(1.35F, 1.35F, 1.35F);
    }
}
