/*
 * Writes a radar snapshot tag as a fixed sequence of fields instead of a generic tag, and rebuilds
 * an equivalent tag on read. write truncates the contact, gear and suit lists to 192, 6 and 80
 * entries and cuts strings to 256 chars. read throws on any count above those same caps, on a
 * range other than 100 or 200, and on a gear slot outside 0..5. write and read must list fields in
 * exactly the same order and with the same types, so any change to one needs the matching change
 * to the other.
 */
package com.soldemex.ironmanmark85.network.packet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

/** Fixed-field wire format for radar snapshots with hard caps on every list and string. */
final class RadarSnapshotCodec {
    private RadarSnapshotCodec() {}
    static void write(FriendlyByteBuf b, CompoundTag d) {
        // The header order is home UUID, range, three position doubles, then missile count. read
        // rejects any range but 100 or 200, so write must only be given snapshots whose Range is
        // one of those.
        b.m_130077_(d.m_128342_("Home")); b.m_130130_(d.m_128451_("Range"));
        for (String a : new String[] {"X", "Y", "Z"}) b.writeDouble(d.m_128459_(a));
        b.m_130130_(d.m_128451_("Missiles"));
        ListTag items = d.m_128437_("Contacts", 10);
        // A tag with 250 contacts writes a count of 192 and only the first 192 contacts, which
        // keeps the count within the cap that read enforces.
        int count = Math.min(192, items.size()); b.m_130130_(count);
        for (int i = 0; i < count; i++) {
            CompoundTag t = items.m_128728_(i); b.m_130077_(t.m_128342_("Id"));
            for (String a : new String[] {"X", "Y", "Z"}) b.writeDouble(t.m_128459_(a));
            b.m_130130_(t.m_128451_("Kind")); b.m_130130_(t.m_128451_("Wait"));
            for (String a : new String[] {"Name", "Type", "Aggro"}) text(b, t.m_128461_(a));
            for (String a : new String[] {"Health", "MaxHealth", "Width", "Height"}) b.writeFloat(t.m_128457_(a));
            b.writeBoolean(t.m_128471_("Player"));
            // Equipment is reduced to slot, item id and damage, at most six entries.
            ListTag gear = t.m_128437_("Gear", 10); int gearCount = Math.min(6, gear.size()); b.m_130130_(gearCount);
            for (int g = 0; g < gearCount; g++) { CompoundTag e = gear.m_128728_(g); CompoundTag st = e.m_128469_("Item");
                // Only the slot, item id and damage leave the server, and a damage below zero is
                // sent as 0.
                b.m_130130_(e.m_128451_("Slot")); text(b, st.m_128461_("id")); b.m_130130_(Math.max(0, st.m_128469_("tag").m_128451_("Damage"))); }
        }
        ListTag suits = d.m_128437_("Suits", 10); int suitCount = Math.min(80, suits.size()); b.m_130130_(suitCount);
        for (int i = 0; i < suitCount; i++) { CompoundTag s = suits.m_128728_(i); b.m_130077_(s.m_128342_("Entity"));
            text(b, s.m_128461_("Name")); b.m_130130_(s.m_128451_("Energy")); b.m_130130_(s.m_128451_("Capacity"));
            b.writeBoolean(s.m_128471_("Drone")); b.writeBoolean(s.m_128471_("Active"));
            // The Camera flag is written before the optional UUID so read knows whether to expect
            // one.
            b.m_130130_(s.m_128451_("Status")); b.m_130130_(s.m_128451_("Mode")); b.writeBoolean(s.m_128403_("Camera"));
            if (s.m_128403_("Camera")) b.m_130077_(s.m_128342_("Camera")); }
    }
    static CompoundTag read(FriendlyByteBuf b) {
        CompoundTag d = new CompoundTag(); d.m_128362_("Home", b.m_130259_()); int range = b.m_130242_();
        // Any range other than 100 or 200 makes decoding fail with an exception.
        if (range != 100 && range != 200) throw new IllegalArgumentException("Invalid radar range"); d.m_128405_("Range", range);
        for (String a : new String[] {"X", "Y", "Z"}) d.m_128347_(a, b.readDouble()); d.m_128405_("Missiles", b.m_130242_());
        ListTag items = new ListTag(); int count = count(b, 192);
        for (int i = 0; i < count; i++) { CompoundTag t = new CompoundTag(); t.m_128362_("Id", b.m_130259_());
            for (String a : new String[] {"X", "Y", "Z"}) t.m_128347_(a, b.readDouble());
            t.m_128405_("Kind", b.m_130242_()); t.m_128405_("Wait", b.m_130242_());
            for (String a : new String[] {"Name", "Type", "Aggro"}) t.m_128359_(a, b.m_130136_(256));
            for (String a : new String[] {"Health", "MaxHealth", "Width", "Height"}) t.m_128350_(a, b.readFloat());
            t.m_128379_("Player", b.readBoolean()); ListTag gear = new ListTag(); int gearCount = count(b, 6);
            for (int g = 0; g < gearCount; g++) { CompoundTag e = new CompoundTag(); int slot = b.m_130242_();
                if (slot < 0 || slot >= 6) throw new IllegalArgumentException("Invalid radar equipment slot"); e.m_128405_("Slot", slot);
                // The rebuilt item always gets a count of 1, whatever the original stack held,
                // because the count is not on the wire.
                CompoundTag st = new CompoundTag(); st.m_128359_("id", b.m_130136_(256)); st.m_128344_("Count", (byte) 1);
                // Damage is clamped to zero or above again here, which covers a negative value on
                // the wire.
                CompoundTag data = new CompoundTag(); data.m_128405_("Damage", Math.max(0, b.m_130242_())); st.m_128365_("tag", data); e.m_128365_("Item", st); gear.add(e); }
            t.m_128365_("Gear", gear); items.add(t); }
        ListTag suits = new ListTag(); int suitCount = count(b, 80);
        for (int i = 0; i < suitCount; i++) { CompoundTag s = new CompoundTag(); s.m_128362_("Entity", b.m_130259_());
            s.m_128359_("Name", b.m_130136_(256)); s.m_128405_("Energy", b.m_130242_()); s.m_128405_("Capacity", b.m_130242_());
            s.m_128379_("Drone", b.readBoolean()); s.m_128379_("Active", b.readBoolean());
            s.m_128405_("Status", b.m_130242_()); s.m_128405_("Mode", b.m_130242_());
            // The Camera key is set only when the flag is true, mirroring the check in write.
            if (b.readBoolean()) s.m_128362_("Camera", b.m_130259_()); suits.add(s); }
        d.m_128365_("Contacts", items); d.m_128365_("Suits", suits); return d;
    }
    /**
     * Shared guard for list counts: a negative count or one above max throws, so a bad count fails
     * before its loop runs.
     */
    private static int count(FriendlyByteBuf b, int max) { int n = b.m_130242_(); if (n < 0 || n > max) throw new IllegalArgumentException("Invalid radar entry count"); return n; }
    // Truncates to 256 chars without splitting a surrogate pair.
    private static void text(FriendlyByteBuf b, String value) {
        // For a 300-char string whose 256th char is a high surrogate, end drops from 256 to 255 so
        // the surrogate pair is not split.
        int end = Math.min(256, value.length()); if (end < value.length() && end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) end--;
        // This 256 cap matches the limit that read passes when reading each string.
        b.m_130072_(value.substring(0, end), 256);
    }
}
