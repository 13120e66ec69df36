package com.soldemex.ironmanmark85.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Every entity type of the mod (Tony Stark, Thanos, Ultron, Extremis, the villains, suits, drone, missile, web) spawns and ticks. */
class ModEntitiesTest {
    @Test
    void everyTypeSpawnsAndTicks() throws Exception {
        Launcher.boot(false);
        // Stone floor at y 63 spanning x -40..40 and z -8..8, so every spawned entity stands on
        // ground.
        for (int x = -40; x <= 40; x++) for (int z = -8; z <= 8; z++)
            Launcher.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        List<Entity> spawned = new ArrayList<>();
        // Only entries under the ironmanmark85 namespace are spawned. All others in byId are
        // skipped.
        for (Map.Entry<ResourceLocation, EntityType<?>> type : Registry.of(Registries.ENTITY_TYPE).byId.entrySet()) {
            if (!type.getKey().m_135827_().equals("ironmanmark85")) continue;
            Entity entity = type.getValue().m_20615_(Launcher.level);
            // Entities are spaced 2.5 apart from x -38.5. The 29th sits at -38.5 + 28 * 2.5 =
            // 31.5, still on the floor.
            entity.m_6034_(-38.5D + spawned.size() * 2.5D, 64.0D, 4.5D);
            assertTrue(Launcher.level.m_7967_(entity), type.getKey() + " joins the level");
            spawned.add(entity);
        }
        // Adding or removing a mod entity type changes this count.
        assertEquals(29, spawned.size());
        // Each type's own tick runs on these; one that throws fails the test.
        for (int i = 0; i < 40; i++) Launcher.server.tick();
    }
}
