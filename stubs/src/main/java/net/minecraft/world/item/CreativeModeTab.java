package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** Stand-in for the host class net.minecraft.world.item.CreativeModeTab. */
public class CreativeModeTab {
    public final Component title;
    public final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder builder) {
        title = builder.title;
        icon = builder.icon;
        generator = builder.generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Runs the tab's generator and returns what it put in. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Runs the generator on every call and keeps every stack it is given; the host caches the
        // list when tabs are built and rejects a repeated stack or a count other than one.
        if (generator != null) generator.m_257865_(new ItemDisplayParameters(), items::add);
        return items;
    }

    /** Stand-in for the host class net.minecraft.world.item.CreativeModeTab.Builder. */
    public static class Builder {
        private Component title;
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator;

        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }

    /** Stand-in for the host class net.minecraft.world.item.CreativeModeTab.DisplayItemsGenerator. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    /** Stand-in for the host class net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters. */
    public record ItemDisplayParameters() {}

    /** Stand-in for the host class net.minecraft.world.item.CreativeModeTab.Output. */
    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void m_246326_(ItemLike item) {
            accept(new ItemStack(item));
        }
    }
}
