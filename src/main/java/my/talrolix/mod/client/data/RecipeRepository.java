/*
 * Keeps one shared list of recipes in memory, with a matching set of dedup keys, both guarded by
 * the instance monitor. Each accepted add may start a background save on a single daemon thread;
 * it does so after 25 unsaved adds or after 5 seconds since the last save. Version counters let a
 * writer tell whether its snapshot covered the latest change. Writes go to a temp file that is
 * then moved over the main file, after the old main file is copied to a backup. Loading takes the
 * first readable file among main, temp and backup, sanitises each entry, and rewrites the main
 * file when anything was recovered or cleaned.
 */
package my.talrolix.mod.client.data;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.util.NameMatcher;

/**
 * Thread-safe, in-memory repository with async file persistence and validation.
 *
 * Storage format is schema v4 and always includes ingredientCounts so known
 * recipe quantities survive restart and export.
 *
 * Design:
 *  - Mutations update the in-memory list and request background persistence.
 *  - RecipeIO runs file work on a background thread.
 */
public final class RecipeRepository {
    public static final RecipeRepository INSTANCE = new RecipeRepository();

    /**
     * Main file; the temp and backup files beside it are both fallbacks when loading.
     */
    private static final Path SAVE_PATH     = Paths.get("config", "bapelmod-recipes.json");
    private static final Path TEMP_SAVE_PATH = Paths.get("config", "bapelmod-recipes.json.tmp");
    private static final Path BACKUP_SAVE_PATH = Paths.get("config", "bapelmod-recipes.json.bak");

    /**
     * Written as the "version" header; loading does not read it.
     */
    private static final int SCHEMA_VERSION = 4;
    /**
     * Either threshold alone triggers a save request in addRecipe.
     */
    private static final int AUTOSAVE_EVERY_ADDS = 25;
    private static final long AUTOSAVE_MIN_INTERVAL_MS = 5_000L;

    /**
     * Compact output for the save file; the pretty-printing instance is used only for clipboard
     * export.
     */
    private static final Gson SAVE_GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson EXPORT_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One thread runs all file work in submission order; its name is checked in runIoBlocking. As
     * a daemon it does not keep the JVM alive.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TalrolixMod-RecipeIO");
        t.setDaemon(true);
        return t;
    });

    /**
     * recipes and dedupKeys must change together under the lock so the set mirrors the list's
     * keys.
     */
    private final List<RecipeEntry> recipes = new ArrayList<>();
    private final Set<String> dedupKeys = new HashSet<>();
    /**
     * Keeps at most one save loop queued or running.
     */
    private boolean saveWorkerScheduled = false;
    private int unsavedAdds = 0;
    private long lastSaveMs = 0L;
    /**
     * Incremented on every add, clear or load; savers compare it with their snapshot's version to
     * learn whether they wrote the newest state.
     */
    private long mutationVersion = 0L;
    /**
     * -1 means nothing has been written or loaded yet.
     */
    private long persistedVersion = -1L;

    private RecipeRepository() {}

    /**
     * Sanitises first, outside the lock, then inserts only if the key is new; returns false for
     * rejected or duplicate entries.
     */
    public boolean addRecipe(RecipeEntry entry) {
        RecipeEntry cleanEntry = sanitizeEntry(entry);
        if (cleanEntry == null) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Recipe rejected as invalid/meta-contaminated: {}", entry);
            return false;
        }

        boolean shouldSchedule;
        synchronized (this) {
            String key = cleanEntry.deduplicationKey();
            // A duplicate leaves the counters unchanged.
            if (!dedupKeys.add(key)) return false;
            recipes.add(cleanEntry);
            unsavedAdds++;
            mutationVersion++;
            long now = System.currentTimeMillis();
            // lastSaveMs starts at 0, so the first add after start-up requests a save at once;
            // after a load it is reset, so adds within 5 s batch up to 25.
            shouldSchedule = unsavedAdds >= AUTOSAVE_EVERY_ADDS
                    || now - lastSaveMs >= AUTOSAVE_MIN_INTERVAL_MS;
        }

        // Scheduled outside the lock so the executor hand-off does not happen while holding the
        // monitor.
        if (shouldSchedule) requestAsyncSave();
        return true;
    }

    public synchronized List<RecipeEntry> getRecipes() {
        // A copied list, so later adds do not show through; the entries themselves are shared.
        return Collections.unmodifiableList(new ArrayList<>(recipes));
    }

    public synchronized int size() { return recipes.size(); }

    /**
     * Empties memory first, then deletes all three files on the IO thread and waits for that to
     * finish.
     */
    public void clear() {
        synchronized (this) {
            recipes.clear();
            dedupKeys.clear();
            unsavedAdds = 0;
            mutationVersion++;
        }

        // Because the executor runs tasks in order, any save already queued or running completes
        // before these deletions.
        runIoBlocking(() -> {
            deleteIfExists(TEMP_SAVE_PATH);
            deleteIfExists(SAVE_PATH);
            deleteIfExists(BACKUP_SAVE_PATH);
        }, "clear recipe database");

        synchronized (this) {
            persistedVersion = mutationVersion;
            lastSaveMs = System.currentTimeMillis();
        }
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Cleared all recipe data and persistence files safely.");
    }

    /**
     * The list is copied under the lock and the pretty JSON is built outside it. Returns the JSON,
     * or null when there is no display or copying fails.
     */
    public String exportToClipboard() {
        List<RecipeEntry> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(recipes); }
        String json = buildJson(snapshot, true);

        try {
            if (GraphicsEnvironment.isHeadless()) {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Clipboard unavailable in headless environment.");
                return null;
            }
            StringSelection selection = new StringSelection(json);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Exported {} recipes to clipboard.", snapshot.size());
            return json;
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to copy recipes to clipboard", t);
            return null;
        }
    }

    /**
     * Parses into local collections and swaps them in only after the whole file was read; a
     * file-level failure leaves the current state untouched.
     */
    public void loadFromFile() {
        Path source = firstValidSource();
        if (source == null) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] No valid recipe file found — starting fresh.");
            return;
        }

        List<RecipeEntry> loadedRecipes = new ArrayList<>();
        Set<String> loadedKeys = new HashSet<>();
        int cleaned = 0;
        int skipped = 0;

        try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            JsonElement parsedRoot = JsonParser.parseReader(reader);
            if (parsedRoot == null || !parsedRoot.isJsonObject()) {
                throw new IOException("Root JSON is not an object");
            }
            JsonObject root = parsedRoot.getAsJsonObject();
            JsonArray array = root.has("recipes") && root.get("recipes").isJsonArray()
                    ? root.getAsJsonArray("recipes")
                    : new JsonArray();

            for (JsonElement element : array) {
                try {
                    if (element == null || !element.isJsonObject()) {
                        skipped++;
                        continue;
                    }

                    RecipeEntry parsed = jsonToEntry(element.getAsJsonObject());
                    RecipeEntry sanitized = sanitizeEntry(parsed);
                    if (sanitized == null) {
                        skipped++;
                        continue;
                    }

                    // Counts entries whose key changed under sanitising, such as trimmed names or
                    // blanked meta ingredients.
                    if (!sanitized.deduplicationKey().equals(parsed.deduplicationKey())) cleaned++;
                    // Repeats within the file are dropped quietly and are not counted as skipped.
                    if (loadedKeys.add(sanitized.deduplicationKey())) loadedRecipes.add(sanitized);
                } catch (Throwable entryFailure) {
                    skipped++;
                    TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Skipping malformed recipe entry while loading", entryFailure);
                }
            }
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to load recipe file '{}'.", source, t);
            return;
        }

        synchronized (this) {
            recipes.clear();
            recipes.addAll(loadedRecipes);
            dedupKeys.clear();
            dedupKeys.addAll(loadedKeys);
            unsavedAdds = 0;
            mutationVersion++;
            // The loaded state matches what is on disk, so it counts as persisted.
            persistedVersion = mutationVersion;
            lastSaveMs = System.currentTimeMillis();
        }

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Loaded {} recipes from {}. Cleaned={}, skipped={}",
                loadedRecipes.size(), source, cleaned, skipped);

        // Rewrite fallback or partly invalid saves into a clean main file.
        if (!source.equals(SAVE_PATH) || cleaned > 0 || skipped > 0) {
            flushToDiskNow();
        }
    }

    public void saveToFile() { flushToDiskNow(); }

    /** Blocks the caller until the RecipeIO worker has flushed the current snapshot. */
    public void flushToDiskNow() {
        Snapshot snapshot = snapshot();
        runIoBlocking(() -> writeSnapshotToDisk(snapshot.recipes(), false), "flush recipe database");
        synchronized (this) {
            persistedVersion = Math.max(persistedVersion, snapshot.version());
            unsavedAdds = mutationVersion == snapshot.version() ? 0 : unsavedAdds;
            lastSaveMs = System.currentTimeMillis();
        }
    }

    /**
     * Starts one worker that keeps saving until a write covers the current mutationVersion.
     */
    private void requestAsyncSave() {
        synchronized (this) {
            // A worker already queued will pick up this change in its next snapshot, so no second
            // task is needed.
            if (saveWorkerScheduled) return;
            saveWorkerScheduled = true;
        }

        ioExecutor.execute(() -> {
            try {
                while (true) {
                    Snapshot snapshot = snapshot();
                    writeSnapshotToDisk(snapshot.recipes(), false);
                    synchronized (this) {
                        persistedVersion = Math.max(persistedVersion, snapshot.version());
                        lastSaveMs = System.currentTimeMillis();
                        // Equal versions mean the file now holds the latest state; otherwise the
                        // loop takes a fresh snapshot and writes again.
                        if (mutationVersion == snapshot.version()) {
                            unsavedAdds = 0;
                            saveWorkerScheduled = false;
                            return;
                        }
                        // A mutation happened while we were writing; loop and snapshot again.
                    }
                }
            } catch (Throwable t) {
                // Resets the flag so a later add can schedule a new worker; unsavedAdds is left as
                // it is.
                synchronized (this) { saveWorkerScheduled = false; }
                TalrolixAutoMod.LOGGER.error("[TalrolixMod] Async recipe save worker failed", t);
            }
        });
    }

    /**
     * Copy and version are taken under one lock so the version describes exactly the copied list.
     */
    private synchronized Snapshot snapshot() {
        return new Snapshot(new ArrayList<>(recipes), mutationVersion);
    }

    /**
     * IO errors are logged and not thrown.
     */
    private void writeSnapshotToDisk(List<RecipeEntry> snapshot, boolean pretty) {
        String json = buildJson(snapshot, pretty);
        try {
            Files.createDirectories(SAVE_PATH.getParent());
            if (Files.exists(SAVE_PATH)) {
                // The previous main file becomes the backup before it is replaced; a failed backup
                // copy does not stop the save.
                try { Files.copy(SAVE_PATH, BACKUP_SAVE_PATH, StandardCopyOption.REPLACE_EXISTING); }
                catch (IOException backupFailure) {
                    TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Could not refresh recipe backup: {}", backupFailure.getMessage());
                }
            }

            // The full JSON goes to the temp file first, so the main file is only ever replaced by
            // a complete write. The move is atomic where the file system supports it, otherwise a
            // plain replace.
            Files.writeString(TEMP_SAVE_PATH, json, StandardCharsets.UTF_8);
            try {
                Files.move(TEMP_SAVE_PATH, SAVE_PATH, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailure) {
                Files.move(TEMP_SAVE_PATH, SAVE_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to save recipes", e);
        }
    }

    private String buildJson(List<RecipeEntry> snapshot, boolean pretty) {
        JsonObject root = new JsonObject();
        root.addProperty("version", SCHEMA_VERSION);
        // The timestamp makes every build differ, even for identical recipes.
        root.addProperty("exported", Instant.now().toString());
        root.addProperty("count", snapshot.size());

        JsonArray array = new JsonArray();
        for (RecipeEntry entry : snapshot) {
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

            JsonArray counts = new JsonArray();
            for (Integer count : entry.getIngredientCounts()) {
                // Counts are written non-negative; empty slots stay 0.
                counts.add(count == null ? 0 : Math.max(0, count));
            }
            obj.add("ingredientCounts", counts);
            obj.addProperty("ingredientCountsExact", entry.hasExactIngredientCounts());

            array.add(obj);
        }
        root.add("recipes", array);
        return pretty ? EXPORT_GSON.toJson(root) : SAVE_GSON.toJson(root);
    }

    /**
     * Checks main, then temp, then backup, and accepts the first whose root is an object with a
     * "recipes" array. For example, an unreadable main file with a valid temp file yields the temp
     * file, which loadFromFile then rewrites to the main path.
     */
    private Path firstValidSource() {
        for (Path candidate : List.of(SAVE_PATH, TEMP_SAVE_PATH, BACKUP_SAVE_PATH)) {
            if (!Files.exists(candidate)) continue;
            try (Reader reader = Files.newBufferedReader(candidate, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (parsed != null && parsed.isJsonObject()) {
                    JsonObject root = parsed.getAsJsonObject();
                    if (root.has("recipes") && root.get("recipes").isJsonArray()) return candidate;
                }
            } catch (Throwable t) {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Invalid recipe persistence candidate '{}': {}",
                        candidate, t.getMessage());
            }
        }
        return null;
    }

    private void runIoBlocking(IoOperation operation, String description) {
        // On the IO thread the operation runs inline, because waiting on a task queued behind the
        // current one on a single-thread executor would never return.
        if (Thread.currentThread().getName().equals("TalrolixMod-RecipeIO")) {
            try { operation.run(); } catch (Exception e) {
                TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to {}", description, e);
            }
            return;
        }

        // Checked exceptions are wrapped so they come back through ExecutionException and are
        // logged with their original cause.
        Future<?> future = ioExecutor.submit(() -> {
            try { operation.run(); } catch (Exception e) { throw new RuntimeException(e); }
        });
        try { future.get(); }
        catch (InterruptedException e) {
            // Restores the interrupt flag; like IO failures, it is logged and not rethrown, so
            // callers carry on.
            Thread.currentThread().interrupt();
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Interrupted while trying to {}", description, e);
        } catch (ExecutionException e) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to {}", description, e.getCause());
        }
    }

    @FunctionalInterface private interface IoOperation { void run() throws Exception; }
    private record Snapshot(List<RecipeEntry> recipes, long version) {}

    private static void deleteIfExists(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /**
     * Missing fields take defaults. With an "ingredientCounts" array, the stored exact flag is
     * used (default false). Without one, the names-only constructor derives 0/1 counts.
     */
    private static RecipeEntry jsonToEntry(JsonObject obj) {
        String output     = getString(obj, "outputItem", "Unknown");
        String machine    = getString(obj, "machineName", "Unknown");
        int outputCount   = getInt(obj, "outputCount", 1);
        String capturedAt = getString(obj, "capturedAt", "");

        List<String> ingredients = new ArrayList<>();
        if (obj.has("ingredients") && obj.get("ingredients").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("ingredients")) {
                // A non-primitive element makes getAsString throw, which the per-entry catch in
                // loadFromFile counts as skipped.
                ingredients.add(el != null && !el.isJsonNull() ? el.getAsString() : "");
            }
        }

        List<Integer> counts = new ArrayList<>();
        boolean hasCounts = obj.has("ingredientCounts") && obj.get("ingredientCounts").isJsonArray();
        if (hasCounts) {
            for (JsonElement el : obj.getAsJsonArray("ingredientCounts")) {
                // A count that cannot be read becomes 0; the constructor then raises it to 1 if
                // its slot holds a name.
                try { counts.add(el != null && !el.isJsonNull() ? Math.max(0, el.getAsInt()) : 0); }
                catch (Throwable ignored) { counts.add(0); }
            }
        }

        boolean exact = getBoolean(obj, "ingredientCountsExact", false);
        return hasCounts
                ? new RecipeEntry(output, machine, ingredients, counts, outputCount, capturedAt, exact)
                : new RecipeEntry(output, machine, ingredients, outputCount, capturedAt);
    }

    /**
     * This and the two helpers below return the fallback for a missing key, a JSON null or a value
     * of the wrong type.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        try { return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : fallback; }
        catch (Throwable ignored) { return fallback; }
    }

    private static int getInt(JsonObject obj, String key, int fallback) {
        try { return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : fallback; }
        catch (Throwable ignored) { return fallback; }
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        try { return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsBoolean() : fallback; }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * Returns null when the entry, its output or its machine is rejected, or when no slot has a
     * real ingredient. Ingredient slots that are blank or flagged as meta names are emptied with
     * count 0.
     */
    private static RecipeEntry sanitizeEntry(RecipeEntry entry) {
        if (entry == null) return null;
        if (isBadOutputOrMachine(entry.getOutputItem()) || isBadOutputOrMachine(entry.getMachineName())) return null;

        List<String> source = entry.getIngredients();
        int slotCount = Math.max(9, source.size());
        List<String> ingredients = new ArrayList<>(slotCount);
        List<Integer> counts = new ArrayList<>(slotCount);
        boolean hasRealIngredient = false;

        for (int i = 0; i < slotCount; i++) {
            String raw = i < source.size() ? source.get(i) : "";
            String value = raw == null ? "" : raw.trim();
            if (value.isBlank() || isBadIngredient(value)) {
                ingredients.add("");
                counts.add(0);
            } else {
                ingredients.add(value);
                // getIngredientCountAt keeps the original count for a kept slot, with at least 1.
                counts.add(Math.max(1, entry.getIngredientCountAt(i)));
                hasRealIngredient = true;
            }
        }

        if (!hasRealIngredient) return null;
        // The exact flag carries over, so sanitising does not turn derived counts into exact ones.
        return new RecipeEntry(entry.getOutputItem().trim(), entry.getMachineName().trim(),
                ingredients, counts, entry.getOutputCount(), entry.getCapturedAt(),
                entry.hasExactIngredientCounts());
    }

    private static boolean isBadOutputOrMachine(String text) {
        String key = NameMatcher.key(text);
        // Rejects a blank key, the key "unknown", and names NameMatcher flags as meta.
        return key.isBlank() || key.equals("unknown") || NameMatcher.isMetaName(key);
    }

    private static boolean isBadIngredient(String text) {
        // Null or blank text returns false here; the caller has already emptied blank slots.
        return text != null && !text.isBlank() && NameMatcher.isMetaName(text);
    }
}
