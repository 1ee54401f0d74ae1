/*
 * Supplies crafting-table recipes as RecipeEntry lists and picks the best recipe for a target item
 * given an inventory snapshot. Recipes come from a JSON dump under config merged with a hard-coded
 * built-in list, and are cached in shared volatile fields that are rebuilt whenever the dump
 * file's modification time changes. dumpAllRecipesToFile reads the live client recipe manager by
 * reflection, converts each shaped or shapeless crafting recipe into display-name ingredients,
 * writes the JSON and then primes the cache directly. findBestRecipeFor filters candidates by
 * keyed output name and scores each one against the inventory counts. Lookups may run before any
 * dump exists because the built-in list is always available as a fallback.
 */
package my.talrolix.mod.client.craft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.util.NameMatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Vanilla workbench recipe helper.
 *
 * <p>This file does not statically reference any Minecraft item class such as
 * {@code net.minecraft.world.item.Items}.</p>
 *
 * <p>The current dump implementation first tries the loaded Minecraft client's
 * {@code RecipeManager} through reflection. If Minecraft is not ready or the runtime
 * object shape differs, it falls back to the recipes already loaded (JSON plus the safe
 * built-in display-name recipe list) so the file is never overwritten by an empty result.</p>
 */
public final class VanillaRecipeBook {

    /**
     * Machine name stamped on every built-in and live-dumped entry, and used as the default
     * machine for JSON entries that have none or a blank one.
     */
    public static final String MACHINE_NAME = "Fast Crafting Table";

    /**
     * Relative path, so the dump lands in the config folder under the process working directory;
     * its modification time is the cache validity stamp.
     */
    private static final Path DUMP_PATH = Paths.get("config", "bapelmod-vanilla-recipes.json");
    /**
     * Sibling temp file: the full JSON is written here first and then moved over DUMP_PATH, so
     * readers never see a half-written dump.
     */
    private static final Path DUMP_TEMP_PATH = Paths.get("config", "bapelmod-vanilla-recipes.json.tmp");
    /**
     * Pretty-printed for hand editing; HTML escaping is off so item names containing characters
     * such as an apostrophe or ampersand are written literally, not as unicode escapes.
     */
    private static final Gson DUMP_GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * Guards the three cache fields as a group so a cache list, its timestamp and its label are
     * always replaced together.
     */
    private static final Object RUNTIME_LOCK = new Object();
    /**
     * Unmodifiable merged list, or null when nothing is loaded yet or after reloadFromDisk;
     * callers only ever receive copies of it.
     */
    private static volatile List<RecipeEntry> runtimeCache = null;
    /**
     * Modification time in millis of the dump the cache was built from; Long.MIN_VALUE stands for
     * "file absent", which getRuntimeRecipes also computes when the file is missing, so an
     * absent-file cache stays valid until the file appears.
     */
    private static volatile long runtimeCacheLastModified = Long.MIN_VALUE;
    /**
     * Human-readable description of where the current cache came from; refreshed on every rebuild.
     */
    private static volatile String runtimeSourceLabel = "builtin fallback";

    /**
     * Overworld wood families whose planks come from Log, Wood and their Stripped forms; each also
     * gets the full set of plank-derived recipes.
     */
    private static final String[] OVERWORLD_WOODS = {
            "Oak", "Spruce", "Birch", "Jungle", "Acacia", "Dark Oak", "Mangrove", "Cherry", "Pale Oak"
    };

    /**
     * Nether wood families, whose planks come from Stem and Hyphae rather than Log and Wood.
     */
    private static final String[] NETHER_WOODS = {
            "Crimson", "Warped"
    };

    private VanillaRecipeBook() {
    }

    /**
     * A blank machine name counts as vanilla, so callers that pass no machine still get workbench
     * recipes; "enhanced crafting table" is rejected before the broader "crafting table" substring
     * test could accept it.
     */
    public static boolean isVanillaCraftingMachine(String machineName) {
        String key = key(machineName);
        if (key.isBlank()) {
            return true;
        }
        if (key.contains("enhanced crafting table")) {
            return false;
        }

        return key.contains("crafting table")
                || key.contains("workbench")
                || key.equals("crafting")
                || key.equals("fast crafting table");
    }

    /**
     * Always returns a fresh mutable copy, so callers may sort or filter it without touching the
     * shared cache.
     */
    public static List<RecipeEntry> getAllRecipes() {
        return getRuntimeRecipes();
    }

    /**
     * Rebuilds the built-in list on each call instead of reading the cache, so it never includes
     * JSON or live recipes.
     */
    public static List<RecipeEntry> getBuiltInRecipes() {
        return buildBuiltInRecipes();
    }

    public static int getRecipeCount() {
        return getAllRecipes().size();
    }

    /**
     * Calls getRuntimeRecipes first so the label reflects a file that changed since the last
     * lookup.
     */
    public static String getRecipeSourceLabel() {
        getRuntimeRecipes();
        return runtimeSourceLabel;
    }

    /**
     * Clearing the cache under the lock forces the next getAllRecipes to re-read the JSON even if
     * its modification time is unchanged; the returned number is the size after that reload.
     */
    public static int reloadFromDisk() {
        synchronized (RUNTIME_LOCK) {
            runtimeCache = null;
            runtimeCacheLastModified = Long.MIN_VALUE;
        }
        return getAllRecipes().size();
    }

    public static String exportAllRecipesJson() {
        return exportAllRecipesJson(getAllRecipes());
    }

    /**
     * Dump the currently available Minecraft recipe knowledge to JSON.
     *
     * <p>This tries to read the loaded Minecraft client's RecipeManager first, then
     * appends the safe built-in recipe compatibility list. If Minecraft is unavailable
     * or the runtime recipe manager shape is unknown, the currently loaded recipes are
     * written back instead.</p>
     */
    public static Path dumpAllRecipesToFile() throws IOException {
        // An empty result here means Minecraft was unavailable or reflection failed; that decides
        // both the merge below and the source label written into the file.
        List<RecipeEntry> liveRecipes = dumpLiveMinecraftCraftingRecipes();
        List<RecipeEntry> merged = new ArrayList<>();
        // Live recipes go first so that, in dedupe's first-wins pass, they take precedence over
        // built-ins with the same key.
        if (!liveRecipes.isEmpty()) {
            merged.addAll(liveRecipes);
            merged.addAll(buildBuiltInRecipes());
        } else {
            // Without live data the current cache (JSON plus built-ins, or built-ins only) is
            // written back, so a failed live read never produces an empty dump file.
            merged.addAll(getAllRecipes());
        }
        merged = dedupe(merged);

        String source = liveRecipes.isEmpty()
                ? "TalrolixMod VanillaRecipeBook runtime fallback"
                : "Minecraft RecipeManager + TalrolixMod safe fallback";
        String json = exportAllRecipesJson(merged, source);

        Files.createDirectories(DUMP_PATH.getParent());
        Files.writeString(DUMP_TEMP_PATH, json, StandardCharsets.UTF_8);
        try {
            // Tries an atomic replace first; on file systems that refuse ATOMIC_MOVE it falls back
            // to a plain replacing move.
            Files.move(DUMP_TEMP_PATH, DUMP_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicMoveFailed) {
            Files.move(DUMP_TEMP_PATH, DUMP_PATH, StandardCopyOption.REPLACE_EXISTING);
        }

        // Primes the cache with the merged list and the new file's own modification time, so the
        // next getRuntimeRecipes sees a matching timestamp and does not re-parse what was just
        // written.
        synchronized (RUNTIME_LOCK) {
            runtimeCache = Collections.unmodifiableList(merged);
            runtimeCacheLastModified = Files.getLastModifiedTime(DUMP_PATH).toMillis();
            runtimeSourceLabel = source + ":" + DUMP_PATH.toAbsolutePath().normalize();
        }
        return DUMP_PATH.toAbsolutePath().normalize();
    }

    /**
     * Double-checked cache: the timestamp is compared once without the lock and again under it, so
     * concurrent callers after a file change rebuild only once. When the file exists and parses to
     * at least one entry, its entries are merged ahead of the built-ins; otherwise built-ins alone
     * are cached with a label saying why. Any failure, including malformed JSON thrown by the
     * parser, caches built-ins with the timestamp reset to Long.MIN_VALUE.
     */
    private static List<RecipeEntry> getRuntimeRecipes() {
        try {
            // The file may change between this check and the read below; the cache is stamped with
            // this earlier value, so a later change still gives a mismatch and a reload.
            long modified = Files.exists(DUMP_PATH)
                    ? Files.getLastModifiedTime(DUMP_PATH).toMillis()
                    : Long.MIN_VALUE;
            List<RecipeEntry> cached = runtimeCache;
            if (cached != null && runtimeCacheLastModified == modified) {
                // A copy is returned on every path so the unmodifiable cache itself never leaves
                // this class.
                return new ArrayList<>(cached);
            }

            synchronized (RUNTIME_LOCK) {
                if (runtimeCache != null && runtimeCacheLastModified == modified) {
                    return new ArrayList<>(runtimeCache);
                }

                List<RecipeEntry> builtIn = buildBuiltInRecipes();
                List<RecipeEntry> loaded = Files.exists(DUMP_PATH)
                        ? loadRecipesFromJson(DUMP_PATH)
                        : List.of();
                if (!loaded.isEmpty()) {
                    List<RecipeEntry> merged = new ArrayList<>(loaded);
                    merged.addAll(builtIn);
                    runtimeCache = Collections.unmodifiableList(dedupe(merged));
                    runtimeCacheLastModified = modified;
                    runtimeSourceLabel = "json+safe-builtin:" + DUMP_PATH.toAbsolutePath().normalize();
                } else {
                    runtimeCache = Collections.unmodifiableList(builtIn);
                    runtimeCacheLastModified = modified;
                    runtimeSourceLabel = Files.exists(DUMP_PATH)
                            ? "builtin fallback (JSON invalid or empty)"
                            : "builtin fallback (JSON not found)";
                }
                return new ArrayList<>(runtimeCache);
            }
        } catch (Throwable ignored) {
            synchronized (RUNTIME_LOCK) {
                List<RecipeEntry> builtIn = buildBuiltInRecipes();
                runtimeCache = Collections.unmodifiableList(builtIn);
                // With Long.MIN_VALUE stored, an existing dump file gives a different timestamp
                // next time, so the load is retried on the following call instead of staying on
                // the fallback.
                runtimeCacheLastModified = Long.MIN_VALUE;
                runtimeSourceLabel = "builtin fallback (runtime load failed)";
                return new ArrayList<>(runtimeCache);
            }
        }
    }

    /**
     * The "*" target key makes every add helper include its recipes unconditionally; the final
     * dedupe drops repeats such as the Stick and Crafting Table entries that each wood family
     * generates with identical ingredients.
     */
    private static List<RecipeEntry> buildBuiltInRecipes() {
        List<RecipeEntry> out = new ArrayList<>();
        addWoodFamilyRecipes(out, "*");
        addBambooRecipes(out, "*");
        addCoreUtilityRecipes(out, "*");
        addRedstoneRecipes(out, "*");
        addStorageAndTransportRecipes(out, "*");
        addCompressionRecipes(out, "*");
        addToolArmorAndCombatRecipes(out, "*");
        addBasicItemRecipes(out, "*");
        return dedupe(out);
    }

    /**
     * Returns an empty list, never null, for a non-object root, a missing or non-array "recipes"
     * field or an array with no usable entries; parse errors propagate to the caller.
     */
    private static List<RecipeEntry> loadRecipesFromJson(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                return List.of();
            }
            JsonObject root = parsed.getAsJsonObject();
            // Expects the layout written by exportAllRecipesJson: a root object whose "recipes"
            // array holds one object per entry.
            JsonArray recipes = root.has("recipes") && root.get("recipes").isJsonArray()
                    ? root.getAsJsonArray("recipes")
                    : null;
            if (recipes == null || recipes.size() == 0) {
                return List.of();
            }
            List<RecipeEntry> out = new ArrayList<>();
            for (JsonElement element : recipes) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                RecipeEntry entry = recipeFromJson(element.getAsJsonObject());
                if (entry != null) {
                    out.add(entry);
                }
            }
            return dedupe(out);
        }
    }

    /**
     * Rebuilds one entry from its JSON object, returning null when there is no output name or
     * every ingredient slot is blank. Ingredients are cut or padded to exactly nine slots, and
     * outputCount is clamped to at least 1, so 0 or -3 becomes 1.
     */
    private static RecipeEntry recipeFromJson(JsonObject obj) {
        String output = getString(obj, "outputItem", "");
        if (output.isBlank()) {
            return null;
        }
        String machine = getString(obj, "machineName", MACHINE_NAME);
        if (machine.isBlank()) {
            machine = MACHINE_NAME;
        }
        int outputCount = Math.max(1, getInt(obj, "outputCount", 1));
        String capturedAt = getString(obj, "capturedAt", "json-vanilla-fast-crafting-table");
        List<String> ingredients = new ArrayList<>(9);
        if (obj.has("ingredients") && obj.get("ingredients").isJsonArray()) {
            JsonArray arr = obj.getAsJsonArray("ingredients");
            for (JsonElement ing : arr) {
                if (ingredients.size() >= 9) {
                    break;
                }
                // JSON null slots become blank strings so slot positions are preserved.
                ingredients.add(ing != null && !ing.isJsonNull() ? ing.getAsString() : "");
            }
        }
        while (ingredients.size() < 9) {
            ingredients.add("");
        }
        boolean hasIngredient = false;
        for (String ingredient : ingredients) {
            if (ingredient != null && !ingredient.isBlank()) {
                hasIngredient = true;
                break;
            }
        }
        if (!hasIngredient) {
            return null;
        }

        // Per-slot counts are clamped to zero or more; a non-numeric count becomes 0 instead of
        // rejecting the entry.
        List<Integer> ingredientCounts = new ArrayList<>(9);
        boolean hasCounts = obj.has("ingredientCounts") && obj.get("ingredientCounts").isJsonArray();
        if (hasCounts) {
            JsonArray counts = obj.getAsJsonArray("ingredientCounts");
            for (JsonElement countEl : counts) {
                if (ingredientCounts.size() >= 9) {
                    break;
                }
                try {
                    ingredientCounts.add(Math.max(0, countEl != null && !countEl.isJsonNull() ? countEl.getAsInt() : 0));
                } catch (Throwable ignored) {
                    ingredientCounts.add(0);
                }
            }
        }
        // Missing counts are derived from the ingredients: 1 for a filled slot, 0 for a blank one;
        // for example ingredients ["Stick","Coal"] with counts [2] become counts
        // [2,1,0,0,0,0,0,0,0].
        while (ingredientCounts.size() < 9) {
            String ingredient = ingredientCounts.size() < ingredients.size() ? ingredients.get(ingredientCounts.size()) : "";
            ingredientCounts.add(ingredient != null && !ingredient.isBlank() ? 1 : 0);
        }
        boolean exact = obj.has("ingredientCountsExact") && !obj.get("ingredientCountsExact").isJsonNull()
                && obj.get("ingredientCountsExact").getAsBoolean();
        // The count-aware constructor is used whenever an ingredientCounts array is present, even
        // an empty one; without that field the shorter constructor is used.
        return hasCounts
                ? new RecipeEntry(output, machine, ingredients, ingredientCounts, outputCount, capturedAt, exact)
                : new RecipeEntry(output, machine, ingredients, outputCount, capturedAt);
    }

    /**
     * Null or missing fields and values that cannot be read as a string yield the fallback, so one
     * bad field never aborts an entry.
     */
    private static String getString(JsonObject obj, String name, String fallback) {
        try {
            if (!obj.has(name) || obj.get(name).isJsonNull()) {
                return fallback;
            }
            return obj.get(name).getAsString();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same contract as getString; a value such as "abc" yields the fallback instead of an
     * exception.
     */
    private static int getInt(JsonObject obj, String name, int fallback) {
        try {
            if (!obj.has(name) || obj.get(name).isJsonNull()) {
                return fallback;
            }
            return obj.get(name).getAsInt();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Keeps the first entry for each deduplicationKey in encounter order, so list order decides
     * precedence: JSON or live entries placed before built-ins win. Null entries are dropped.
     */
    private static List<RecipeEntry> dedupe(List<RecipeEntry> recipes) {
        LinkedHashMap<String, RecipeEntry> deduped = new LinkedHashMap<>();
        for (RecipeEntry entry : recipes) {
            if (entry == null) {
                continue;
            }
            deduped.putIfAbsent(entry.deduplicationKey(), entry);
        }
        return new ArrayList<>(deduped.values());
    }

    public static boolean tryCopyAllRecipesToClipboard() {
        return tryCopyToClipboard(exportAllRecipesJson());
    }

    /**
     * Returns the JSON whether or not the clipboard accepted it, so callers can still show or save
     * the text.
     */
    public static String copyAllRecipesToClipboard() {
        String json = exportAllRecipesJson();
        tryCopyToClipboard(json);
        return json;
    }

    /**
     * Returns false for null or blank text, in a headless environment, or on any clipboard error;
     * the selection is also passed as its own clipboard owner.
     */
    private static boolean tryCopyToClipboard(String json) {
        if (json == null || json.isBlank()) {
            return false;
        }
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return false;
            }
            StringSelection selection = new StringSelection(json);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String exportAllRecipesJson(List<RecipeEntry> recipes) {
        return exportAllRecipesJson(recipes, "TalrolixMod VanillaRecipeBook");
    }

    /**
     * Writes a version-2 document with metadata and one object per entry in the shape
     * recipeFromJson reads back; null ingredients become "" and null or negative counts become 0.
     * "count" is the number of entries written, and "exported" is the current instant in ISO-8601
     * form.
     */
    private static String exportAllRecipesJson(List<RecipeEntry> recipes, String sourceLabel) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 2);
        root.addProperty("source", sourceLabel == null || sourceLabel.isBlank() ? "TalrolixMod VanillaRecipeBook" : sourceLabel);
        root.addProperty("machineName", MACHINE_NAME);
        root.addProperty("exported", Instant.now().toString());
        root.addProperty("count", recipes.size());

        JsonArray array = new JsonArray();
        for (RecipeEntry entry : recipes) {
            JsonObject obj = new JsonObject();
            obj.addProperty("outputItem", entry.getOutputItem());
            obj.addProperty("machineName", entry.getMachineName());
            obj.addProperty("outputCount", entry.getOutputCount());
            obj.addProperty("capturedAt", entry.getCapturedAt());

            JsonArray ingredients = new JsonArray();
            for (String ingredient : entry.getIngredients()) {
                ingredients.add(ingredient == null ? "" : ingredient);
            }
            obj.add("ingredients", ingredients);

            JsonArray ingredientCounts = new JsonArray();
            for (Integer count : entry.getIngredientCounts()) {
                ingredientCounts.add(count == null ? 0 : Math.max(0, count));
            }
            obj.add("ingredientCounts", ingredientCounts);
            obj.addProperty("ingredientCountsExact", entry.hasExactIngredientCounts());
            array.add(obj);
        }
        root.add("recipes", array);
        return DUMP_GSON.toJson(root);
    }

    /**
     * Reads live recipes only after a world is loaded, converts each recipe-like object and drops
     * unconvertible ones. The seen set skips repeated keys during the loop, and the final dedupe
     * keeps first-wins order. Every failure is logged and returned as an empty list, which
     * dumpAllRecipesToFile treats as "use the fallback".
     */
    private static List<RecipeEntry> dumpLiveMinecraftCraftingRecipes() {
        try {
            Object recipeManager = getClientRecipeManager();
            // The registry context may be null; getRuntimeRecipeResult then passes null to
            // one-argument result methods.
            Object registryContext = getClientRegistryContext();
            if (recipeManager == null) {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Vanilla dump: RecipeManager unavailable. Join a world/server first.");
                return List.of();
            }

            List<Object> rawObjects = collectRecipeObjects(recipeManager);
            List<RecipeEntry> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object raw : rawObjects) {
                RecipeEntry entry = recipeEntryFromRuntimeRecipe(raw, registryContext);
                if (entry == null) {
                    continue;
                }
                String key = entry.deduplicationKey();
                if (seen.add(key)) {
                    out.add(entry);
                }
            }
            out = dedupe(out);
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Vanilla dump: collected {} crafting-table recipes from Minecraft RecipeManager (rawObjects={}).",
                    out.size(), rawObjects.size());
            return out;
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Vanilla dump: failed to read Minecraft RecipeManager; falling back to runtime recipes.", t);
            return List.of();
        }
    }

    /**
     * Returns null until client.level is set, so before joining a world. Tries a method named
     * getRecipeManager first, then the first public no-arg method whose return type name contains
     * "recipemanager"; getMethods order is unspecified, so which match wins is not fixed.
     */
    private static Object getClientRecipeManager() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.level == null) {
                return null;
            }
            Object level = client.level;
            Object direct = invokeNoArg(level, "getRecipeManager");
            if (direct != null) {
                return direct;
            }
            for (Method m : level.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || m.getReturnType() == null) {
                    continue;
                }
                if (m.getReturnType().getName().toLowerCase(Locale.ROOT).contains("recipemanager")) {
                    m.setAccessible(true);
                    return m.invoke(level);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries three accessor names in turn and returns the first non-null result; the value is only
     * passed through to recipe result methods.
     */
    private static Object getClientRegistryContext() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.level == null) {
                return null;
            }
            Object level = client.level;
            Object access = invokeNoArg(level, "registryAccess");
            if (access != null) {
                return access;
            }
            access = invokeNoArg(level, "registryManager");
            if (access != null) {
                return access;
            }
            return invokeNoArg(level, "getRegistryManager");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls every public no-arg method whose name contains "recipe" or equals byKey, byType or
     * values (compared lowercase) and harvests recipe-like objects from each result. One identity
     * set is shared across all calls, so an object reachable from two accessors is collected once.
     * A method that throws is skipped.
     */
    private static List<Object> collectRecipeObjects(Object recipeManager) {
        List<Object> out = new ArrayList<>();
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());

        for (Method m : recipeManager.getClass().getMethods()) {
            if (m.getParameterCount() != 0) {
                continue;
            }
            String name = m.getName().toLowerCase(Locale.ROOT);
            if (!(name.contains("recipe") || name.equals("bykey") || name.equals("bytype") || name.equals("values"))) {
                continue;
            }
            try {
                m.setAccessible(true);
                Object value = m.invoke(recipeManager);
                collectRecipeObjectsRecursive(value, out, visited, 0);
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Walks maps (values only), iterables and arrays up to six levels below each accessor result,
     * stopping at the first recipe-like object on each path without looking inside it. Identity
     * tracking stops cycles; boxed primitives and strings are left out of it because they can
     * never be recipes.
     */
    private static void collectRecipeObjectsRecursive(Object value, List<Object> out, Set<Object> visited, int depth) {
        if (value == null || depth > 6) {
            return;
        }
        if (!isSimpleValue(value) && !visited.add(value)) {
            return;
        }

        if (looksLikeRecipeHolderOrRecipe(value)) {
            out.add(value);
            return;
        }

        if (value instanceof Map<?, ?> map) {
            for (Object v : map.values()) {
                collectRecipeObjectsRecursive(v, out, visited, depth + 1);
            }
            return;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object v : iterable) {
                collectRecipeObjectsRecursive(v, out, visited, depth + 1);
            }
            return;
        }

        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                collectRecipeObjectsRecursive(Array.get(value, i), out, visited, depth + 1);
            }
        }
    }

    /**
     * Accepts by class name alone when it contains "recipeholder" or ends with "recipe"; otherwise
     * the object must unwrap through value() or recipe() to a different object whose class name
     * contains "recipe".
     */
    private static boolean looksLikeRecipeHolderOrRecipe(Object value) {
        if (value == null) {
            return false;
        }
        String cls = value.getClass().getName().toLowerCase(Locale.ROOT);
        if (cls.contains("recipeholder") || cls.endsWith("recipe")) {
            return true;
        }
        Object unwrapped = unwrapRecipe(value);
        if (unwrapped == value || unwrapped == null) {
            return false;
        }
        String u = unwrapped.getClass().getName().toLowerCase(Locale.ROOT);
        return u.endsWith("recipe") || u.contains("recipe");
    }

    /**
     * Returns null unless the object unwraps to a crafting-table recipe with a non-empty result,
     * one to nine ingredients with at least one non-blank slot, and a non-blank cleaned output
     * name. Slots are padded to nine, and the output count is taken from the result stack, at
     * least 1.
     */
    private static RecipeEntry recipeEntryFromRuntimeRecipe(Object holderOrRecipe, Object registryContext) {
        Object recipe = unwrapRecipe(holderOrRecipe);
        if (recipe == null || !looksLikeCraftingTableRecipe(recipe)) {
            return null;
        }

        ItemStack result = getRuntimeRecipeResult(recipe, registryContext);
        if (result == null || result.isEmpty()) {
            return null;
        }

        List<String> ingredients = runtimeRecipeIngredients(recipe);
        // ingredientListToNames stops after ten names, so a size above nine marks a list too large
        // for a 3x3 grid, and an empty list marks an unreadable or empty one.
        if (ingredients.isEmpty() || ingredients.size() > 9) {
            return null;
        }
        boolean hasIngredient = false;
        for (String ingredient : ingredients) {
            if (ingredient != null && !ingredient.isBlank()) {
                hasIngredient = true;
                break;
            }
        }
        if (!hasIngredient) {
            return null;
        }
        while (ingredients.size() < 9) {
            ingredients.add("");
        }

        String output = cleanDisplayName(result.getHoverName().getString());
        if (output.isBlank()) {
            return null;
        }
        int count = Math.max(1, result.getCount());
        String id = runtimeRecipeId(holderOrRecipe, recipe);
        // capturedAt records the runtime id when known, for example "minecraft-recipe-manager:"
        // followed by the id string, so dumped entries can be traced back to their source recipe.
        return new RecipeEntry(output, MACHINE_NAME, ingredients, count, "minecraft-recipe-manager"
                + (id.isBlank() ? "" : ":" + id));
    }

    /**
     * Tries value() and then recipe() on the object; the first that returns a different non-null
     * object is the recipe, otherwise the input is assumed to be a recipe already.
     */
    private static Object unwrapRecipe(Object holderOrRecipe) {
        if (holderOrRecipe == null) {
            return null;
        }
        Object value = invokeNoArg(holderOrRecipe, "value");
        if (value != null && value != holderOrRecipe) {
            return value;
        }
        Object recipe = invokeNoArg(holderOrRecipe, "recipe");
        if (recipe != null && recipe != holderOrRecipe) {
            return recipe;
        }
        return holderOrRecipe;
    }

    /**
     * Combines the lowercase class name with getType's string form ("null" when getType is
     * missing). Cooking, stonecutting, smithing and brewing markers reject first, then "special"
     * or "custom"; what remains must mention "crafting" or have "shaped" or "shapeless" in its
     * class name. For example a ShapedRecipe class with type minecraft:crafting passes, and a
     * SmeltingRecipe class fails on "smelting".
     */
    private static boolean looksLikeCraftingTableRecipe(Object recipe) {
        if (recipe == null) {
            return false;
        }
        String cls = recipe.getClass().getName().toLowerCase(Locale.ROOT);
        String type = String.valueOf(invokeNoArg(recipe, "getType")).toLowerCase(Locale.ROOT);
        String combined = cls + " " + type;
        if (combined.contains("smelting") || combined.contains("blasting") || combined.contains("smoking")
                || combined.contains("campfire") || combined.contains("stonecutting") || combined.contains("smithing")
                || combined.contains("brewing") || combined.contains("furnace")) {
            return false;
        }
        if (combined.contains("special") || combined.contains("custom")) {
            return false;
        }
        return combined.contains("crafting") || cls.contains("shaped") || cls.contains("shapeless");
    }

    /**
     * Probes every public getResultItem or getResult overload with zero or one parameter and
     * returns a copy of the first ItemStack produced, so later edits to the returned stack cannot
     * change the recipe's own result. Overloads that throw or return something else are skipped.
     */
    private static ItemStack getRuntimeRecipeResult(Object recipe, Object registryContext) {
        for (Method m : recipe.getClass().getMethods()) {
            if (!(m.getName().equals("getResultItem") || m.getName().equals("getResult"))) {
                continue;
            }
            try {
                m.setAccessible(true);
                Object result;
                if (m.getParameterCount() == 0) {
                    result = m.invoke(recipe);
                } else if (m.getParameterCount() == 1) {
                    result = registryContext != null ? m.invoke(recipe, registryContext) : m.invoke(recipe, new Object[]{null});
                } else {
                    continue;
                }
                if (result instanceof ItemStack stack) {
                    return stack.copy();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries getIngredients, then ingredients, then placementInfo().ingredients() or
     * getIngredients(); the first non-null value is converted, and nothing found yields an empty
     * list.
     */
    private static List<String> runtimeRecipeIngredients(Object recipe) {
        Object ingredientsObj = invokeNoArg(recipe, "getIngredients");
        if (ingredientsObj == null) {
            ingredientsObj = invokeNoArg(recipe, "ingredients");
        }
        if (ingredientsObj == null) {
            Object placement = invokeNoArg(recipe, "placementInfo");
            if (placement != null) {
                ingredientsObj = invokeNoArg(placement, "ingredients");
                if (ingredientsObj == null) {
                    ingredientsObj = invokeNoArg(placement, "getIngredients");
                }
            }
        }
        return ingredientListToNames(ingredientsObj);
    }

    /**
     * Accepts an Iterable or an array and stops after the tenth name so the caller can detect
     * oversized lists; any other type yields an empty list. Unreadable or empty ingredients still
     * take a slot as "", which keeps positions aligned.
     */
    private static List<String> ingredientListToNames(Object ingredientsObj) {
        List<String> out = new ArrayList<>();
        if (ingredientsObj == null) {
            return out;
        }

        if (ingredientsObj instanceof Iterable<?> iterable) {
            for (Object ingredient : iterable) {
                out.add(ingredientToName(ingredient));
                if (out.size() > 9) {
                    return out;
                }
            }
            return out;
        }

        if (ingredientsObj.getClass().isArray()) {
            int len = Array.getLength(ingredientsObj);
            for (int i = 0; i < len; i++) {
                out.add(ingredientToName(Array.get(ingredientsObj, i)));
                if (out.size() > 9) {
                    return out;
                }
            }
        }

        return out;
    }

    /**
     * Names an ingredient by the display name of its first non-empty matching stack, so an
     * ingredient accepting many items reports just one of them. An empty ingredient, one with no
     * readable stacks, or any failure gives "".
     */
    private static String ingredientToName(Object ingredient) {
        try {
            if (ingredient == null) {
                return "";
            }
            if (ingredient instanceof ItemStack stack) {
                return stack.isEmpty() ? "" : cleanDisplayName(stack.getHoverName().getString());
            }
            Object empty = invokeNoArg(ingredient, "isEmpty");
            if (empty instanceof Boolean b && b) {
                return "";
            }
            Object stacks = invokeNoArg(ingredient, "getItems");
            if (stacks == null) {
                stacks = invokeNoArg(ingredient, "items");
            }
            ItemStack first = firstItemStack(stacks);
            if (first == null || first.isEmpty()) {
                return "";
            }
            return cleanDisplayName(first.getHoverName().getString());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Recursively finds the first non-empty ItemStack in a stack, array, Iterable or Stream,
     * returning null when none exists. A Stream is consumed by this search and cannot be read
     * again afterwards.
     */
    private static ItemStack firstItemStack(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ItemStack stack) {
            return stack;
        }
        if (value instanceof ItemStack[] arr) {
            for (ItemStack stack : arr) {
                if (stack != null && !stack.isEmpty()) {
                    return stack;
                }
            }
            return null;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object obj : iterable) {
                ItemStack stack = firstItemStack(obj);
                if (stack != null && !stack.isEmpty()) {
                    return stack;
                }
            }
            return null;
        }
        if (value instanceof Stream<?> stream) {
            try {
                return stream.map(VanillaRecipeBook::firstItemStack)
                        .filter(stack -> stack != null && !stack.isEmpty())
                        .findFirst()
                        .orElse(null);
            } catch (Throwable ignored) {
                return null;
            }
        }
        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                ItemStack stack = firstItemStack(Array.get(value, i));
                if (stack != null && !stack.isEmpty()) {
                    return stack;
                }
            }
        }
        return null;
    }

    /**
     * Looks up a public method first, which includes inherited ones, then a method declared
     * directly on the runtime class, including non-public ones. Any failure, or a method that
     * itself returns null, gives null, so callers cannot tell "missing" from "returned null".
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            try {
                Method m = target.getClass().getDeclaredMethod(methodName);
                m.setAccessible(true);
                return m.invoke(target);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Checks id and getId on the holder before the recipe, since the id is tried on the holder
     * first; the first non-null value is stringified with spaces turned into underscores, and no
     * id gives "".
     */
    private static String runtimeRecipeId(Object holderOrRecipe, Object recipe) {
        Object id = invokeNoArg(holderOrRecipe, "id");
        if (id == null) {
            id = invokeNoArg(holderOrRecipe, "getId");
        }
        if (id == null) {
            id = invokeNoArg(recipe, "id");
        }
        if (id == null) {
            id = invokeNoArg(recipe, "getId");
        }
        String raw = id == null ? "" : String.valueOf(id);
        return raw.replace(' ', '_').trim();
    }

    /**
     * Boxed primitives and strings are kept out of the identity-based visited set; they can never
     * be recipes, so skipping them costs nothing.
     */
    private static boolean isSimpleValue(Object value) {
        return value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value instanceof Character;
    }

    private static String cleanDisplayName(String name) {
        return NameMatcher.clean(name);
    }

    /**
     * Passes MACHINE_NAME as the requested machine so the vanilla machine check is applied the
     * same way as in the three-argument form.
     */
    public static RecipeEntry findBestRecipeFor(String targetItem, Map<String, Integer> inventorySnapshot) {
        return findBestRecipeFor(targetItem, MACHINE_NAME, inventorySnapshot);
    }

    /**
     * Returns null for a non-vanilla machine, a blank target or a target with no recipes.
     * Otherwise each candidate is scored by availabilityScore and the highest wins; the comparison
     * is strict, so on equal scores the earliest candidate in runtime order, with JSON entries
     * before built-ins, is kept. A null snapshot is treated as an empty inventory.
     */
    public static RecipeEntry findBestRecipeFor(String targetItem, String requestedMachineName,
                                                Map<String, Integer> inventorySnapshot) {
        if (!isVanillaCraftingMachine(requestedMachineName)) {
            return null;
        }

        String target = key(targetItem);
        if (target.isBlank()) {
            return null;
        }

        List<RecipeEntry> candidates = candidatesFor(target);
        if (candidates.isEmpty()) {
            return null;
        }

        Map<String, Integer> snapshot = inventorySnapshot != null ? inventorySnapshot : Map.of();
        RecipeEntry best = null;
        int bestScore = Integer.MIN_VALUE;
        for (RecipeEntry candidate : candidates) {
            int score = availabilityScore(candidate, snapshot);
            if (best == null || score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The target goes through key() here, unlike candidatesFor, which expects an already-keyed
     * value.
     */
    public static boolean hasRecipeFor(String targetItem) {
        return !candidatesFor(key(targetItem)).isEmpty();
    }

    /**
     * Scans the full runtime list each call and matches on key(outputItem) equality, so several
     * recipes for one output, such as Stick from each plank type, are all returned.
     */
    private static List<RecipeEntry> candidatesFor(String targetKey) {
        if (targetKey == null || targetKey.isBlank()) {
            return List.of();
        }
        List<RecipeEntry> out = new ArrayList<>();
        for (RecipeEntry entry : getRuntimeRecipes()) {
            if (entry == null) {
                continue;
            }
            if (key(entry.getOutputItem()).equals(targetKey)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * For each wood family this adds four 4-plank recipes, one per log or wood form, plus the
     * family's derived items; for example "Dark Oak" gives Dark Oak Planks from Dark Oak Log, Dark
     * Oak Wood, Stripped Dark Oak Log and Stripped Dark Oak Wood.
     */
    private static void addWoodFamilyRecipes(List<RecipeEntry> out, String targetKey) {
        for (String wood : OVERWORLD_WOODS) {
            String planks = wood + " Planks";
            String log = wood + " Log";
            String woodBlock = wood + " Wood";
            String strippedLog = "Stripped " + wood + " Log";
            String strippedWood = "Stripped " + wood + " Wood";

            addIfTarget(out, targetKey, planks, 4, log);
            addIfTarget(out, targetKey, planks, 4, woodBlock);
            addIfTarget(out, targetKey, planks, 4, strippedLog);
            addIfTarget(out, targetKey, planks, 4, strippedWood);
            addWoodDerivedRecipes(out, targetKey, wood, planks);
        }

        for (String wood : NETHER_WOODS) {
            String planks = wood + " Planks";
            addIfTarget(out, targetKey, planks, 4, wood + " Stem");
            addIfTarget(out, targetKey, planks, 4, wood + " Hyphae");
            addIfTarget(out, targetKey, planks, 4, "Stripped " + wood + " Stem");
            addIfTarget(out, targetKey, planks, 4, "Stripped " + wood + " Hyphae");
            addWoodDerivedRecipes(out, targetKey, wood, planks);
        }
    }

    /**
     * Bamboo blocks give two planks, not four, and bamboo then gets the same derived items as the
     * woods.
     */
    private static void addBambooRecipes(List<RecipeEntry> out, String targetKey) {
        addIfTarget(out, targetKey, "Bamboo Planks", 2, "Block of Bamboo");
        addIfTarget(out, targetKey, "Bamboo Planks", 2, "Stripped Block of Bamboo");
        addWoodDerivedRecipes(out, targetKey, "Bamboo", "Bamboo Planks");
    }

    /**
     * Ingredient lists are flat, not laid out as a shaped grid: recipe() packs the non-blank names
     * from slot 0 onward, so only the multiset of names matters to scoring. Shared outputs such as
     * Stick, Chest or Piston are added once per plank type, which gives findBestRecipeFor one
     * alternative per family.
     */
    private static void addWoodDerivedRecipes(List<RecipeEntry> out, String targetKey, String family, String planks) {
        addIfTarget(out, targetKey, "Stick", 4, planks, planks);
        addIfTarget(out, targetKey, "Crafting Table", 1, planks, planks, planks, planks);
        addIfTarget(out, targetKey, "Chest", 1, planks, planks, planks, planks, planks, planks, planks, planks);
        addIfTarget(out, targetKey, "Bowl", 4, planks, planks, planks);
        addIfTarget(out, targetKey, family + " Slab", 6, planks, planks, planks);
        addIfTarget(out, targetKey, family + " Stairs", 4, planks, planks, planks, planks, planks, planks);
        addIfTarget(out, targetKey, family + " Trapdoor", 2, planks, planks, planks, planks, planks, planks);
        addIfTarget(out, targetKey, family + " Door", 3, planks, planks, planks, planks, planks, planks);
        addIfTarget(out, targetKey, family + " Fence", 3, planks, planks, planks, planks, "Stick", "Stick");
        addIfTarget(out, targetKey, family + " Fence Gate", 1, planks, planks, "Stick", "Stick", "Stick", "Stick");
        addIfTarget(out, targetKey, family + " Sign", 3, planks, planks, planks, planks, planks, planks, "Stick");
        addIfTarget(out, targetKey, family + " Button", 1, planks);
        addIfTarget(out, targetKey, family + " Pressure Plate", 1, planks, planks);
        addIfTarget(out, targetKey, "Tripwire Hook", 2, "Iron Ingot", "Stick", planks);
        addIfTarget(out, targetKey, "Piston", 1, planks, planks, planks, "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Iron Ingot", "Redstone Dust");
    }

    /**
     * Each entry's output count follows the second argument, for example 16 Glass Panes from six
     * Glass; Torch appears twice so that either Coal or Charcoal can satisfy it.
     */
    private static void addCoreUtilityRecipes(List<RecipeEntry> out, String targetKey) {
        addIfTarget(out, targetKey, "Furnace", 1, "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone");
        addIfTarget(out, targetKey, "Blast Furnace", 1, "Furnace", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Smooth Stone", "Smooth Stone", "Smooth Stone");
        addIfTarget(out, targetKey, "Smoker", 1, "Furnace", "Oak Log", "Oak Log", "Oak Log", "Oak Log");
        addIfTarget(out, targetKey, "Cauldron", 1, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot");
        addIfTarget(out, targetKey, "Anvil", 1, "Iron Block", "Iron Block", "Iron Block", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot");
        addIfTarget(out, targetKey, "Bucket", 1, "Iron Ingot", "Iron Ingot", "Iron Ingot");
        addIfTarget(out, targetKey, "Shears", 1, "Iron Ingot", "Iron Ingot");
        addIfTarget(out, targetKey, "Flint and Steel", 1, "Iron Ingot", "Flint");
        addIfTarget(out, targetKey, "Glass Pane", 16, "Glass", "Glass", "Glass", "Glass", "Glass", "Glass");
        addIfTarget(out, targetKey, "Iron Bars", 16, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot");
        addIfTarget(out, targetKey, "Ladder", 3, "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "Stick");
        addIfTarget(out, targetKey, "Torch", 4, "Stick", "Coal");
        addIfTarget(out, targetKey, "Torch", 4, "Stick", "Charcoal");
    }

    /**
     * Redstone recipes that consume other outputs (Redstone Torch, Piston, Oak Slab) let
     * availabilityScore award its "craftable ingredient" bonus for those names.
     */
    private static void addRedstoneRecipes(List<RecipeEntry> out, String targetKey) {
        addIfTarget(out, targetKey, "Redstone Torch", 1, "Stick", "Redstone Dust");
        addIfTarget(out, targetKey, "Lever", 1, "Stick", "Cobblestone");
        addIfTarget(out, targetKey, "Compass", 1, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Redstone Dust");
        addIfTarget(out, targetKey, "Clock", 1, "Gold Ingot", "Gold Ingot", "Gold Ingot", "Gold Ingot", "Redstone Dust");
        addIfTarget(out, targetKey, "Repeater", 1, "Stone", "Stone", "Stone", "Redstone Torch", "Redstone Torch", "Redstone Dust");
        addIfTarget(out, targetKey, "Comparator", 1, "Stone", "Stone", "Stone", "Redstone Torch", "Redstone Torch", "Redstone Torch", "Nether Quartz");
        addIfTarget(out, targetKey, "Dispenser", 1, "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Bow", "Redstone Dust");
        addIfTarget(out, targetKey, "Dropper", 1, "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Redstone Dust");
        addIfTarget(out, targetKey, "Observer", 1, "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Cobblestone", "Redstone Dust", "Redstone Dust", "Nether Quartz");
        addIfTarget(out, targetKey, "Sticky Piston", 1, "Piston", "Slimeball");
        addIfTarget(out, targetKey, "TNT", 1, "Gunpowder", "Gunpowder", "Gunpowder", "Gunpowder", "Gunpowder", "Sand", "Sand", "Sand", "Sand");
        addIfTarget(out, targetKey, "Daylight Detector", 1, "Glass", "Glass", "Glass", "Nether Quartz", "Nether Quartz", "Nether Quartz", "Oak Slab", "Oak Slab", "Oak Slab");
    }

    private static void addStorageAndTransportRecipes(List<RecipeEntry> out, String targetKey) {
        addIfTarget(out, targetKey, "Trapped Chest", 1, "Chest", "Tripwire Hook");
        addIfTarget(out, targetKey, "Hopper", 1, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Chest");
        addIfTarget(out, targetKey, "Minecart", 1, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot");
        addIfTarget(out, targetKey, "Rail", 16, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Stick");
        addIfTarget(out, targetKey, "Powered Rail", 6, "Gold Ingot", "Gold Ingot", "Gold Ingot", "Gold Ingot", "Gold Ingot", "Gold Ingot", "Stick", "Redstone Dust");
        addIfTarget(out, targetKey, "Detector Rail", 6, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Stone Pressure Plate", "Redstone Dust");
        addIfTarget(out, targetKey, "Activator Rail", 6, "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Iron Ingot", "Stick", "Stick", "Redstone Torch");
    }

    /**
     * Compression recipes: nine-to-one for ingots, gems and dusts, four-to-one for the smaller 2x2
     * blocks.
     */
    private static void addCompressionRecipes(List<RecipeEntry> out, String targetKey) {
        addNineToOne(out, targetKey, "Iron Block", "Iron Ingot");
        addNineToOne(out, targetKey, "Gold Block", "Gold Ingot");
        addNineToOne(out, targetKey, "Copper Block", "Copper Ingot");
        addNineToOne(out, targetKey, "Diamond Block", "Diamond");
        addNineToOne(out, targetKey, "Emerald Block", "Emerald");
        addNineToOne(out, targetKey, "Lapis Lazuli Block", "Lapis Lazuli");
        addNineToOne(out, targetKey, "Redstone Block", "Redstone Dust");
        addNineToOne(out, targetKey, "Coal Block", "Coal");
        addNineToOne(out, targetKey, "Netherite Block", "Netherite Ingot");
        addFourToOne(out, targetKey, "Quartz Block", "Nether Quartz");
        addFourToOne(out, targetKey, "Glowstone", "Glowstone Dust");
        addFourToOne(out, targetKey, "Snow Block", "Snowball");
        addFourToOne(out, targetKey, "Clay", "Clay Ball");
        addFourToOne(out, targetKey, "Bricks", "Brick");
    }

    /**
     * Wooden tools are listed once per plank type and stone tools once per stone variant, so any
     * single material in the inventory can satisfy the matching tool.
     */
    private static void addToolArmorAndCombatRecipes(List<RecipeEntry> out, String targetKey) {
        addToolSet(out, targetKey, "Wooden", "Oak Planks");
        addToolSet(out, targetKey, "Wooden", "Spruce Planks");
        addToolSet(out, targetKey, "Wooden", "Birch Planks");
        addToolSet(out, targetKey, "Wooden", "Jungle Planks");
        addToolSet(out, targetKey, "Wooden", "Acacia Planks");
        addToolSet(out, targetKey, "Wooden", "Dark Oak Planks");
        addToolSet(out, targetKey, "Wooden", "Mangrove Planks");
        addToolSet(out, targetKey, "Wooden", "Cherry Planks");
        addToolSet(out, targetKey, "Wooden", "Pale Oak Planks");
        addToolSet(out, targetKey, "Wooden", "Bamboo Planks");
        addToolSet(out, targetKey, "Wooden", "Crimson Planks");
        addToolSet(out, targetKey, "Wooden", "Warped Planks");

        addToolSet(out, targetKey, "Stone", "Cobblestone");
        addToolSet(out, targetKey, "Stone", "Blackstone");
        addToolSet(out, targetKey, "Stone", "Cobbled Deepslate");
        addToolSet(out, targetKey, "Iron", "Iron Ingot");
        addToolSet(out, targetKey, "Golden", "Gold Ingot");
        addToolSet(out, targetKey, "Diamond", "Diamond");

        addArmorSet(out, targetKey, "Leather", "Leather");
        addArmorSet(out, targetKey, "Iron", "Iron Ingot");
        addArmorSet(out, targetKey, "Golden", "Gold Ingot");
        addArmorSet(out, targetKey, "Diamond", "Diamond");

        addIfTarget(out, targetKey, "Shield", 1, "Oak Planks", "Oak Planks", "Oak Planks", "Oak Planks", "Oak Planks", "Oak Planks", "Iron Ingot");
        addIfTarget(out, targetKey, "Crossbow", 1, "Stick", "Stick", "Stick", "String", "String", "Iron Ingot", "Tripwire Hook");
        addIfTarget(out, targetKey, "Arrow", 4, "Flint", "Stick", "Feather");
        addIfTarget(out, targetKey, "Spectral Arrow", 2, "Glowstone Dust", "Glowstone Dust", "Glowstone Dust", "Glowstone Dust", "Arrow");
    }

    /**
     * Each tool lists its material slots followed by its stick slots; the pickaxe and axe share
     * the same counts because the layout is not recorded.
     */
    private static void addToolSet(List<RecipeEntry> out, String targetKey, String materialPrefix, String material) {
        addIfTarget(out, targetKey, materialPrefix + " Pickaxe", 1, material, material, material, "Stick", "Stick");
        addIfTarget(out, targetKey, materialPrefix + " Axe", 1, material, material, material, "Stick", "Stick");
        addIfTarget(out, targetKey, materialPrefix + " Shovel", 1, material, "Stick", "Stick");
        addIfTarget(out, targetKey, materialPrefix + " Hoe", 1, material, material, "Stick", "Stick");
        addIfTarget(out, targetKey, materialPrefix + " Sword", 1, material, material, "Stick");
    }

    /**
     * Armor material counts are 5 for the helmet, 8 for the chestplate, 7 for the leggings and 4
     * for the boots, all of one material.
     */
    private static void addArmorSet(List<RecipeEntry> out, String targetKey, String armorPrefix, String material) {
        addIfTarget(out, targetKey, armorPrefix + " Helmet", 1, material, material, material, material, material);
        addIfTarget(out, targetKey, armorPrefix + " Chestplate", 1, material, material, material, material, material, material, material, material);
        addIfTarget(out, targetKey, armorPrefix + " Leggings", 1, material, material, material, material, material, material, material);
        addIfTarget(out, targetKey, armorPrefix + " Boots", 1, material, material, material, material);
    }

    private static void addBasicItemRecipes(List<RecipeEntry> out, String targetKey) {
        addIfTarget(out, targetKey, "Paper", 3, "Sugar Cane", "Sugar Cane", "Sugar Cane");
        addIfTarget(out, targetKey, "Book", 1, "Paper", "Paper", "Paper", "Leather");
        addIfTarget(out, targetKey, "Item Frame", 1, "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "Leather");
        addIfTarget(out, targetKey, "Painting", 1, "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "Stick", "White Wool");
        addIfTarget(out, targetKey, "Bow", 1, "Stick", "Stick", "Stick", "String", "String", "String");
        addIfTarget(out, targetKey, "Fishing Rod", 1, "Stick", "Stick", "Stick", "String", "String");
        addIfTarget(out, targetKey, "Lead", 2, "String", "String", "String", "String", "Slimeball");
        addIfTarget(out, targetKey, "White Wool", 1, "String", "String", "String", "String");
    }

    private static void addNineToOne(List<RecipeEntry> out, String targetKey, String output, String ingredient) {
        addIfTarget(out, targetKey, output, 1, ingredient, ingredient, ingredient, ingredient, ingredient, ingredient, ingredient, ingredient, ingredient);
    }

    private static void addFourToOne(List<RecipeEntry> out, String targetKey, String output, String ingredient) {
        addIfTarget(out, targetKey, output, 1, ingredient, ingredient, ingredient, ingredient);
    }

    /**
     * "*" adds unconditionally; any other key adds only when key(output) matches it exactly, so
     * the generators can also build a filtered list for a single output.
     */
    private static void addIfTarget(List<RecipeEntry> out, String targetKey, String output, int outputCount, String... ingredients) {
        if (!"*".equals(targetKey) && !key(output).equals(targetKey)) {
            return;
        }
        out.add(recipe(output, outputCount, ingredients));
    }

    /**
     * Drops null and blank names, pads to nine slots and truncates beyond nine; for example
     * ("Torch", 4, "Stick", "Coal") gives ["Stick","Coal"] followed by seven blanks with output
     * count 4.
     */
    private static RecipeEntry recipe(String output, int outputCount, String... ingredients) {
        List<String> padded = new ArrayList<>(9);
        if (ingredients != null) {
            for (String ingredient : ingredients) {
                if (ingredient != null && !ingredient.isBlank()) {
                    padded.add(ingredient);
                }
            }
        }
        while (padded.size() < 9) {
            padded.add("");
        }
        if (padded.size() > 9) {
            padded = new ArrayList<>(padded.subList(0, 9));
        }
        return new RecipeEntry(output, MACHINE_NAME, padded, outputCount, "builtin-vanilla-fast-crafting-table");
    }

    /**
     * Sums needed counts per keyed ingredient, each filled slot contributing at least 1, then
     * scores each requirement. Fully available adds 10_000 plus the amount held (capped at 512);
     * partly available adds 2_000 plus the amount; a plank requirement whose wood source is held
     * adds 5_000; an ingredient that itself has a recipe adds 250. The output count, capped at 64,
     * is added last. For example, two planks needed with five held adds 10_005.
     */
    private static int availabilityScore(RecipeEntry recipe, Map<String, Integer> inventorySnapshot) {
        Map<String, Integer> required = new LinkedHashMap<>();
        List<String> ingredients = recipe.getIngredients();
        for (int i = 0; i < ingredients.size(); i++) {
            String k = key(ingredients.get(i));
            if (!k.isBlank()) {
                // Merging per key turns repeated slots into one requirement, so eight Cobblestone
                // slots become one need of 8 instead of eight needs of 1.
                required.merge(k, Math.max(1, recipe.getIngredientCountAt(i)), Integer::sum);
            }
        }

        int score = 0;
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String ingredient = entry.getKey();
            int needed = entry.getValue();
            int available = inventorySnapshot.getOrDefault(ingredient, 0);

            if (available >= needed) {
                score += 10_000 + Math.min(available, 512);
                continue;
            }

            if (available > 0) {
                score += 2_000 + available;
            }

            // The wood and recipe bonuses apply only to shortfalls, so a recipe that can be
            // crafted from logs outranks one whose missing ingredient cannot be made at all.
            String family = woodFamilyFromPlanks(ingredient);
            if (family != null && hasWoodSource(family, inventorySnapshot)) {
                score += 5_000;
            }

            if (hasRecipeFor(ingredient)) {
                score += 250;
            }
        }

        score += Math.min(64, recipe.getOutputCount());
        return score;
    }

    /**
     * Orders entries by larger output count first, then by their pipe-joined ingredient names
     * compared case-insensitively.
     */
    private static int tieBreak(RecipeEntry a, RecipeEntry b) {
        int countCompare = Integer.compare(b.getOutputCount(), a.getOutputCount());
        if (countCompare != 0) {
            return countCompare;
        }
        String ai = String.join("|", a.getIngredients());
        String bi = String.join("|", b.getIngredients());
        return ai.compareToIgnoreCase(bi);
    }

    /**
     * Returns true when the snapshot holds planks or a plank source of the family; an empty or
     * null snapshot returns false. The first check capitalises only the first letter, so "dark
     * oak" probes "Dark oak Planks", while the candidate lists use capWords and so also try "Dark
     * Oak Log" and the other full names.
     */
    private static boolean hasWoodSource(String family, Map<String, Integer> snapshot) {
        if (family == null || snapshot == null || snapshot.isEmpty()) {
            return false;
        }
        String f = family.toLowerCase(Locale.ROOT).trim();
        if (snapshot.getOrDefault(key(cap(f) + " Planks"), 0) > 0) {
            return true;
        }

        String displayFamily = capWords(f);
        String[] candidates;
        if (f.equals("crimson") || f.equals("warped")) {
            candidates = new String[]{
                    displayFamily + " Stem",
                    displayFamily + " Hyphae",
                    "Stripped " + displayFamily + " Stem",
                    "Stripped " + displayFamily + " Hyphae"
            };
        } else if (f.equals("bamboo")) {
            candidates = new String[]{
                    "Bamboo Planks",
                    "Block of Bamboo",
                    "Stripped Block of Bamboo"
            };
        } else {
            candidates = new String[]{
                    displayFamily + " Planks",
                    displayFamily + " Log",
                    displayFamily + " Wood",
                    "Stripped " + displayFamily + " Log",
                    "Stripped " + displayFamily + " Wood"
            };
        }

        for (String c : candidates) {
            if (snapshot.getOrDefault(key(c), 0) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a keyed ingredient name and returns the text before a lowercase " planks" suffix,
     * for example "cherry planks" gives "cherry"; any other name gives null.
     */
    private static String woodFamilyFromPlanks(String ingredientKey) {
        if (ingredientKey == null || !ingredientKey.endsWith(" planks")) {
            return null;
        }
        return ingredientKey.substring(0, ingredientKey.length() - " planks".length());
    }

    /**
     * Capitalises the first character and lowercases the rest of the whole string, so "dark oak"
     * becomes "Dark oak".
     */
    private static String cap(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        return input.substring(0, 1).toUpperCase(Locale.ROOT) + input.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Capitalises each whitespace-separated word and joins them with single spaces, so "  dark
     * oak " becomes "Dark Oak".
     */
    private static String capWords(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        String[] parts = input.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(cap(part));
        }
        return sb.toString();
    }

    /**
     * All name comparisons in this class go through this single normaliser, so built-in names,
     * JSON names and runtime display names match only when their keys are equal.
     */
    private static String key(String input) {
        return NameMatcher.itemKey(input);
    }
}
