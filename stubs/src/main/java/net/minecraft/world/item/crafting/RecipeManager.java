package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the host class net.minecraft.world.item.crafting.RecipeManager. */
public class RecipeManager {
    public final Map<ResourceLocation, CraftingRecipe> recipes = new LinkedHashMap<>();

    /** Reads every data/NAMESPACE/recipes/PATH.json of a crafting type on the classpath; a recipe naming an unknown item is skipped. */
    public static RecipeManager load() {
        RecipeManager manager = new RecipeManager();
        try {
            Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                    }
                }
                Path root = Path.of(uri);
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.sorted().toList()) {
                        Path rel = root.relativize(file);
                        if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("recipes") || !rel.toString().endsWith(".json")) continue;
                        String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), path.substring(0, path.length() - 5));
                        try (Reader reader = Files.newBufferedReader(file)) {
                            CraftingRecipe recipe = parse(new JsonParser().parse(reader).getAsJsonObject());
                            if (recipe != null) manager.recipes.put(id, recipe);
                        } catch (RuntimeException e) {
                            // unknown item or malformed file: the host skips such a recipe too
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read recipes", e);
        }
        return manager;
    }

    private static CraftingRecipe parse(JsonObject json) {
        String type = json.get("type").getAsString();
        List<Ingredient> ingredients = new ArrayList<>();
        if (type.equals("minecraft:crafting_shapeless")) {
            // Unlike the host, an empty list or one of more than nine is not rejected.
            for (JsonElement element : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(element));
        } else if (type.equals("minecraft:crafting_shaped")) {
            JsonObject key = json.getAsJsonObject("key");
            // Rows are only joined end to end; the host keeps the width, trims empty edge rows and
            // columns, and rejects rows of unequal length or unused keys.
            for (JsonElement row : json.getAsJsonArray("pattern"))
                for (char c : row.getAsString().toCharArray())
                    ingredients.add(c == ' ' ? Ingredient.EMPTY : ingredient(key.get(String.valueOf(c))));
        } else return null;
        JsonObject result = json.getAsJsonObject("result");
        ItemStack output = new ItemStack(item(result.get("item").getAsString()), result.has("count") ? result.get("count").getAsInt() : 1);
        return new Crafting(List.copyOf(ingredients), output);
    }

    private static Ingredient ingredient(JsonElement json) {
        List<Item> items = new ArrayList<>();
        JsonArray options = json.isJsonArray() ? json.getAsJsonArray() : null;
        for (JsonElement option : options == null ? List.of(json) : options) {
            JsonObject object = option.getAsJsonObject();
            if (object.has("item")) items.add(item(object.get("item").getAsString()));
            // item tags carry no members in the stand-in, so a tag option matches nothing
        }
        return new Ingredient(List.copyOf(items));
    }

    private static Item item(String id) {
        Item item = Registry.of(Registries.ITEM).m_7745_(ResourceLocation.m_135820_(id));
        if (item == null) throw new IllegalArgumentException("Unknown item '" + id + "'");
        return item;
    }

    @SuppressWarnings("unchecked")
    public <T extends CraftingRecipe> List<T> m_44013_(RecipeType<T> type) {
        // Ignores the type and returns every loaded recipe, where the host returns only those of
        // the given type.
        return (List<T>) List.copyOf(recipes.values());
    }

    public Optional<CraftingRecipe> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    /** A loaded shaped or shapeless crafting recipe. */
    public record Crafting(List<Ingredient> ingredients, ItemStack result) implements CraftingRecipe {
        public List<Ingredient> m_7527_() {
            return ingredients;
        }

        public ItemStack m_8043_(RegistryAccess access) {
            return result;
        }
    }
}
