/*
 * A client screen for choosing an item to build with the suit's nanoforge. The catalog is taken
 * from the world's recipes, and search text and a tab choice narrow it into a scrollable grid.
 * Clicking a cell selects an item. The tick handler rechecks materials and suit state, and enables
 * or disables the build button. Building sends the item id and count to the server and closes the
 * screen.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.item.Mark85Data;
import com.soldemex.ironmanmark85.item.NanoforgeCost;
import com.soldemex.ironmanmark85.item.NanoforgeMaterials;
import com.soldemex.ironmanmark85.item.VisorLayout;
import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.Mark85ForgeItemPacket;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public final class Mark85NanoforgeScreen extends Screen {
    /**
     * Full deduplicated item list, built once each time the screen initialises; `filtered` is the
     * view shown in the grid.
     */
    private List<ItemStack> catalog = List.of();
    private List<ItemStack> filtered = List.of();
    private EditBox search;
    private Button build;
    private String query = "";
    /**
     * 0 shows every namespace; 1 hides items in the `minecraft` namespace.
     */
    private int tab;
    private int count = 1;
    /**
     * Scroll offset counted in whole grid rows, kept between 0 and maxScroll().
     */
    private int scroll;
    private int x;
    private int y;
    private int w;
    private int h;
    private int cols;
    private int rows;
    private ItemStack selected = ItemStack.f_41583_;
    private boolean materialsAvailable;
    /**
     * Countdown in ticks to the next materials plan; setting it to 0 forces a recheck on the next
     * tick.
     */
    private int materialCheck;

    public Mark85NanoforgeScreen() {
        super(Component.m_237115_("screen.ironmanmark85.nanoforge"));
    }
    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        // Panel is at most 396×282 and leaves a 12-pixel margin on each side, centred; a 300-wide
        // window gives w = 276 and x = 12.
        w = Math.min(396, f_96543_ - 24);
        h = Math.min(282, f_96544_ - 24);
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        cols = VisorLayout.listColumns(w);
        rows = VisorLayout.listRows(h);
        // Skips flagged recipes, takes each result, drops empty stacks and stacks that carry tag
        // data, sets the count to one, keeps the first stack per registry id, then sorts by the id
        // string so the order is stable.
        catalog = f_96541_.f_91073_.m_7465_().m_44013_(RecipeType.f_44107_).stream()
                .filter(r -> !r.m_5598_()).map(r -> r.m_8043_(f_96541_.f_91073_.m_9598_()))
                .filter(s -> !s.m_41619_() && !s.m_41782_()).map(s -> s.m_255036_(1)).collect(Collectors.toMap(
                        s -> ForgeRegistries.ITEMS.getKey(s.m_41720_()), s -> s, (a, b) -> a)).values().stream()
                .sorted(Comparator.comparing(s -> ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString())).toList();
        search = new EditBox(f_96547_, x + 14, y + 32, w - 28, 18, Component.m_237115_("screen.ironmanmark85.nanoforge.search"));
        search.m_94199_(80);
        search.m_257771_(Component.m_237115_("screen.ironmanmark85.nanoforge.search"));
        search.m_94144_(query);
        // Typing resets the scroll, because the filtered list can shrink below the old offset.
        search.m_94151_(value -> { query = value; scroll = 0; refresh(); });
        m_142416_(search);
        m_142416_(Button.m_253074_(Component.m_237115_("screen.ironmanmark85.nanoforge.all"),
                b -> { tab = 0; scroll = 0; refresh(); }).m_252987_(x + 14, y + 8, 92, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.ironmanmark85.nanoforge.mod_catalog"),
                b -> { tab = 1; scroll = 0; refresh(); }).m_252987_(x + 110, y + 8, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> count = Math.max(1, count - 1))
                .m_252987_(x + 14, y + h - 28, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> count = Math.min(limit(), count + 1))
                .m_252987_(x + 76, y + h - 28, 20, 20).m_253136_());
        build = m_142416_(Button.m_253074_(Component.m_237115_("screen.ironmanmark85.nanoforge.build"),
                b -> submit()).m_252987_(x + w - 108, y + h - 28, 94, 20).m_253136_());
        // The filtered list must exist before the first render or click reads it.
        refresh();
        m_264313_(search);
    }

    private void refresh() {
        String q = query.toLowerCase(Locale.ROOT);
        filtered = catalog.stream().filter(s -> {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            // The query matches the lowercase registry id or the lowercase display name.
            return (tab == 0 || !"minecraft".equals(id.m_135827_()))
                    && (q.isEmpty() || id.toString().contains(q)
                    || s.m_41786_().getString().toLowerCase(Locale.ROOT).contains(q));
        }).toList();
        scroll = Math.min(scroll, maxScroll());
    }
    /**
     * Count cap: the item's max stack size, but never above 64; 64 when nothing is selected.
     */
    private int limit() { return selected.m_41619_() ? 64 : Math.min(64, selected.m_41741_()); }
    /**
     * Rows needed minus rows visible; 50 items in 10 columns with 4 rows gives 5 − 4 = 1.
     */
    private int maxScroll() { return Math.max(0, (filtered.size() + cols - 1) / cols - rows); }
    private int cost() { return selected.m_41619_() ? 0 : NanoforgeCost.estimate(selected) * count; }
    private boolean affordable() {
        if (selected.m_41619_() || f_96541_ == null || f_96541_.f_91074_ == null) return false;
        ItemStack suit = Mark85Data.equipped(f_96541_.f_91074_);
        // Energy per item is a thousandth of suit capacity, but at least 2000; a 5,000,000
        // capacity at count 3 gives 15000 before the multiplier and rounding up.
        int energyCost = Math.max(2000, Mark85Data.getMaxEnergy(suit) / 1000) * count;
        // Relies on the cached materials flag, which can be up to 10 ticks old.
        return materialsAvailable && Mark85Data.nano(suit) >= cost()
                && Mark85Data.energy(suit) >= Math.ceil(energyCost * Mark85Data.energyCostMultiplier(suit));
    }
    private void submit() {
        if (!affordable()) return;
        Mark85Network.CHANNEL.sendToServer(new Mark85ForgeItemPacket(
                ForgeRegistries.ITEMS.getKey(selected.m_41720_()), count));
        // Closes right after sending; the result of the request is not awaited here.
        m_7379_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Closes when there is no player to read the suit from.
        if (f_96541_ == null || f_96541_.f_91074_ == null) { m_7379_(); return; }
        ItemStack suit = Mark85Data.equipped(f_96541_.f_91074_);
        // Material availability is re-planned only every 10 ticks
        if (--materialCheck <= 0) {
            materialCheck = 10;
            materialsAvailable = !selected.m_41619_()
                    && NanoforgeMaterials.plan(f_96541_.f_91074_, selected, count) != null;
        }
        // Taking the suit out of transformed state, or a suit without nanoforge support, closes
        // the screen.
        if (!Mark85Data.supportsNanoforge(suit) || !Mark85Data.transformed(suit)) m_7379_();
        build.f_93623_ = affordable() && !Mark85Data.arcOffline(suit);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        g.m_280509_(x, y, x + w, y + h, 0xEE0A1116);
        g.m_280509_(x, y, x + w, y + 1, 0xFF59D6ED);
        g.m_280509_(x + 14, y + 54, x + w - 14, y + 55, 0x554D6B79);
        ItemStack hovered = ItemStack.f_41583_;
        // Draws only the visible window: cell i maps to list index scroll·cols + i, on a 22-pixel
        // pitch.
        for (int i = 0; i < cols * rows && scroll * cols + i < filtered.size(); i++) {
            ItemStack item = filtered.get(scroll * cols + i);
            int ix = x + 14 + i % cols * 22, iy = y + 59 + i / cols * 22;
            boolean hit = mx >= ix && mx < ix + 22 && my >= iy && my < iy + 22;
            boolean active = !selected.m_41619_() && item.m_150930_(selected.m_41720_());
            g.m_280509_(ix, iy, ix + 21, iy + 21, active ? 0x8859D6ED : hit ? 0x55465460 : 0x33283841);
            g.m_280480_(item, ix + 2, iy + 2);
            // The hovered item is remembered so its tooltip can be drawn after the widgets and
            // appear on top.
            if (hit) hovered = item;
        }
        if (maxScroll() > 0) {
            // Thumb size is proportional to the visible share, with a minimum of 10; with 4 rows
            // and maxScroll 1 the track is 88 and the thumb is max(10, 88·4/5) = 70.
            int track = rows * 22, thumb = Math.max(10, track * rows / (maxScroll() + rows));
            int sy = y + 59 + (track - thumb) * scroll / maxScroll();
            g.m_280509_(x + w - 9, y + 59, x + w - 7, y + 59 + track, 0x443F5866);
            g.m_280509_(x + w - 9, sy, x + w - 7, sy + thumb, 0xFF59D6ED);
        }
        int footer = y + h - 49;
        // Shows the screen title until an item is selected.
        String detail = selected.m_41619_() ? f_96539_.getString() : selected.m_41786_().getString();
        g.m_280056_(f_96547_, f_96547_.m_92834_(detail, w / 2 - 24), x + 14, footer, 0xFFE5F3F6, false);
        if (!selected.m_41619_()) {
            // When materials are missing, the material warning replaces the nano cost text, and
            // the colour turns red whenever the build is unaffordable.
            String expense = Component.m_237110_(materialsAvailable ? "screen.ironmanmark85.nanoforge.nano_cost"
                    : "message.ironmanmark85.nanoforge_materials", cost()).getString();
            g.m_280056_(f_96547_, f_96547_.m_92834_(expense, w / 2 - 20), x + w / 2, footer,
                    affordable() ? 0xFFE9C769 : 0xFFFF6A70, false);
        }
        g.m_280137_(f_96547_, Integer.toString(count), x + 55, y + h - 22, 0xFFE5F3F6);
        super.m_88315_(g, mx, my, partial);
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mx, my);
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first, so buttons and the search box are not treated as grid hits.
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        // Uses the same cell geometry as rendering, so a hit always matches the cell that was
        // drawn.
        for (int i = 0; i < cols * rows && scroll * cols + i < filtered.size(); i++) {
            int ix = x + 14 + i % cols * 22, iy = y + 59 + i / cols * 22;
            if (mx >= ix && mx < ix + 22 && my >= iy && my < iy + 22) {
                selected = filtered.get(scroll * cols + i);
                // The new item may have a smaller stack size, so the count is clamped again.
                count = Math.min(count, limit());
                // Clearing the flag and the countdown stops a stale plan for the previous item
                // from enabling Build before the next tick replans.
                materialsAvailable = false;
                materialCheck = 0;
                return true;
            }
        }
        return false;
    }
    @Override public boolean m_6050_(double mx, double my, double delta) {
        if (delta == 0) return false;
        // Moves one row per wheel event in the sign's direction (negative delta scrolls down),
        // clamped to 0 to maxScroll().
        scroll = Math.max(0, Math.min(maxScroll(), scroll + (delta < 0 ? 1 : -1)));
        return true;
    }
}
