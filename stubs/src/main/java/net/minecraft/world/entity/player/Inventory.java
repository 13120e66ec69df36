package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the host class net.minecraft.world.entity.player.Inventory: slots 0-35 main (0 is the selected hotbar slot), 36-39 armor from feet to head, 40 offhand. */
public class Inventory implements Container {
    private final List<ItemStack> slots = Arrays.asList(Collections.nCopies(41, ItemStack.f_41583_).toArray(new ItemStack[0]));
    public final List<ItemStack> f_35974_ = slots.subList(0, 36);

    public static int slot(EquipmentSlot slot) {
        return switch (slot) {
            // The main hand is fixed to slot 0 here, while the game uses the player's selected
            // hotbar slot.
            case MAINHAND -> 0;
            case OFFHAND -> 40;
            default -> 34 + slot.ordinal();
        };
    }

    public int m_6643_() { return slots.size(); }

    public ItemStack m_8020_(int index) { return slots.get(index); }

    public void m_6836_(int index, ItemStack stack) { slots.set(index, stack); }

    public void m_6211_() { Collections.fill(slots, ItemStack.f_41583_); }

    public boolean m_7983_() { return slots.stream().allMatch(ItemStack::m_41619_); }

    public int m_18947_(Item item) { return slots.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum(); }

    /** Merges into matching main stacks first, then fills empty main slots; true when all of it fit. */
    public boolean m_36054_(ItemStack stack) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
                ItemStack held = slots.get(i);
                if (pass == 1 && held.m_41619_()) {
                    // An empty slot takes everything that is left here, while the game caps each
                    // slot at the maximum stack size.
                    slots.set(i, stack.m_41777_());
                    stack.m_41764_(0);
                } else if (pass == 0 && !held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                    int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                    held.m_41764_(held.m_41613_() + moved);
                    stack.m_41774_(moved);
                }
            }
        }
        return stack.m_41619_();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            // Armor and offhand are written as slots 36 to 40 here, while the game's format writes
            // them as 100 to 103 and 150.
            tag.m_128344_("Slot", (byte) i);
            list.add(slots.get(i).m_41739_(tag));
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (Tag tag : list) {
            CompoundTag entry = (CompoundTag) tag;
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < slots.size()) slots.set(slot, ItemStack.m_41712_(entry));
        }
    }
}
