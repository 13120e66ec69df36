/*
 * Boots the mod once through Launcher, then uses reflection to check three things: every registry
 * entry resolves, every entity type whose instance is living has attributes, and both mod commands
 * answer. The BeforeAll boot must come first, because entries only resolve and the commands only
 * exist once the boot has filled the registers.
 */
package com.soldemex.ironmanmark85;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldemex.ironmanmark85.registry.ModBlockEntities;
import com.soldemex.ironmanmark85.registry.ModBlocks;
import com.soldemex.ironmanmark85.registry.ModCreativeTabs;
import com.soldemex.ironmanmark85.registry.ModEntities;
import com.soldemex.ironmanmark85.registry.ModItems;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The launcher loads the mod as Forge does: its registers fill, attributes are given and commands registered. */
class IronManMark85Test {
    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot(false);
    }

    /** Every RegistryObject the registry classes hold, single or in a list. */
    private static List<RegistryObject<?>> entries(Class<?>... owners) throws IllegalAccessException {
        List<RegistryObject<?>> all = new ArrayList<>();
        for (Class<?> owner : owners) {
            // getFields returns only public fields, inherited ones included, and get(null) reads
            // them statically, so each such field must be static.
            for (Field field : owner.getFields()) {
                Object value = field.get(null);
                if (value instanceof RegistryObject<?> entry) all.add(entry);
                // Every list element is cast without a check, so a public list holding anything
                // other than RegistryObjects fails here with ClassCastException.
                if (value instanceof List<?> list) list.forEach(entry -> all.add((RegistryObject<?>) entry));
            }
        }
        return all;
    }

    @Test
    void everyRegisterFillsAndEveryLivingTypeHasAttributes() throws IllegalAccessException {
        List<RegistryObject<?>> entries = entries(ModBlocks.class, ModItems.class, ModBlockEntities.class,
                ModEntities.class, ModCreativeTabs.class);
        // The bound is a floor rather than the exact size, so adding content keeps this passing.
        assertTrue(entries.size() > 100, "the registers hold the mod's content");
        int living = 0;
        for (RegistryObject<?> entry : entries) {
            // get() fails for an id that registration did not fill.
            if (entry.get() instanceof EntityType<?> type && type.m_20615_(Launcher.level) instanceof LivingEntity) {
                living++;
                // A living type missing from BY_TYPE is one the boot gave no attributes.
                assertTrue(AttributeSupplier.BY_TYPE.containsKey(type), entry.getId() + " has its attributes");
            }
        }
        // The exact count fails whenever a living type is added or stops being living, until this
        // number is changed to match.
        assertEquals(27, living, "every living type was checked");
    }

    @Test
    void commandsAreRegistered() {
        // Well-formed lines with ids that name nothing reach the mod's commands, which refuse them.
        assertEquals(List.of("(result 0)"), Launcher.runCommand("ironhome home allow visitor"));
        // Each line must produce exactly one output, result 0, so both command roots have to be
        // registered and reached.
        assertEquals(List.of("(result 0)"), Launcher.runCommand("ironhome_response home target attack"));
    }
}
