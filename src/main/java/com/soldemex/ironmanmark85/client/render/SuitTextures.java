/*
 * Maps suit version numbers to skin texture locations under textures/entity in the ironmanmark85
 * namespace; forStack reads the version from the stack and delegates.
 */
package com.soldemex.ironmanmark85.client.render;

import com.soldemex.ironmanmark85.item.Mark85Data;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * スーツのバージョンごとのテクスチャを提供します。
 */
public final class SuitTextures {
    /**
     * スタックのスーツバージョンに対応するテクスチャを返します。
     *
     * @param stack スーツ
     * @return テクスチャの位置
     */
    public static ResourceLocation forStack(ItemStack stack) {
        return forVersion(Mark85Data.getSuitVersion(stack));
    }

    /**
     * バージョン番号からテクスチャを選びます。未知のバージョンはMark 85のスキンになります。
     *
     * @param version スーツのバージョン
     * @return テクスチャの位置
     */
    public static ResourceLocation forVersion(int version) {
        // Only the five listed versions have their own skins; any other value, including negative
        // ones, gets mark_85_skin. For example, 3001 gives textures/entity/iron_spider_skin.png.
        final String name = switch(version) { case 42 -> "mark_42_skin"; case 43 -> "mark_43_skin"; case 2 -> "mark_2_skin"; case 3001 -> "iron_spider_skin"; default -> "mark_85_skin"; };
        return ResourceLocation.fromNamespaceAndPath("ironmanmark85", "textures/entity/" + name + ".png");
    }

    /**
     * ユーティリティクラスのためインスタンス化しません。
     */
    private SuitTextures() {}
}
