/*
 * Keeps two tick-keyed histories for scrubbing: a copy of the chat message list whenever it
 * changes, and every fifth tick either the open screen's title with copies of 36 player inventory
 * slots or null when no screen is open. record adds entries and trims both to the last 2400 ticks.
 * replay writes the chat copy at or before the cursor into the live chat list and opens or closes
 * ReplayScreen. finish drops the erased future and shifts the rest to the present.
 */
package com.soldemex.ironmanmark85.client;

import com.soldemex.ironmanmark85.network.Mark85Network;
import com.soldemex.ironmanmark85.network.packet.TemporalControlPacket;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Records chat history and open-screen snapshots and replays them along the temporal cursor. */
public final class TemporalInterface {
    private record View(Component title, List<ItemStack> items) {
    }

    private static final NavigableMap<Long, List<GuiMessage>> chats = new TreeMap<>();
    private static final NavigableMap<Long, View> views = new TreeMap<>();
    /**
     * applied is compared by identity so replay rewrites chat only when the floor entry changes;
     * shown is what ReplayScreen draws.
     */
    private static List<GuiMessage> applied; private static View shown;

    @SuppressWarnings("unchecked")
    private static List<GuiMessage> messages() {
        var chat = Minecraft.m_91087_().f_91065_.m_93076_();
        try {
            for (Field field : ChatComponent.class.getDeclaredFields())
                if (field.getGenericType() instanceof ParameterizedType t && t.getRawType() == List.class
                        && t.getActualTypeArguments()[0] == GuiMessage.class && field.trySetAccessible())
                    return (List<GuiMessage>) field.get(chat);
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static void record(long time) {
        Minecraft mc = Minecraft.m_91087_();
        var live = messages();
        // A copy is stored only when the list differs by equals from the last stored one.
        if (live != null && (chats.isEmpty() || !chats.lastEntry().getValue().equals(live)))
            chats.put(time, List.copyOf(live));
        // While TimeStoneScreen is open no snapshot is taken, leaving the previous one in effect.
        if (time % 5 == 0 && !(mc.f_91080_ instanceof TimeStoneScreen)) {
            List<ItemStack> copied = new ArrayList<>();
            if (mc.f_91080_ != null) for (int i = 0; i < 36; i++) copied.add(mc.f_91074_.m_150109_().m_8020_(i).m_41777_());
            // A null value marks that no screen was open, which replay turns into closing
            // ReplayScreen.
            views.put(time, mc.f_91080_ == null ? null : new View(mc.f_91080_.m_96636_().m_6881_(), copied));
        }
        trim(chats, time - 2400); trim(views, time - 2400);
    }

    /**
     * The oldest entry goes only while the next one is also at or before minimum, so one entry
     * covering the cutoff survives for floorEntry: keys 0, 5, 10 with minimum 7 leave 5 and 10.
     */
    private static void trim(NavigableMap<Long, ?> map, long minimum) {
        while (map.size() > 1 && map.higherKey(map.firstKey()) <= minimum) map.pollFirstEntry();
    }

    public static void replay(long time, boolean menu) {
        Minecraft mc = Minecraft.m_91087_();
        var chat = chats.floorEntry(time); var live = messages();
        if (chat != null && chat.getValue() != applied && live != null) {
            // The live list is refilled in place because the reflected field is the component's
            // own list.
            applied = chat.getValue(); live.clear(); live.addAll(applied); mc.f_91065_.m_93076_().m_93769_();
        }
        // With menu false only chat is replayed and the screen is left alone.
        if (!menu) return;
        var view = views.floorEntry(time); shown = view == null ? null : view.getValue();
        if (shown != null && !(mc.f_91080_ instanceof ReplayScreen)) mc.m_91152_(new ReplayScreen());
        else if (shown == null && mc.f_91080_ instanceof ReplayScreen) mc.m_91152_(null);
    }

    public static void finish(long target, long present) {
        // The false flag removes keys strictly after target; with target 1000 and present 1200 an
        // entry at 990 becomes 1190.
        chats.tailMap(target, false).clear(); views.tailMap(target, false).clear();
        rebase(chats, present - target); rebase(views, present - target);
        if (Minecraft.m_91087_().f_91080_ instanceof ReplayScreen) Minecraft.m_91087_().m_91152_(null);
        shown = null; applied = null;
    }

    /**
     * TreeMap keys cannot change in place, so entries are copied into a new map with each key
     * shifted by offset.
     */
    private static <T> void rebase(NavigableMap<Long, T> source, long offset) {
        TreeMap<Long, T> shifted = new TreeMap<>(); source.forEach((key, value) -> shifted.put(key + offset, value));
        source.clear(); source.putAll(shifted);
    }

    public static void clear() {
        chats.clear();
        views.clear(); shown = null; applied = null;
    }

    private static final class ReplayScreen extends Screen {
        ReplayScreen() {
            super(Component.m_237115_("screen.ironmanmark85.temporal_replay"));
        }

        @Override
        public boolean m_7043_() {
            return false;
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            m_280273_(g);
            if (shown == null) return;
            // Cells are 18 pixels, nine per row: index 10 sits at left+18, top+18, and 36 items
            // fill four rows, so the text at top+84 lands below them.
            int left = f_96543_ / 2 - 82, top = f_96544_ / 2 - 47;
            g.m_280653_(f_96547_, shown.title, f_96543_ / 2, top - 24, 0xB6FADC);
            for (int index = 0; index < shown.items.size(); index++) {
                int x = index % 9;
                int y = index / 9;
                g.m_280509_(left + x * 18, top + y * 18, left + x * 18 + 17, top + y * 18 + 17, 0xA0182725);
                g.m_280480_(shown.items.get(index), left + x * 18 + 1, top + y * 18 + 1);
                g.m_280370_(f_96547_, shown.items.get(index), left + x * 18 + 1, top + y * 18 + 1);
            }
            g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 84, 0x75F0B2);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            return true;
        }
        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            // Key code 256 sends control packet (2, 0, false); every key, that one included, is
            // reported handled.
            if (key == 256)
                Mark85Network.CHANNEL.sendToServer(
                        new TemporalControlPacket(2, 0, false));
            return true;
        }
    }
}
