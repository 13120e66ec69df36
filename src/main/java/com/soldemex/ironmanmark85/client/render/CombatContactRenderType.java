/*
 * Holds THROUGH_WALL, a LINES render type with its own composite state, inside a RenderType
 * subclass so the protected factory and state fields are within reach.
 */
package com.soldemex.ironmanmark85.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class CombatContactRenderType extends RenderType {
    /**
     * Only the static field is used; this constructor, which passes no-op setup and clear hooks,
     * is private and never called here.
     */
    private CombatContactRenderType() {
        super("combat_contact", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false,
                false, () -> {}, () -> {});
    }

    static final RenderType THROUGH_WALL = m_173215_("combat_contact",
            DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false, false,
            CompositeState.m_110628_().m_173292_(f_173095_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110685_(f_110139_)
                    .m_110691_(false));
}
