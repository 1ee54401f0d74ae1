/*
 * Keeps two caches that persist as JSON: cleaned screen titles mapped to a block position with
 * role, execution mode and confidence, and per-backpack slot layouts with item counts. Block
 * entries come from the register methods as USER_CONFIRMED or from learnBlockFromScreen as
 * PASSIVE, and every insert here goes through the five-argument updateCache. That method keeps one
 * grid entry, lets only one key hold a given position and stops a passive update from replacing a
 * confirmed entry. loadBlockCache replays the file through that same method, so stored entries
 * obey the same rules. Each save writes a temp file and then moves it over the real one.
 */
package my.talrolix.mod.client.craft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

import my.talrolix.mod.TalrolixAutoMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block cache is keyed by the cleaned, lowercased title, and the record's title always equals
 * its key because updateCache builds both from the same string.
 */
abstract class AutoCraftCacheModule extends AutoCraftCraftingModule {
    @Override
    protected boolean isGridScreen(String title) {
        // Grid detection is exactly the usable-grid title test, so loading, passive learning and
        // updateCache all classify a title the same way.
        return isUsableNetworkGridTitle(title);
    }

    @Override
    public void registerNetworkGrid(BlockPos pos) {
        // Manual registration is USER_CONFIRMED, so updateCache removes any other key at this
        // position and no later passive sighting can move it; the cache is saved at once so it
        // survives a restart.
        updateCache("network grid", pos, AutoCraftManager.CachedBlockRole.NETWORK_GRID, AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3, AutoCraftManager.CacheConfidence.USER_CONFIRMED);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Manually registered Network Grid @ {}", pos.toShortString());
        chat("§6§l[TalrolixMod] 📦 Network Grid Berhasil Di-cache! §f→ " + pos.toShortString());
        playSound(Minecraft.getInstance(), "block.note_block.chime");

        saveBlockCache();
    }

    @Override
    public void registerMachine(String name, BlockPos pos) {
        // The key is cleaned and lowercased while chat echoes the raw name, and the mode stays
        // POSITIONAL_3X3 even when the name contains "fast", unlike the four-argument updateCache.
        String cleanName = clean(name).toLowerCase(Locale.ROOT).trim();
        updateCache(cleanName, pos, AutoCraftManager.CachedBlockRole.MACHINE, AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3, AutoCraftManager.CacheConfidence.USER_CONFIRMED);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Manually registered Machine '{}' @ {}", cleanName, pos.toShortString());
        chat("§b§l[TalrolixMod] ⚙ Mesin '" + name + "' Berhasil Di-cache! §f→ " + pos.toShortString());
        playSound(Minecraft.getInstance(), "block.note_block.chime");

        saveBlockCache();
    }

    @Override
    public void registerFastMachine(String name, BlockPos pos) {
        String cleanName = clean(name).toLowerCase(Locale.ROOT).trim();
        // Same path as registerMachine except that the mode is fixed to FAST_MACHINE_BATCH
        // regardless of the name.
        updateCache(cleanName, pos, AutoCraftManager.CachedBlockRole.MACHINE, AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH, AutoCraftManager.CacheConfidence.USER_CONFIRMED);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Manually registered Fast Machine '{}' @ {}", cleanName, pos.toShortString());
        chat("§b§l[TalrolixMod] ⚡ Fast Machine (Batch) '" + name + "' Berhasil Di-cache! §f→ " + pos.toShortString());
        playSound(Minecraft.getInstance(), "block.note_block.chime");

        saveBlockCache();
    }

    @Override
    protected void learnBlockFromScreen(Minecraft client, Screen screen) {
        // Only container screens in a loaded world with a player are considered; any other screen
        // leaves the cache untouched.
        if (!(screen instanceof AbstractContainerScreen<?>)) return;
        if (client.level == null || client.player == null) return;

        // Nothing is learned while interactingBlockPos is set, so screens opened in that state
        // cannot add or move entries.
        if (interactingBlockPos != null) {
            return;
        }

        String title = clean(screen.getTitle().getString()).toLowerCase(Locale.ROOT).trim();

        if (title.isBlank()) return;
        // Titles that isRejectedNetworkComponentTitle flags are dropped before the whitelist
        // check, even if they contain a whitelisted word.
        if (isRejectedNetworkComponentTitle(title)) {
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Skip passive cache for non-grid Network component: '{}'", title);
            return;
        }

        boolean isWhitelisted = false;

        // A title qualifies if it contains any whitelist word as a substring, and is then still
        // rejected if it equals a denylist entry exactly or begins with a guide prefix.
        for (String word : LEARN_WHITELIST) {
            if (title.contains(word)) {
                isWhitelisted = true;
                break;
            }
        }

        if (!isWhitelisted) return;
        if (LEARN_DENYLIST.contains(title)) return;
        if (title.startsWith("slimefun guide") || title.startsWith("sf guide")) return;

        // Prefer the block right-clicked within the last 10 ticks, otherwise the block under the crosshair
        BlockPos pos = null;
        long gameTime = client.level.getGameTime();
        // With a click at tick 1000, a screen opening at tick 1009 gives 9 and uses the clicked
        // block, while one at tick 1010 gives 10 and falls back to the crosshair target.
        if (lastRightClickedBlock != null && (gameTime - lastRightClickedTick) < 10) {
            pos = lastRightClickedBlock;
        }

        if (pos == null) {
            if (client.hitResult instanceof BlockHitResult blockHit) {
                pos = blockHit.getBlockPos();
            }
        }

        if (pos == null) return;
        // Air positions are never recorded, whichever of the two sources supplied them.
        if (client.level.getBlockState(pos).isAir()) return;

        String cleanTitle = clean(title).toLowerCase(Locale.ROOT).trim();
        AutoCraftManager.CachedBlockRole role = isGridScreen(cleanTitle)
                ? AutoCraftManager.CachedBlockRole.NETWORK_GRID
                : AutoCraftManager.CachedBlockRole.MACHINE;
        if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID && !isUsableNetworkGridTitle(cleanTitle)) return;

        // isNew and posChanged are taken before the update so the messages below describe the
        // change that was made. A grid is stored under the one "network grid" key.
        String cacheKey = role == AutoCraftManager.CachedBlockRole.NETWORK_GRID ? "network grid" : cleanTitle;
        boolean isNew = !blockCache.containsKey(cacheKey);

        boolean posChanged = !isNew && !blockCache.get(cacheKey).pos().equals(pos);

        AutoCraftManager.CachedBlock existing = blockCache.get(cacheKey);

        // A user-confirmed entry under this key ends learning here, before updateCache, so no chat
        // or sound is produced for it.
        if (existing != null && existing.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED) {
            return;
        }

        // The four-argument overload infers the mode from the title, and updateCache cleans the
        // title again and maps a grid to its fixed key.
        updateCache(title, pos, role, AutoCraftManager.CacheConfidence.PASSIVE);
        // A rejected update, such as a position another key owns, is neither announced nor saved.
        AutoCraftManager.CachedBlock learned = blockCache.get(cacheKey);
        if (learned == null || !learned.pos().equals(pos)) return;

        // New and moved entries are announced and saved; a sighting at the stored position only
        // plays a click and skips the save, since the stored position did not change.
        if (isNew) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] 📍 Learned block: '{}' @ {}", title, pos.toShortString());

            if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID) {
                chat("§6§l[TalrolixMod] 📦 Network Grid Terdeteksi & Di-cache! §f→ " + pos.toShortString());
            } else {
                chat("§b§l[TalrolixMod] ⚙ Mesin '" + title + "' Terdeteksi & Di-cache! §f→ " + pos.toShortString());
            }

            playSound(client, "block.note_block.chime");

            saveBlockCache();
        } else if (posChanged) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] 📍 Updated block: '{}' @ {}", title, pos.toShortString());

            if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID) {
                chat("§6§l[TalrolixMod] 🔄 Koordinat Network Grid Diperbarui! §f→ " + pos.toShortString());
            } else {
                chat("§b§l[TalrolixMod] 🔄 Koordinat Mesin '" + title + "' Diperbarui! §f→ " + pos.toShortString());
            }

            playSound(client, "entity.item.pickup");

            saveBlockCache();
        } else {
            if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID) {
                chat("§6[TalrolixMod] 📂 Menggunakan Network Grid §8(Cache cocok → " + pos.toShortString() + ")");
            } else {
                chat("§b[TalrolixMod] 📂 Menggunakan Mesin '" + title + "' §8(Cache cocok → " + pos.toShortString() + ")");
            }

            playSound(client, "ui.button.click");
        }
    }

    @Override
    protected void updateCache(String title, BlockPos pos, AutoCraftManager.CachedBlockRole role, AutoCraftManager.MachineExecutionMode mode, AutoCraftManager.CacheConfidence confidence) {
        // Every early return leaves the cache exactly as it was, so callers detect a rejection by
        // reading the entry back, as learnBlockFromScreen does.
        if (title == null || pos == null) {
            return;
        }

        String cleanTitle = clean(title).toLowerCase(Locale.ROOT).trim();

        if (cleanTitle.isBlank()) {
            return;
        }

        // A grid role whose title fails the usable-grid test is refused outright, with an info
        // log, whatever its confidence.
        if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID && !isUsableNetworkGridTitle(cleanTitle)) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Rejecting non-grid Network cache '{}' @ {}", cleanTitle, pos.toShortString());
            return;
        }

        // Only one grid is kept. A passive grid cannot displace a user-confirmed one. Otherwise
        // the key and mode are forced to fixed values, and every grid-role entry is dropped once
        // the position check below lets the update through.
        if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID) {
            AutoCraftManager.CachedBlock existingGrid = blockCache.get("network grid");
            if (existingGrid != null && existingGrid.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED
                    && confidence == AutoCraftManager.CacheConfidence.PASSIVE) {
                return;
            }
            cleanTitle = "network grid";
            mode = AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3;
        }

        // Finds the first other key already holding this position; the key being written does not
        // count, so re-sending an entry at its own position passes.
        String conflictKey = null;
        for (Map.Entry<String, AutoCraftManager.CachedBlock> entry : blockCache.entrySet()) {
            if (entry.getValue().pos().equals(pos) && !entry.getKey().equalsIgnoreCase(cleanTitle)) {
                conflictKey = entry.getKey();
                break;
            }
        }

        // Any PASSIVE update that hits a conflict is refused, and only a USER_CONFIRMED one
        // removes the old key. Example: passive "furnace" at 1,2,3 then a manual "smelter" at
        // 1,2,3 leaves only "smelter", and a later passive "furnace" there is refused.
        if (conflictKey != null) {
            AutoCraftManager.CachedBlock oldBlock = blockCache.get(conflictKey);
            if (oldBlock.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED && confidence == AutoCraftManager.CacheConfidence.PASSIVE) {
                return;
            }
            if (confidence == AutoCraftManager.CacheConfidence.PASSIVE) {
                TalrolixAutoMod.LOGGER.warn(
                        "[TalrolixMod] Passive cache conflict rejected at {}: old='{}' [{}], new='{}' [{}]. Use /sfsetmachine to override.",
                        pos.toShortString(), oldBlock.title(), oldBlock.role(), cleanTitle, role);
                return;
            }
            blockCache.remove(conflictKey);
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Cache manual override at {}: '{}' -> '{}'",
                    pos.toShortString(), conflictKey, cleanTitle);
        }
        if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID) {
            // Clears every grid-role entry, whatever its key, so the put below leaves the new grid
            // as the only one.
            blockCache.entrySet().removeIf(e -> e.getValue().role() == AutoCraftManager.CachedBlockRole.NETWORK_GRID);
        }

        AutoCraftManager.CachedBlock existing = blockCache.get(cleanTitle);
        // For the same key, a PASSIVE update cannot replace a USER_CONFIRMED entry; any other
        // pairing overwrites, so a manual registration can change mode or confidence in place.
        if (existing != null) {
            if (existing.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED
                    && confidence == AutoCraftManager.CacheConfidence.PASSIVE) {
                return;
            }

            if (!existing.pos().equals(pos)
                    && confidence == AutoCraftManager.CacheConfidence.PASSIVE
                    && existing.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED) {
                return;
            }
        }

        blockCache.put(cleanTitle, new AutoCraftManager.CachedBlock(cleanTitle, pos, role, mode, confidence));
    }

    @Override
    protected void updateCache(String title, BlockPos pos, AutoCraftManager.CachedBlockRole role, AutoCraftManager.CacheConfidence confidence) {
        // Grids always get POSITIONAL_3X3; a machine gets FAST_MACHINE_BATCH when its cleaned
        // title contains "fast", so "fast electric furnace" batches and "electric furnace" does
        // not.
        AutoCraftManager.MachineExecutionMode mode = AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3;
        if (role == AutoCraftManager.CachedBlockRole.MACHINE) {
            String cleanTitle = clean(title).toLowerCase(Locale.ROOT).trim();

            if (cleanTitle.contains("fast")) {
                mode = AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH;
            }
        }

        updateCache(title, pos, role, mode, confidence);
    }

    @Override
    public synchronized void loadBackpackCache() {
        // The map is cleared before the file is checked, so a missing or unparseable file leaves
        // no backpack entries, unlike loadBlockCache, which clears only after a successful parse.
        backpackCache.clear();

        if (!Files.exists(BACKPACK_CACHE_PATH)) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] No backpack cache file found.");
            return;
        }

        int loaded = 0;
        int skipped = 0;

        try (Reader reader = Files.newBufferedReader(BACKPACK_CACHE_PATH, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    if (!entry.getValue().isJsonObject()) {
                        skipped++;
                        continue;
                    }

                    JsonObject obj = entry.getValue().getAsJsonObject();
                    BackpackCacheEntry cache = new BackpackCacheEntry();

                    cache.screenTitle = obj.has("screenTitle") ? obj.get("screenTitle").getAsString() : "";
                    cache.titleBase = obj.has("titleBase") ? obj.get("titleBase").getAsString() : "";
                    cache.size = obj.has("size") ? obj.get("size").getAsInt() : 0;

                    // Missing layout fields are derived from size: with size 27 the player
                    // inventory starts at 54 and storage spans 0 to 26, and with size 72 the
                    // inventory starts at 72 and storage spans 0 to 71.
                    cache.inventoryStart = obj.has("inventoryStart") ? obj.get("inventoryStart").getAsInt() : Math.max(54, cache.size);
                    cache.storageStart = obj.has("storageStart") ? obj.get("storageStart").getAsInt() : 0;
                    cache.storageEndInclusive = obj.has("storageEndInclusive") ? obj.get("storageEndInclusive").getAsInt() : Math.max(0, cache.size - 1);
                    cache.containerHotbarIndex = obj.has("containerHotbarIndex") ? obj.get("containerHotbarIndex").getAsInt() : -1;
                    cache.playerInventoryIndex = obj.has("playerInventoryIndex") ? obj.get("playerInventoryIndex").getAsInt() : -1;
                    cache.lastScannedAt = obj.has("lastScannedAt") ? obj.get("lastScannedAt").getAsLong() : 0L;

                    if (obj.has("items") && obj.get("items").isJsonObject()) {
                        JsonObject items = obj.getAsJsonObject("items");

                        for (Map.Entry<String, JsonElement> item : items.entrySet()) {
                            // Item keys pass through itemKey, and entries with a blank key or a
                            // count of zero or less are dropped; two raw keys that map to the same
                            // key keep the last count read, and a non-numeric count throws and
                            // discards the whole backpack entry.
                            String key = itemKey(item.getKey());
                            int count = item.getValue().getAsInt();

                            if (!key.isBlank() && count > 0) {
                                cache.items.put(key, count);
                            }
                        }
                    }

                    // Uses the same validity test as saveBackpackCache: an entry without titleBase
                    // or with size zero or less is counted as skipped, so load and save keep the
                    // same set.
                    if (cache.titleBase == null || cache.titleBase.isBlank() || cache.size <= 0) {
                        skipped++;
                        continue;
                    }

                    // Each entry keeps its JSON property name as its map key.
                    backpackCache.put(entry.getKey(), cache);
                    loaded++;
                } catch (Throwable badEntry) {
                    skipped++;
                    TalrolixAutoMod.LOGGER.warn(
                            "[TalrolixMod] Skipping malformed backpack cache entry '{}': {}",
                            entry.getKey(),
                            badEntry.getMessage()
                    );
                }
            }

            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Loaded {} backpack cache entries (skipped {}).", loaded, skipped);
        } catch (Exception e) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to load backpack cache: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void saveBackpackCache() {
        JsonObject root = new JsonObject();

        for (Map.Entry<String, BackpackCacheEntry> cacheEntry : backpackCache.entrySet()) {
            BackpackCacheEntry cache = cacheEntry.getValue();

            // Entries that loadBackpackCache would reject are left out of the file.
            if (cache == null || cache.titleBase == null || cache.titleBase.isBlank() || cache.size <= 0) {
                continue;
            }

            JsonObject obj = new JsonObject();

            obj.addProperty("screenTitle", cache.screenTitle);
            obj.addProperty("titleBase", cache.titleBase);
            obj.addProperty("size", cache.size);

            obj.addProperty("inventoryStart", cache.inventoryStart);
            obj.addProperty("storageStart", cache.storageStart);
            obj.addProperty("storageEndInclusive", cache.storageEndInclusive);
            obj.addProperty("containerHotbarIndex", cache.containerHotbarIndex);
            obj.addProperty("playerInventoryIndex", cache.playerInventoryIndex);
            obj.addProperty("lastScannedAt", cache.lastScannedAt);

            JsonObject items = new JsonObject();

            for (Map.Entry<String, Integer> item : cache.items.entrySet()) {
                if (item.getKey() == null || item.getKey().isBlank() || item.getValue() == null || item.getValue() <= 0) {
                    continue;
                }

                items.addProperty(item.getKey(), item.getValue());
            }

            obj.add("items", items);
            root.add(cacheEntry.getKey(), obj);
        }

        try {
            Files.createDirectories(BACKPACK_CACHE_PATH.getParent());

            // The whole JSON is written to a temp file first, so a failure mid-write leaves the
            // previous cache file intact.
            try (Writer writer = Files.newBufferedWriter(BACKPACK_CACHE_TEMP_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }

            // An atomic replace is tried first; if the file system refuses it, a plain replacing
            // move is used, and a failure there reaches the outer IOException handler.
            try {
                Files.move(
                        BACKPACK_CACHE_TEMP_PATH,
                        BACKPACK_CACHE_PATH,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (Exception atomicMoveFailed) {
                Files.move(
                        BACKPACK_CACHE_TEMP_PATH,
                        BACKPACK_CACHE_PATH,
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Saved {} backpack cache entries.", backpackCache.size());
        } catch (IOException e) {
            // Save failures are only logged; the in-memory cache stays as it is.
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to save backpack cache: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void loadBlockCache() {
        // A missing file returns before anything is cleared, so the in-memory cache is kept as it
        // was.
        if (!Files.exists(CACHE_PATH)) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] No block cache file found.");
            return;
        }

        int skipped = 0;

        try (Reader reader = Files.newBufferedReader(CACHE_PATH, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            // Clearing happens only after the file parsed as a JSON object, so a corrupt file
            // leaves the current entries in place.
            blockCache.clear();

            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    String key = entry.getKey();

                    if (key == null || key.isBlank() || !entry.getValue().isJsonObject()) {
                        skipped++;
                        continue;
                    }

                    JsonObject obj = entry.getValue().getAsJsonObject();
                    if (!obj.has("x") || !obj.has("y") || !obj.has("z")) {
                        skipped++;
                        continue;
                    }

                    BlockPos pos = new BlockPos(
                            obj.get("x").getAsInt(),
                            obj.get("y").getAsInt(),
                            obj.get("z").getAsInt()
                    );

                    // The third argument to each parseEnum call is the value derived from the key:
                    // the role from the grid test, the mode from a "fast" substring on a machine
                    // key, and PASSIVE for confidence.
                    AutoCraftManager.CachedBlockRole role = parseEnum(
                            obj.has("role") ? obj.get("role").getAsString() : null,
                            AutoCraftManager.CachedBlockRole.class,
                            isGridScreen(key)
                                    ? AutoCraftManager.CachedBlockRole.NETWORK_GRID
                                    : AutoCraftManager.CachedBlockRole.MACHINE
                    );

                    AutoCraftManager.MachineExecutionMode mode = parseEnum(
                            obj.has("mode") ? obj.get("mode").getAsString() : null,
                            AutoCraftManager.MachineExecutionMode.class,
                            role == AutoCraftManager.CachedBlockRole.MACHINE && key.contains("fast")
                                    ? AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH
                                    : AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3
                    );

                    AutoCraftManager.CacheConfidence confidence = parseEnum(
                            obj.has("confidence") ? obj.get("confidence").getAsString() : null,
                            AutoCraftManager.CacheConfidence.class,
                            AutoCraftManager.CacheConfidence.PASSIVE
                    );

                    // Grid entries whose key fails the usable-grid test are logged and counted
                    // here rather than left to updateCache, so they raise skipped and trigger the
                    // resave below.
                    if (role == AutoCraftManager.CachedBlockRole.NETWORK_GRID
                            && !isUsableNetworkGridTitle(key)) {
                        skipped++;
                        TalrolixAutoMod.LOGGER.info(
                                "[TalrolixMod] Dropping invalid Network Grid cache entry '{}': {}",
                                key,
                                pos.toShortString()
                        );
                        continue;
                    }

                    // Replaying through updateCache in file order applies the live rules, so a
                    // passive entry whose position an earlier entry already holds is refused.
                    updateCache(key, pos, role, mode, confidence);
                } catch (Throwable badEntry) {
                    skipped++;
                    TalrolixAutoMod.LOGGER.warn(
                            "[TalrolixMod] Skipping malformed block cache entry '{}': {}",
                            entry.getKey(),
                            badEntry.getMessage()
                    );
                }
            }

            int removedByCompaction = compactBlockCache();

            TalrolixAutoMod.LOGGER.info(
                    "[TalrolixMod] Loaded {} block locations from cache (dropped {}, compacted {}).",
                    blockCache.size(),
                    skipped,
                    removedByCompaction
            );

            // The file is rewritten only when something was dropped or compacted, so a clean load
            // does not touch it.
            if (skipped > 0 || removedByCompaction > 0) {
                saveBlockCache();
            }
        } catch (Exception e) {
            // A parse failure is logged and returns, skipping compaction and the resave.
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to load block cache: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void saveBlockCache() {
        JsonObject root = new JsonObject();

        // Only the key and the block's fields are written; the record title is not stored because
        // it equals the key, and loadBlockCache passes the key back in as the title.
        for (Map.Entry<String, AutoCraftManager.CachedBlock> entry : blockCache.entrySet()) {
            JsonObject obj = new JsonObject();
            AutoCraftManager.CachedBlock block = entry.getValue();

            obj.addProperty("x", block.pos().getX());
            obj.addProperty("y", block.pos().getY());
            obj.addProperty("z", block.pos().getZ());
            // Enums are stored by name so loadBlockCache can parse them back with parseEnum.
            obj.addProperty("role", block.role().name());
            obj.addProperty("mode", block.mode().name());
            obj.addProperty("confidence", block.confidence().name());

            root.add(entry.getKey(), obj);
        }

        try {
            Files.createDirectories(CACHE_PATH.getParent());

            try (Writer writer = Files.newBufferedWriter(CACHE_TEMP_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }

            try {
                Files.move(CACHE_TEMP_PATH, CACHE_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicMoveFailed) {
                Files.move(CACHE_TEMP_PATH, CACHE_PATH, StandardCopyOption.REPLACE_EXISTING);
            }

            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Saved {} block locations to cache.", blockCache.size());
        } catch (IOException e) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to save block cache: {}", e.getMessage());
        }
    }
}
