/*
 * Client-side backpack support for an automated crafting routine. It recognises backpack screens
 * by their title, scans their storage slots into a persisted cache, and runs a tick-driven state
 * machine held in backpackTransferState to open a backpack and then scan it, retrieve from it or
 * deposit into it with quick-move clicks. processBackpackTransfer runs once per tick and picks a
 * step from the current screen. A backpack kept in the main inventory is first moved to a hotbar
 * slot through pickup clicks in the player inventory screen, and it is moved back before
 * finalizeBackpackTransferAfterRestore clears the state and decides what the job does next. The
 * backpack cache, the per-job preflight and block sets, and tickCooldown are shared with the grid
 * module this class extends.
 */
package my.talrolix.mod.client.craft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.util.NameMatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Supplies the backpack hooks that AutoCraftGridModule declares. Every method here reads or writes
 * the inherited cache and transfer state, so only one transfer can be active at a time: each start
 * method checks or overwrites backpackTransferState.
 */
abstract class AutoCraftBackpackModule extends AutoCraftGridModule {
    @Override
    protected void mergeBackpackPlanCandidate(Map<String, Integer> candidates, String itemName, Integer qty) {
        // Null names and quantities of zero or less are dropped silently, so a caller can pass raw
        // plan values without filtering them first.
        if (itemName == null || qty == null || qty <= 0) return;
        String key = itemKey(itemName);
        if (key.isBlank()) return;

        // The blank check uses itemKey, but the map is keyed by clean(itemName), and equal keys
        // add up. For example, 3 and then 5 of the same name leave 8.
        candidates.merge(clean(itemName), qty, Integer::sum);
    }

    @Override
    protected boolean isBackpackScreen(AbstractContainerScreen<?> screen) {
        String title = screen.getTitle().getString();
        // A screen counts as a backpack only by its title. The slot layout is not looked at here;
        // scanBackpackScreenIfValid checks slot counts later.
        return parseBackpackTitle(title) != null;
    }

    @Override
    protected int playerInventoryLimit(Minecraft mc) {
        if (mc == null || mc.player == null) return 0;
        // Returns 0 when there is no player, which turns every index loop bounded by this limit
        // into a no-op.
        return Math.min(BACKPACK_PLAYER_INVENTORY_LIMIT, mc.player.getInventory().getContainerSize());
    }

    @Override
    protected String itemIdOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        // Gives the registry id in namespace:path form, lowercased so it can be compared with
        // lowercase literals such as the ":player_head" suffix test.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
    }

    @Override
    protected boolean isBackpackHeuristicDeniedName(String nameKey) {
        // Surrounding spaces are trimmed before the lookup. Null and blank keys are never denied,
        // so they fall through to the other checks.
        return nameKey != null && !nameKey.isBlank() && BACKPACK_HEURISTIC_DENY_NAMES.contains(nameKey.trim());
    }

    @Override
    protected String buildBackpackIdentityKey(String titleBase, int size, String carrierItemId) {
        String titleKey = itemKey(titleBase);
        String itemId = carrierItemId == null ? "" : carrierItemId.toLowerCase(Locale.ROOT).trim();
        // Produces "<titleKey>|size=<n>|id=<itemId>". A negative size becomes 0 and a null carrier
        // id becomes empty, so the key is always well formed even for a half-filled entry.
        return titleKey + "|size=" + Math.max(0, size) + "|id=" + itemId;
    }

    @Override
    protected void hydrateBackpackCarrierMetadata(BackpackCacheEntry entry, ItemStack stack) {
        if (entry == null || stack == null || stack.isEmpty()) return;
        entry.carrierName = clean(stack.getHoverName().getString());
        entry.carrierItemId = itemIdOf(stack);
        // The identity is built from the screen title base when one is known and from the
        // carrier's hover name otherwise. This lets entries created from an inventory stack, which
        // have no screen title, still get a stable identity.
        entry.identityKey = buildBackpackIdentityKey(!entry.titleBase.isBlank() ? entry.titleBase : entry.carrierName,
                entry.size,
                entry.carrierItemId);
        entry.lastSeenAt = System.currentTimeMillis();
    }

    @Override
    protected String[] parseBackpackTitle(String title) {
        String clean = clean(title);
        Matcher matcher = BACKPACK_TITLE_PATTERN.matcher(clean);
        // The whole cleaned title must match. Group 1 is the base name and group 2 is the size
        // text, and either one being blank rejects the title.
        if (!matcher.matches()) return null;
        String base = matcher.group(1).trim();
        String size = matcher.group(2).trim();
        if (base.isBlank() || size.isBlank()) return null;
        return new String[]{base, size};
    }

    @Override
    protected BackpackCacheEntry scanBackpackScreenIfValid(AbstractContainerScreen<?> screen) {
        String title = screen.getTitle().getString();
        String[] parsed = parseBackpackTitle(title);
        if (parsed == null) return null;

        int declaredSize;
        try {
            // The size group is parsed here rather than in parseBackpackTitle, so a title that
            // matches the pattern but has no numeric size is rejected only at scan time.
            declaredSize = Integer.parseInt(parsed[1]);
        } catch (NumberFormatException e) {
            return null;
        }

        int slotCount = screen.getMenu().slots.size();
        // The last 36 menu slots are taken to be the player's 27 main and 9 hotbar slots. For
        // example, a 63-slot menu gives playerStart 27.
        int playerStart = Math.max(0, slotCount - 36);

        // Slot yang benar-benar dibuat oleh screen adalah sumber ukuran terbaik.
        int size = Math.min(Math.max(0, declaredSize), playerStart);
        // The title size is clamped to the real storage slots. A title claiming 54 on a 63-slot
        // menu yields size 27. A size of zero or less means there is no storage, so there is no
        // entry.
        if (size <= 0) return null;

        BackpackCacheEntry entry = new BackpackCacheEntry();
        entry.screenTitle = clean(title);
        entry.titleBase = parsed[0];
        entry.size = size;
        entry.inventoryStart = playerStart;
        // Storage is taken to start at menu slot 0 and run to size-1, and
        // findItemInBackpackStorage relies on the same range.
        entry.storageStart = 0;
        entry.storageEndInclusive = size - 1;
        entry.lastScannedAt = System.currentTimeMillis();

        // used counts every non-empty slot, including those skipped below for blank or meta names,
        // so usedStorageSlots can be larger than the number of slots behind the items map.
        int used = 0;
        for (int i = entry.storageStart; i <= entry.storageEndInclusive && i < playerStart; i++) {
            Slot slot = screen.getMenu().slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;

            used++;
            String key = itemKey(stack.getHoverName().getString());
            if (key.isBlank() || NameMatcher.isMetaName(key)) continue;
            // Counts are summed per name key across stacks. Stacks of 64 and 10 with the same name
            // give 74.
            entry.items.merge(key, stack.getCount(), Integer::sum);
        }
        entry.usedStorageSlots = used;
        entry.freeStorageSlots = Math.max(0, size - used);

        // The search runs only over the player part of the menu. A result below playerStart (-1)
        // means no carrier was found.
        int carrierSlot = findBackpackCarrierSlot(screen, entry.titleBase, playerStart, slotCount);
        if (carrierSlot >= playerStart) {
            // Records where the backpack item sits in the player inventory. backpackCacheKey then
            // keys the entry by slot, so identical backpacks in different slots are kept apart.
            entry.playerInventoryIndex = containerPlayerSlotToInventoryIndex(carrierSlot, playerStart, slotCount);
            int playerHotbarStart = slotCount - HOTBAR_SLOT_COUNT;
            // The hotbar index is set only when the carrier is in the last 9 menu slots. Only then
            // can openPreferredBackpack use it directly without a swap.
            if (carrierSlot >= playerHotbarStart && carrierSlot < slotCount) {
                entry.containerHotbarIndex = carrierSlot - playerHotbarStart;
            }
            ItemStack carrier = screen.getMenu().slots.get(carrierSlot).getItem();
            hydrateBackpackCarrierMetadata(entry, carrier);
        } else {
            // With no carrier, the identity is built from the title base, the size and whatever
            // carrierItemId the fresh entry holds, and the entry is still stamped as seen.
            entry.identityKey = buildBackpackIdentityKey(entry.titleBase, entry.size, entry.carrierItemId);
            entry.lastSeenAt = System.currentTimeMillis();
        }

        String cacheKey = backpackCacheKey(entry);
        // Removes other cache entries tied to the same inventory slot before this one is stored,
        // so a slot does not keep stale entries under an older key.
        pruneBackpackCacheForSlot(entry.playerInventoryIndex, cacheKey);
        BackpackCacheEntry previous = backpackCache.get(cacheKey);
        // The fingerprint leaves out both timestamps, so a rescan that changes only lastScannedAt
        // or lastSeenAt does not rewrite the saved cache.
        boolean changed = previous == null || !backpackCacheFingerprint(previous).equals(backpackCacheFingerprint(entry));
        backpackCache.put(cacheKey, entry);
        if (changed) {
            saveBackpackCache();
        }

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack cache scanned: '{}' size={} usedSlots={} freeSlots={} slot={} hotbar={} identity='{}' items={}",
                entry.debugName(), entry.size, entry.usedStorageSlots, entry.freeStorageSlots, entry.playerInventoryIndex, entry.containerHotbarIndex, entry.identityKey, entry.items);
        return entry;
    }

    @Override
    protected String backpackCacheKey(BackpackCacheEntry entry) {
        String titleKey = NameMatcher.key(entry.titleBase);
        // Gives "slot-<index>|<titleKey>|<size>" when the slot is known and
        // "title|<titleKey>|<size>" otherwise. For example, slot 12 with size 27 becomes
        // "slot-12|...|27".
        if (entry.playerInventoryIndex >= 0) return "slot-" + entry.playerInventoryIndex + "|" + titleKey + "|" + entry.size;
        return "title|" + titleKey + "|" + entry.size;
    }

    @Override
    protected String backpackCacheFingerprint(BackpackCacheEntry entry) {
        // Joins every scanned field except the timestamps. The items part comes from the map's
        // toString, so equal contents compare equal only when the map lists them in the same
        // order.
        return entry.screenTitle + "|" + entry.titleBase + "|" + entry.size + "|" + entry.inventoryStart + "|" + entry.storageStart + "|" + entry.storageEndInclusive
                + "|" + entry.usedStorageSlots + "|" + entry.freeStorageSlots
                + "|" + entry.containerHotbarIndex + "|" + entry.playerInventoryIndex
                + "|" + entry.carrierName + "|" + entry.carrierItemId + "|" + entry.identityKey
                + "|" + entry.items.toString();
    }

    @Override
    protected int findBackpackCarrierSlot(AbstractContainerScreen<?> screen, String titleBase, int playerStart, int slotCount) {
        // An item whose name key equals the title key wins at once. Otherwise the first
        // backpack-like item in menu order, main inventory before hotbar, is kept as the fallback.
        String target = itemKey(titleBase);
        int firstPlausible = -1;
        for (int i = playerStart; i < slotCount; i++) {
            ItemStack stack = screen.getMenu().slots.get(i).getItem();
            if (stack.isEmpty()) continue;
            String nameKey = itemKey(stack.getHoverName().getString());
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
            if (!target.isBlank() && nameKey.equals(target)) return i;
            if (firstPlausible == -1 && isBackpackLikeItem(stack, nameKey, id)) {
                firstPlausible = i;
            }
        }
        return firstPlausible;
    }

    @Override
    protected boolean isBackpackLikeItem(ItemStack stack, String key, String id) {
        // Passes no inventory index and known=false, so only the name and id rules below can
        // accept the stack.
        return isBackpackLikeItem(stack, key, id, -1, false);
    }

    @Override
    protected boolean isBackpackLikeItem(ItemStack stack, String key, String id, int inventoryIndex, boolean known) {
        if (stack == null || stack.isEmpty()) return false;
        if (key == null) key = "";
        if (id == null) id = "";

        // Slot dari cache/planner tetap boleh dibuka walaupun item server menghiasnya
        // dengan nama random atau lore khusus.
        if (known && inventoryIndex >= 0) return true;

        // Jalur auto-open tetap konservatif. Nama random pada item biasa TIDAK boleh lolos.
        boolean hasExplicitBackpackName = isExplicitBackpackName(key, id);
        // An explicit backpack name always passes. A numeric player head passes unless its name
        // key is on the deny list. Anything else is rejected, whatever its lore.
        boolean numericPlayerHeadCandidate = isNumericPlayerHeadBackpackCandidate(key, id);
        if (!hasExplicitBackpackName && !numericPlayerHeadCandidate) return false;
        if (!hasExplicitBackpackName && isBackpackHeuristicDeniedName(key)) return false;
        return true;
    }

    @Override
    protected boolean isNumericPlayerHeadBackpackCandidate(String key, String id) {
        if (key == null || id == null) return false;
        String trimmed = key.trim();
        String itemId = id.toLowerCase(Locale.ROOT);
        // Accepts a player head whose name key is one to three digits, such as "7" or "123".
        // "1234" or "7a" fail.
        return itemId.endsWith(":player_head") && trimmed.matches("\\d{1,3}");
    }

    @Override
    protected boolean isExplicitBackpackName(String key, String id) {
        if (key == null) key = "";
        if (id == null) id = "";
        // Only the name key is tested. "bag" and "pack" count only as whole words, so a name
        // that merely holds those letters inside a longer word is no backpack.
        return key.contains("backpack")
                || key.matches(".*\\bbag\\b.*")
                || key.contains("rucksack")
                || key.contains("knapsack")
                || key.contains("storage pouch")
                || key.matches(".*\\bpack\\b.*");
    }

    @Override
    protected boolean isKnownBackpackInventoryIndex(int inventoryIndex) {
        // Matches only entries that isBackpackCacheEntryPresent still confirms, so a slot whose
        // backpack was moved away stops counting as known.
        if (inventoryIndex < 0) return false;
        for (BackpackCacheEntry entry : backpackCache.values()) {
            if (entry != null
                    && entry.playerInventoryIndex == inventoryIndex
                    && isBackpackCacheEntryPresent(entry)) return true;
        }
        return false;
    }

    @Override
    protected BackpackCacheEntry findKnownBackpackAtInventoryIndex(int inventoryIndex) {
        // Same test as isKnownBackpackInventoryIndex, but returns the first matching entry in
        // cache iteration order.
        if (inventoryIndex < 0) return null;
        for (BackpackCacheEntry entry : backpackCache.values()) {
            if (entry != null
                    && entry.playerInventoryIndex == inventoryIndex
                    && isBackpackCacheEntryPresent(entry)) return entry;
        }
        return null;
    }

    @Override
    protected int containerPlayerSlotToInventoryIndex(int slotIndex, int playerStartSlot, int totalSlots) {
        // For a 63-slot menu, hotbarStart is 54. Menu slot 60 maps to hotbar index 6, and menu
        // slot 30 maps to MAIN_INVENTORY_FIRST_INDEX + 3. Slots below playerStart clamp to
        // MAIN_INVENTORY_FIRST_INDEX.
        int hotbarStart = totalSlots - HOTBAR_SLOT_COUNT;
        if (slotIndex >= hotbarStart && slotIndex < totalSlots) {
            return slotIndex - hotbarStart;
        }
        return MAIN_INVENTORY_FIRST_INDEX + Math.max(0, slotIndex - playerStartSlot);
    }

    @Override
    protected int inventoryIndexToInventoryScreenSlot(int inventoryIndex) {
        // Follows the vanilla player inventory menu, where hotbar 0–8 sits at menu slots 36–44 and
        // main inventory indices keep their own number. Index 3 gives 39. Indices past
        // MAIN_INVENTORY_LAST_INDEX, such as armour, give -1.
        if (inventoryIndex < 0) return -1;
        if (inventoryIndex < HOTBAR_SLOT_COUNT) return 36 + inventoryIndex;
        if (inventoryIndex <= MAIN_INVENTORY_LAST_INDEX) return inventoryIndex;
        return -1;
    }

    @Override
    protected int findTemporaryHotbarSlotForBackpack(Minecraft mc, int excludeInventoryIndex) {
        if (mc.player == null) return -1;
        Inventory inventory = mc.player.getInventory();

        // An empty hotbar slot is preferred. Otherwise any hotbar slot whose stack
        // isUnsafeHandStack does not flag is used. Otherwise the selected slot is used, which may
        // be an unsafe one.
        for (int i = 0; i < HOTBAR_SLOT_COUNT; i++) {
            // The slot that holds the backpack being shuttled is skipped in both passes, so the
            // swap never uses the backpack's own slot.
            if (i == excludeInventoryIndex) continue;
            if (inventory.getItem(i).isEmpty()) return i;
        }

        for (int i = 0; i < HOTBAR_SLOT_COUNT; i++) {
            if (i == excludeInventoryIndex) continue;
            ItemStack stack = inventory.getItem(i);
            if (!isUnsafeHandStack(stack, i)) return i;
        }

        // The selected slot is returned without checking excludeInventoryIndex or safety.
        return getSelectedSlot(inventory);
    }

    @Override
    protected boolean isGuideLikeStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String key = itemKey(stack.getHoverName().getString());
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        // Matches any name containing "guide", plus enchanted and knowledge books by id. Such
        // stacks are never picked for deposit.
        return key.contains("slimefun guide") || key.contains("guide") || id.contains("enchanted_book") || id.contains("knowledge_book");
    }

    @Override
    protected BackpackCacheEntry createBackpackCandidateFromInventory(Minecraft mc, int inventoryIndex) {
        // Indices outside 0..playerInventoryLimit give null, so callers can pass any index.
        if (mc.player == null || inventoryIndex < 0 || inventoryIndex >= playerInventoryLimit(mc)) return null;
        ItemStack stack = mc.player.getInventory().getItem(inventoryIndex);
        if (stack.isEmpty()) return null;
        String nameKey = itemKey(stack.getHoverName().getString());
        String itemId = itemIdOf(stack);
        // known=false means only the explicit-name and numeric-head rules can turn an inventory
        // stack into a preflight candidate.
        if (!isBackpackLikeItem(stack, nameKey, itemId, inventoryIndex, false)) return null;

        BackpackCacheEntry entry = new BackpackCacheEntry();
        entry.screenTitle = clean(stack.getHoverName().getString());
        entry.titleBase = entry.screenTitle.isBlank() ? "Backpack" : entry.screenTitle;
        // Size 0 and the empty range 0..-1 mark the entry as not yet scanned. The real size comes
        // from scanBackpackScreenIfValid once its screen is open.
        entry.size = 0;
        entry.inventoryStart = 0;
        entry.storageStart = 0;
        entry.storageEndInclusive = -1;
        entry.playerInventoryIndex = inventoryIndex;
        // Only indices 0–8 are hotbar slots and can be used directly. A main-inventory backpack
        // gets -1 and is opened through the swap path.
        entry.containerHotbarIndex = inventoryIndex >= 0 && inventoryIndex < HOTBAR_SLOT_COUNT ? inventoryIndex : -1;
        entry.lastScannedAt = System.currentTimeMillis();
        hydrateBackpackCarrierMetadata(entry, stack);
        return entry;
    }

    @Override
    protected List<BackpackInventoryCandidate> findBackpackInventoryCandidates(Minecraft mc) {
        List<BackpackInventoryCandidate> out = new ArrayList<>();
        if (mc == null || mc.player == null) return out;

        Inventory inventory = mc.player.getInventory();
        int limit = playerInventoryLimit(mc);
        for (int inventoryIndex = 0; inventoryIndex < limit; inventoryIndex++) {
            ItemStack stack = inventory.getItem(inventoryIndex);
            if (stack.isEmpty()) continue;
            String displayName = clean(stack.getHoverName().getString());
            String nameKey = itemKey(displayName);
            String itemId = itemIdOf(stack);
            // A slot already in the cache skips the heuristic, so a scanned backpack whose name
            // does not look like one still counts.
            boolean known = findKnownBackpackAtInventoryIndex(inventoryIndex) != null;
            boolean explicit = isExplicitBackpackName(nameKey, itemId);
            boolean numericPlayerHead = isNumericPlayerHeadBackpackCandidate(nameKey, itemId);
            if (!known && !isBackpackLikeItem(stack, nameKey, itemId, inventoryIndex, false)) continue;
            // The reason label takes the first match in the order known-cache, explicit-name,
            // numeric-player-head, heuristic, and is used only in logs and summaries.
            String reason = known ? "known-cache" : (explicit ? "explicit-name" : (numericPlayerHead ? "numeric-player-head" : "heuristic"));
            out.add(new BackpackInventoryCandidate(inventoryIndex, displayName, nameKey, itemId, known, explicit, numericPlayerHead, reason));
        }
        return out;
    }

    @Override
    protected String backpackCandidateSummary(Minecraft mc) {
        List<BackpackInventoryCandidate> candidates = findBackpackInventoryCandidates(mc);
        if (candidates.isEmpty()) return "none";
        StringBuilder out = new StringBuilder();
        for (BackpackInventoryCandidate candidate : candidates) {
            if (out.length() > 0) out.append(", ");
            // Each candidate is written as "#<index>=<name>(<reason>)", and candidates are
            // separated by commas.
            out.append("#").append(candidate.inventoryIndex)
                    .append("=").append(candidate.displayName)
                    .append("(").append(candidate.reason).append(")");
        }
        return out.toString();
    }

    @Override
    protected int findNextBackpackCandidateInventoryIndex(Minecraft mc) {
        List<BackpackInventoryCandidate> candidates = findBackpackInventoryCandidates(mc);
        if (candidates.isEmpty()) return -1;

        // Cached backpacks are offered first. Both passes skip slots already scanned or failed
        // this job, so the second pass yields only uncached candidates and logs which one it
        // picked.
        for (BackpackInventoryCandidate candidate : candidates) {
            if (!candidate.known) continue;
            if (backpackPreflightScannedSlots.contains(candidate.inventoryIndex)) continue;
            if (backpackFailedAutoOpenSlots.contains(candidate.inventoryIndex)) continue;
            return candidate.inventoryIndex;
        }

        for (BackpackInventoryCandidate candidate : candidates) {
            if (backpackPreflightScannedSlots.contains(candidate.inventoryIndex)) continue;
            if (backpackFailedAutoOpenSlots.contains(candidate.inventoryIndex)) continue;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack preflight candidate slot={} name='{}' id={} reason={}",
                    candidate.inventoryIndex, candidate.displayName, candidate.itemId, candidate.reason);
            return candidate.inventoryIndex;
        }
        return -1;
    }

    @Override
    protected boolean hasUnscannedBackpackCandidate(Minecraft mc) {
        if (!isBackpackCacheEnabled()) return false;
        return findNextBackpackCandidateInventoryIndex(mc) >= 0;
    }

    @Override
    protected void prepareBackpackPreflight() {
        // Clears all per-job preflight bookkeeping. This must run before the first
        // startNextBackpackPreflightScan of a job, or slots from the last job stay skipped.
        backpackPreflightScannedSlots.clear();
        backpackPreflightStarted = false;
        backpackPreflightCompletedThisJob = false;
        backpackFailedAutoOpenSlots.clear();
        if (isBackpackCacheEnabled()) {
            // Stale entries are pruned against the current inventory before candidates are
            // counted, so the log and the first pick reflect what the player carries now.
            pruneStaleBackpackCacheAgainstInventory();
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack preflight prepared. Cache entries={} inventoryCandidates={}",
                    backpackCache.size(), backpackCandidateSummary(Minecraft.getInstance()));
        }
        backpackPreflightPending = isBackpackCacheEnabled();
    }

    @Override
    protected boolean startNextBackpackPreflightScan(Minecraft mc) {
        // Refuses while a scan is already running or any transfer is active, because the single
        // backpackTransferState slot would be overwritten.
        if (!isBackpackCacheEnabled() || backpackPreflightStarted || backpackTransferState != null) return false;

        int invIndex = findNextBackpackCandidateInventoryIndex(mc);
        if (invIndex < 0) {
            return false;
        }

        BackpackCacheEntry knownEntry = findKnownBackpackAtInventoryIndex(invIndex);
        BackpackCacheEntry entry = knownEntry != null ? knownEntry : createBackpackCandidateFromInventory(mc, invIndex);
        // A slot that cannot become an entry is marked as scanned so it is not picked again. The
        // result then says whether other candidates remain, without starting a transfer.
        if (entry == null) {
            backpackPreflightScannedSlots.add(invIndex);
            return hasUnscannedBackpackCandidate(mc);
        }

        BackpackTransferState state = new BackpackTransferState();
        state.type = BackpackTransferType.SCAN;
        state.itemName = "";
        state.minQty = 0;
        state.desiredQty = 0;
        state.startPlayerCount = 0;
        // The known entry or the new candidate becomes preferred, and processBackpackTransfer
        // opens that backpack on the next tick.
        state.preferred = entry;
        state.reason = "job-start-preflight";
        // Stores the slot so finalizeBackpackTransferAfterRestore can mark it scanned, or failed,
        // when the scan ends.
        state.originalBackpackInventoryIndex = invIndex;
        backpackTransferState = state;
        backpackPreflightStarted = true;
        chat("§b[TalrolixMod] 🎒 Scan Backpack awal: slot inventory §f" + invIndex);
        return true;
    }

    @Override
    protected boolean isBackpackRetrieveBlockedForJob(String itemName) {
        String key = itemKey(itemName);
        // Uses the same itemKey form as blockBackpackRetrieveForJob. A blank key is never blocked.
        return !key.isBlank() && backpackRetrieveBlockedThisJob.contains(key);
    }

    @Override
    protected void blockBackpackRetrieveForJob(String itemName, String reason) {
        String key = itemKey(itemName);
        if (key.isBlank()) return;
        // The failure count keeps growing, but the warning is logged only on the first block and
        // while failures ≤ 2. A third failure of an already blocked item is silent.
        int failures = backpackRetrieveFailureCountThisJob.merge(key, 1, Integer::sum);
        boolean newlyBlocked = backpackRetrieveBlockedThisJob.add(key);
        if (newlyBlocked || failures <= 2) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack retrieve circuit-breaker: item='{}' blocked for this job. failures={} reason={}",
                    clean(itemName), failures, reason);
        }
    }

    @Override
    protected boolean isBackpackRetrieveCapacityFailure(String reason) {
        // These reason fragments, in both languages, mark a capacity or sync problem.
        // finalizeBackpackTransferAfterRestore leaves such items unblocked so they can be retried
        // later; "timeout" is the reason processBackpackTransfer gives.
        String r = clean(reason).toLowerCase(Locale.ROOT);
        return r.contains("inventory player penuh")
                || r.contains("semua backpack kandidat penuh")
                || r.contains("tidak aman")
                || r.contains("no safe")
                || r.contains("cannot accept")
                || r.contains("tidak mengubah inventory")
                || r.contains("timeout");
    }

    @Override
    protected boolean shouldMarkBackpackItemUnavailable(String reason) {
        // These fragments mean that the item is missing or the wrong backpack opened. Such a
        // failed retrieve marks the cached item unavailable and blocks it for the job.
        String r = clean(reason).toLowerCase(Locale.ROOT);
        return r.contains("item tidak ada")
                || r.contains("item not found")
                || r.contains("opened different backpack");
    }

    @Override
    protected BackpackNeed firstBackpackNeed(Map<String, Integer> pulls, Map<String, Integer> missingRaw, boolean requiredRawOnly) {
        if (pulls == null || pulls.isEmpty()) return null;
        for (Map.Entry<String, Integer> entry : pulls.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0) continue;
            String key = itemKey(entry.getKey());
            if (key.isBlank()) continue;
            if (isBackpackRetrieveBlockedForJob(entry.getKey())) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack-first skip '{}' karena retrieve sudah gagal/blocked untuk job ini.", clean(entry.getKey()));
                continue;
            }
            boolean requiredRaw = isRequiredRawKey(key, missingRaw);
            if (requiredRawOnly && !requiredRaw) continue;
            if (findBackpackWithItem(entry.getKey(), entry.getValue(), false) != null) {
                return new BackpackNeed(entry.getKey(), entry.getValue());
            }
        }
        return null;
    }

    @Override
    protected BackpackCacheEntry findBackpackWithItem(String itemName, int minQty, boolean requireOpenable) {
        if (backpackCache.isEmpty()) return null;
        // Pruning runs before every lookup so entries for backpacks no longer in the inventory are
        // not chosen.
        pruneStaleBackpackCacheAgainstInventory();
        String key = itemKey(itemName);
        if (key.isBlank() || backpackRetrieveBlockedThisJob.contains(key)) return null;
        BackpackCacheEntry best = null;
        int bestCount = 0;
        for (BackpackCacheEntry entry : backpackCache.values()) {
            if (entry == null || entry.items == null) continue;
            if (!isBackpackCacheEntryPresent(entry)) continue;
            // With requireOpenable only hotbar backpacks count, since those can be used without a
            // swap.
            if (requireOpenable && entry.containerHotbarIndex < 0) continue;
            int count = entry.items.getOrDefault(key, 0);
            if (count <= 0) continue;
            // With m = max(1, minQty), a backpack that meets m replaces one that does not, and a
            // larger count replaces a smaller one unless that would drop below m. For m=10 and
            // counts 4, 12 and 30 in that order, the best goes 4, then 12, then 30.
            if (best == null || (bestCount < Math.max(1, minQty) && count >= Math.max(1, minQty)) || (count > bestCount && !(bestCount >= Math.max(1, minQty) && count < Math.max(1, minQty)))) {
                best = entry;
                bestCount = count;
            }
        }
        return best;
    }

    @Override
    protected InventoryDepositCandidate findSafeInventoryDepositCandidate(Set<String> excludeKeys, boolean allowProtectedFallback) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        InventoryDepositCandidate fallback = null;
        Inventory inventory = mc.player.getInventory();
        int limit = Math.min(BACKPACK_PLAYER_INVENTORY_LIMIT, inventory.getContainerSize());
        // The scan starts at MAIN_INVENTORY_FIRST_INDEX, so hotbar stacks are never offered for
        // deposit.
        for (int inventoryIndex = MAIN_INVENTORY_FIRST_INDEX; inventoryIndex < limit; inventoryIndex++) {
            ItemStack stack = inventory.getItem(inventoryIndex);
            if (stack.isEmpty()) continue;
            String key = itemKey(stack.getHoverName().getString());
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
            if (key.isBlank()) continue;
            if (excludeKeys != null && excludeKeys.contains(key)) continue;
            if (isGuideLikeStack(stack)) continue;
            if (isBackpackLikeItem(stack, key, id)) continue;

            InventoryDepositCandidate candidate = new InventoryDepositCandidate(clean(stack.getHoverName().getString()), key, stack.getCount(), inventoryIndex);
            // The first unprotected stack is returned at once. A protected stack is kept only as a
            // fallback when allowProtectedFallback is set.
            if (!backpackProtectedKeys.contains(key)) return candidate;
            if (allowProtectedFallback && fallback == null) fallback = candidate;
        }
        return fallback;
    }

    @Override
    protected boolean startBackpackWorkspaceDeposit(Minecraft mc, String reason, Set<String> excludeKeys) {
        return startBackpackWorkspaceDeposit(mc, reason, excludeKeys, null);
    }

    @Override
    protected boolean startBackpackWorkspaceDeposit(Minecraft mc, String reason, Set<String> excludeKeys, Set<String> excludeBackpackKeys) {
        if (!isBackpackDepositEnabled() || mc.player == null) return false;
        // The protected fallback is off here, so protected items are never moved just to make
        // room.
        InventoryDepositCandidate candidate = findSafeInventoryDepositCandidate(excludeKeys, false);
        if (candidate == null) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack workspace deposit: tidak ada stack aman untuk dikosongkan. denyKeys={}", excludeKeys);
            return false;
        }
        return beginBackpackWorkspaceDepositCandidate(mc, candidate, reason, excludeBackpackKeys, false);
    }

    @Override
    protected InventoryDepositCandidate findExactMainInventoryDepositCandidate(String itemName) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return null;
        // Sums every matching main-inventory stack. The first stack gives the index and display
        // name, so the candidate's count is the full movable total, not one stack.
        String wanted = itemKey(itemName);
        if (wanted.isBlank()) return null;

        Inventory inventory = mc.player.getInventory();
        int limit = Math.min(BACKPACK_PLAYER_INVENTORY_LIMIT, inventory.getContainerSize());
        int firstIndex = -1;
        int totalMovable = 0;
        String displayName = clean(itemName);
        for (int inventoryIndex = MAIN_INVENTORY_FIRST_INDEX; inventoryIndex < limit; inventoryIndex++) {
            ItemStack stack = inventory.getItem(inventoryIndex);
            if (stack.isEmpty()) continue;
            String key = itemKey(stack.getHoverName().getString());
            if (!key.equals(wanted)) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
            if (isGuideLikeStack(stack) || isBackpackLikeItem(stack, wanted, id)) continue;
            if (firstIndex < 0) {
                firstIndex = inventoryIndex;
                displayName = clean(stack.getHoverName().getString());
            }
            totalMovable += stack.getCount();
        }
        if (firstIndex < 0 || totalMovable <= 0) return null;
        return new InventoryDepositCandidate(displayName, wanted, totalMovable, firstIndex);
    }

    @Override
    protected boolean startBackpackWorkspaceDepositExactItem(Minecraft mc, String itemName, String reason) {
        if (!isBackpackDepositEnabled() || mc == null || mc.player == null) return false;
        InventoryDepositCandidate candidate = findExactMainInventoryDepositCandidate(itemName);
        if (candidate == null) return false;
        // Passes protectedOutputStaging=true, which the deposit start only logs. No excluded
        // backpacks are passed.
        return beginBackpackWorkspaceDepositCandidate(mc, candidate, reason, null, true);
    }

    @Override
    protected boolean beginBackpackWorkspaceDepositCandidate(Minecraft mc, InventoryDepositCandidate candidate, String reason, Set<String> excludeBackpackKeys, boolean protectedOutputStaging) {
        // Workspace deposit selalu membawa seluruh jumlah item sejenis.
        int totalCount = Math.max(candidate.count, getMovablePlayerInventoryCount(candidate.itemName));
        // Raises the count to the full movable total. A 32-item candidate stack with 96 movable
        // becomes a 96-item batch.
        InventoryDepositCandidate batchCandidate = new InventoryDepositCandidate(candidate.itemName, candidate.itemKey, totalCount, candidate.inventoryIndex);

        BackpackCacheEntry entry = findBestBackpackForDeposit(batchCandidate.itemName, batchCandidate.count, excludeBackpackKeys);
        // With no cached backpack that has room, the deposit still goes ahead if a backpack screen
        // is already open; then it runs into that screen and preferred is null.
        if (entry == null && !(mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open))) {
            TalrolixAutoMod.LOGGER.warn(
                    "[TalrolixMod] Backpack workspace batch deposit: tidak ada backpack yang diperkirakan punya ruang untuk '{}' total={}x. exclude={}",
                    batchCandidate.itemName, batchCandidate.count, excludeBackpackKeys);
            return false;
        }

        BackpackTransferState state = createBackpackDepositState(batchCandidate, entry, reason, false);
        // Only move stacks from the main inventory, never from the hotbar.
        state.mainInventoryOnlyDeposit = true;
        // Replaces the full-inventory count set by createBackpackDepositState with the movable
        // count. processBackpackDepositInOpenScreen measures main-inventory-only progress with
        // getMovablePlayerInventoryCount, so both sides must use the same count.
        state.startPlayerCount = totalCount;
        state.lastObservedPlayerCount = totalCount;
        if (excludeBackpackKeys != null) {
            // Excluded backpacks are pre-marked as tried, so switchDepositToNextBackpack never
            // falls back to them.
            state.triedBackpackKeys.addAll(excludeBackpackKeys);
        }
        backpackTransferState = state;
        // Any other screen is closed so the next tick can open the backpack. An open backpack
        // screen is kept so the deposit can start in it at once.
        if (mc.screen != null && !(mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open))) {
            closeScreenByMod(mc);
        }
        TalrolixAutoMod.LOGGER.info(
                "[TalrolixMod] Backpack workspace batch deposit started item='{}' total={} invIndex={} backpack='{}' freeSlots={} protectedOutputStaging={} reason={}",
                batchCandidate.itemName, batchCandidate.count, batchCandidate.inventoryIndex, entry != null ? entry.debugName() : "current-open",
                entry != null ? estimateBackpackFreeSlots(entry) : -1, protectedOutputStaging, reason);
        chat("§b[TalrolixMod] 🎒 Inventory penuh. Simpan semua item sejenis ke Backpack: §f" + clean(batchCandidate.itemName) + " §7(total " + batchCandidate.count + "x)");
        // Gives six ticks before processBackpackTransfer acts on the new state.
        tickCooldown = 6;
        return true;
    }

    @Override
    protected BackpackTransferState createBackpackDepositState(InventoryDepositCandidate candidate, BackpackCacheEntry entry, String reason, boolean finishJobAfter) {
        BackpackTransferState state = new BackpackTransferState();
        state.type = BackpackTransferType.DEPOSIT;
        state.itemName = candidate.itemName;
        // minQty here is the number of items to move, at least 1. A retrieve instead stores the
        // target inventory total.
        state.minQty = Math.max(1, candidate.count);
        state.desiredQty = state.minQty;
        state.startPlayerCount = getPlayerInventoryCount(candidate.itemName);
        state.lastObservedPlayerCount = state.startPlayerCount;
        state.preferred = entry;
        state.reason = reason;
        state.finishJobAfter = finishJobAfter;
        return state;
    }

    @Override
    protected boolean startBackpackRetrieve(Minecraft mc, String itemName, int qty, String reason, boolean requiredForJob) {
        if (!isBackpackRetrieveEnabled()) return false;
        if (isBackpackRetrieveBlockedForJob(itemName)) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack retrieve skipped: '{}' blocked for current job. reason={}",
                    clean(itemName), reason);
            return false;
        }
        // Items whose plan prefetch is not allowed may be pulled only when the job needs them, and
        // then one at a time (see below).
        boolean highRiskJustInTime = !isBackpackPlanPrefetchAllowed(itemName);
        if (highRiskJustInTime && !requiredForJob) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod-AUDIT] Backpack retrieve denied for non-required high-risk item '{}'. reason={} policy=just-in-time-only", clean(itemName), reason);
            return false;
        }

        // For example, 5 in the inventory and qty 12 give need 7. Holding 12 or more returns false
        // without starting anything.
        int already = getPlayerInventoryCount(itemName);
        int desiredTotal = Math.max(1, qty);
        if (already >= desiredTotal) return false;
        int need = desiredTotal - already;

        int playerAcceptCapacity = getPlayerAcceptCapacityForItem(itemName);
        if (playerAcceptCapacity <= 0) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack retrieve capacity blocked by full inventory for '{}' (already={}, requested={}, reason={}). Trying workspace deposit instead of blocking item.",
                    clean(itemName), already, desiredTotal, reason);
            // A true result means a workspace deposit was started in place of this retrieve, so
            // the caller must not treat the item as retrieved.
            if (freeWorkspaceSlotForRetrieve(mc, itemName, desiredTotal, reason, requiredForJob)) return true;
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack retrieve postponed: no safe item could be deposited to free workspace for '{}'.",
                    clean(itemName));
            return false;
        }
        // Limits the pull to what the inventory can take. A need of 7 with room for 4 becomes 4.
        need = Math.min(need, playerAcceptCapacity);
        if (highRiskJustInTime) {
            // High-risk items are pulled just in time, one at a time.
            need = Math.min(need, 1);
        }

        BackpackCacheEntry entry = findBackpackWithItem(itemName, 1, false);
        if (entry == null) return false;
        int cachedAvailable = Math.max(0, entry.items.getOrDefault(itemKey(itemName), 0));
        // With need 4 and 2 cached, the pull is 2. With nothing cached it stays at 4, and it is
        // never below 1. retrieveQty then adds what is already held, so 5 + 2 gives a target of 7.
        int pullTarget = Math.max(1, Math.min(need, cachedAvailable > 0 ? cachedAvailable : need));
        int retrieveQty = already + pullTarget;

        BackpackTransferState state = new BackpackTransferState();
        state.type = BackpackTransferType.RETRIEVE;
        state.itemName = itemName;
        // minQty is the absolute inventory total that processBackpackRetrieveInOpenScreen waits
        // for. desiredQty is only the amount pulled now.
        state.minQty = retrieveQty;
        state.desiredQty = pullTarget;
        state.startPlayerCount = already;
        state.reason = reason;
        state.preferred = entry;
        state.finishJobAfter = false;
        backpackTransferState = state;

        // Closes any screen that is not a backpack so the next tick can open the preferred
        // backpack. An open backpack screen is left open.
        if (mc.screen != null && !(mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open))) {
            closeScreenByMod(mc);
        }
        chat("§b[TalrolixMod] 🎒 Mengambil dari Backpack: §f" + clean(itemName) + " §7(+" + pullTarget + "x, target inv " + (retrieveQty) + "x)");
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack retrieve started item='{}' pullNow={} targetInventory={} reason={} preferred={}",
                itemName, pullTarget, retrieveQty, reason, entry.debugName());
        tickCooldown = 6;
        return true;
    }

    @Override
    protected boolean canStartFinalBackpackDeposit(Minecraft mc) {
        if (!isBackpackDepositEnabled() || mc.player == null) return false;
        int have = getPlayerInventoryCount(targetItem);
        if (have <= 0) return false;
        // Deposits the target amount but no more than held. With a target of 64 and 20 held, 20 is
        // deposited. Returns false when nothing is held.
        int qty = Math.min(Math.max(1, targetQuantity), have);
        BackpackCacheEntry entry = findBestBackpackForDeposit(targetItem, qty, null);
        if (entry == null && !(mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open))) return false;

        BackpackTransferState state = new BackpackTransferState();
        state.type = BackpackTransferType.DEPOSIT;
        state.itemName = targetItem;
        state.minQty = qty;
        state.desiredQty = state.minQty;
        state.startPlayerCount = have;
        state.preferred = entry;
        state.reason = "final-output";
        // finishJobAfter makes finalizeBackpackTransferAfterRestore end the job after this
        // deposit, whether it succeeded or not.
        state.finishJobAfter = true;
        backpackTransferState = state;
        return true;
    }

    @Override
    protected int estimateBackpackUsedSlots(BackpackCacheEntry entry) {
        if (entry == null) return 0;
        // Uses the scanned used count first, then size minus free slots, and only then a guess at
        // 64 per stack. A usedStorageSlots of 0 falls through to the later steps.
        if (entry.usedStorageSlots > 0) return entry.usedStorageSlots;
        if (entry.freeStorageSlots >= 0 && entry.size > 0) return Math.max(0, entry.size - entry.freeStorageSlots);
        if (entry.items == null || entry.items.isEmpty()) return 0;
        int used = 0;
        for (int count : entry.items.values()) {
            if (count <= 0) continue;
            // The guess rounds up per item. 130 items take ceil(130/64) = 3 slots.
            used += (int) Math.ceil(count / 64.0);
        }
        return used;
    }

    @Override
    protected int estimateBackpackFreeSlots(BackpackCacheEntry entry) {
        if (entry == null) return 0;
        // A negative freeStorageSlots means unknown. If the size is unknown too, one free slot is
        // assumed, so an unscanned candidate still looks able to take a deposit.
        if (entry.freeStorageSlots >= 0) return entry.freeStorageSlots;
        int total = entry.size > 0 ? entry.size : Math.max(0, entry.storageEndInclusive - entry.storageStart + 1);
        if (total <= 0) return 1;
        return Math.max(0, total - estimateBackpackUsedSlots(entry));
    }

    @Override
    protected int estimateBackpackAccepts(BackpackCacheEntry entry, String itemName, int qty) {
        if (entry == null || !isBackpackCacheEntryPresent(entry)) return 0;
        String key = itemKey(itemName);
        int stack = getKnownItemMaxStackSize(itemName);
        int existing = entry.items != null ? entry.items.getOrDefault(key, 0) : 0;
        // The room left in the last partial stack, with 64 per stack. 100 existing leaves 28, 128
        // existing leaves 0 (the outer % turns 64 into 0), and 0 existing leaves none.
        int mergeSpace = existing > 0 ? ((stack - (existing % stack)) % stack) : 0;
        int freeSpace = estimateBackpackFreeSlots(entry) * stack;
        int total = mergeSpace + freeSpace;
        // With 28 merge room and 3 free slots of 64, the total is 220. qty 50 gives 50, and a qty
        // of zero or less returns the full 220.
        return qty <= 0 ? total : Math.min(qty, total);
    }

    @Override
    protected int getKnownItemMaxStackSize(String itemName) {
        // The max stack size comes from the first stack with the same name key, first in the
        // player inventory and then in the open screen's menu. Failing both, single-craft outputs
        // get 1 and others 64.
        String key = itemKey(itemName);
        if (key.isBlank()) return 64;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            Inventory inventory = mc.player.getInventory();
            for (int i = 0; i < Math.min(BACKPACK_PLAYER_INVENTORY_LIMIT, inventory.getContainerSize()); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty() && itemKey(stack.getHoverName().getString()).equals(key)) {
                    return Math.max(1, stack.getMaxStackSize());
                }
            }
        }
        if (mc != null && mc.screen instanceof AbstractContainerScreen<?> screen) {
            for (Slot slot : screen.getMenu().slots) {
                ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && itemKey(stack.getHoverName().getString()).equals(key)) {
                    return Math.max(1, stack.getMaxStackSize());
                }
            }
        }
        return isSingleCraftOnlyOutput(itemName) ? 1 : 64;
    }

    @Override
    protected String safeBackpackKey(BackpackCacheEntry entry) {
        return entry == null ? "" : backpackCacheKey(entry);
    }

    @Override
    protected BackpackCacheEntry findBestBackpackForDeposit(String itemName, int qty, Set<String> excludeCacheKeys) {
        pruneStaleBackpackCacheAgainstInventory();
        BackpackCacheEntry best = null;
        int bestFree = Integer.MAX_VALUE;
        int bestCapacity = -1;
        for (BackpackCacheEntry entry : backpackCache.values()) {
            if (entry == null || !isBackpackCacheEntryPresent(entry)) continue;
            String key = safeBackpackKey(entry);
            if (excludeCacheKeys != null && excludeCacheKeys.contains(key)) continue;
            // Backpacks that are estimated to take nothing are skipped.
            int capacity = estimateBackpackAccepts(entry, itemName, qty);
            if (capacity <= 0) continue;
            // Picks the smallest free-slot count. For example, backpacks with 2 and 5 free slots
            // give the one with 2, if it can take the item.
            int free = estimateBackpackFreeSlots(entry);
            // Prefer the fullest backpack that can still take the item; ties go to
            // the larger capacity, then to the smaller cache key.
            if (best == null
                    || free < bestFree
                    || (free == bestFree && capacity > bestCapacity)
                    || (free == bestFree && capacity == bestCapacity && safeBackpackKey(entry).compareTo(safeBackpackKey(best)) < 0)) {
                best = entry;
                bestFree = free;
                bestCapacity = capacity;
            }
        }
        return best;
    }

    @Override
    protected BackpackCacheEntry findBestOpenableBackpack() {
        pruneStaleBackpackCacheAgainstInventory();
        BackpackCacheEntry best = null;
        // Starts below every possible free count, so the first present entry always becomes the
        // candidate.
        int bestFree = -1;
        for (BackpackCacheEntry entry : backpackCache.values()) {
            if (entry == null || !isBackpackCacheEntryPresent(entry)) continue;
            int free = estimateBackpackFreeSlots(entry);
            // Prefer backpacks already in the hotbar, then the least-full one.
            if (best == null
                    || (entry.containerHotbarIndex >= 0 && best.containerHotbarIndex < 0)
                    || ((entry.containerHotbarIndex >= 0) == (best.containerHotbarIndex >= 0) && free > bestFree)) {
                best = entry;
                bestFree = free;
            }
        }
        return best;
    }

    @Override
    protected void processBackpackTransfer(Minecraft mc) {
        BackpackTransferState state = backpackTransferState;
        if (state == null) return;
        // waitTicks rises on every call, whatever the stage. Past BACKPACK_TRANSFER_MAX_TICKS the
        // transfer ends with "timeout", which counts as a capacity failure, so the item stays
        // retryable.
        if (state.waitTicks++ > BACKPACK_TRANSFER_MAX_TICKS) {
            finishBackpackTransfer(mc, false, "timeout");
            return;
        }

        // While the backpack is being moved back from its shuttle slot, no other step runs.
        if (state.restoringBackpack) {
            processBackpackRestore(mc, state);
            return;
        }

        Screen screen = mc.screen;
        // An inventory screen is treated as part of the swap only when the state asked for it.
        // Otherwise it is closed by the branch below.
        if (screen instanceof InventoryScreen inv && state.openingViaInventorySwap) {
            processBackpackInventorySwapOpen(mc, inv, state);
            return;
        }

        if (screen instanceof AbstractContainerScreen<?> backpack && isBackpackScreen(backpack)) {
            state.waitingForOpen = false;
            state.openWaitTicks = 0;
            // The screen is rescanned on every tick it is open, so capacity checks work on live
            // contents rather than the cached entry.
            BackpackCacheEntry scanned = scanBackpackScreenIfValid(backpack);
            if (scanned != null) {
                // Scans skip the identity check because they accept any backpack. For transfers, a
                // mismatch invalidates the expected entry. The finish reason contains "opened
                // different backpack", so a retrieve also marks the item unavailable.
                if (state.type != BackpackTransferType.SCAN
                        && state.preferred != null
                        && !isSameBackpackIdentity(state.preferred, scanned)) {
                    invalidateBackpackCacheEntry(state.preferred,
                            "opened different backpack: expected=" + state.preferred.debugName() + ", actual=" + scanned.debugName());
                    finishBackpackTransfer(mc, false, "opened different backpack screen");
                    return;
                }
                // A backpack shuttled through the hotbar was scanned at its temporary hotbar slot.
                // That key is dropped and the entry is stored under its main-inventory slot, where
                // the restore will put it back.
                if (state.restoreBackpackAfterTransfer && state.originalBackpackInventoryIndex >= MAIN_INVENTORY_FIRST_INDEX) {
                    String temporaryKey = backpackCacheKey(scanned);
                    backpackCache.remove(temporaryKey);

                    scanned.playerInventoryIndex = state.originalBackpackInventoryIndex;
                    scanned.containerHotbarIndex = -1;
                    backpackCache.put(backpackCacheKey(scanned), scanned);
                    saveBackpackCache();
                }
                // Later capacity estimates in this transfer use the fresh scan, not the older
                // cached entry.
                state.preferred = scanned;
            }
            if (state.type == BackpackTransferType.SCAN) {
                finishBackpackTransfer(mc, scanned != null, scanned != null ? "preflight scan complete" : "not a backpack screen");
            } else if (state.type == BackpackTransferType.RETRIEVE) {
                processBackpackRetrieveInOpenScreen(mc, backpack, state);
            } else {
                processBackpackDepositInOpenScreen(mc, backpack, state);
            }
            return;
        }

        // Any non-backpack screen is closed first, and the backpack is opened only on a later tick
        // with no screen.
        if (screen != null) {
            closeScreenByMod(mc);
            tickCooldown = 2;
            return;
        }

        if (state.waitingForOpen) {
            state.openWaitTicks++;
            // Waits up to 20 ticks after the use click for the screen to appear, then tries to
            // open again. openPreferredBackpack limits how many times that can happen.
            if (state.openWaitTicks <= 20) {
                tickCooldown = 1;
                return;
            }
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack open wait timeout for '{}', retrying open attempt #{}",
                    state.preferred != null ? state.preferred.debugName() : "?", state.openRetries + 1);
            state.waitingForOpen = false;
            state.openWaitTicks = 0;
        }

        if (!openPreferredBackpack(mc, state)) {
            finishBackpackTransfer(mc, false, "backpack tidak bisa dibuka otomatis");
            return;
        }
        tickCooldown = 1;
    }

    @Override
    protected boolean openPreferredBackpack(Minecraft mc, BackpackTransferState state) {
        if (mc.player == null || mc.gameMode == null) return false;
        // With no preferred entry, falls back to the best openable cached backpack.
        BackpackCacheEntry entry = state.preferred != null ? state.preferred : findBestOpenableBackpack();
        if (entry == null) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Tidak ada backpack cache/candidate yang bisa dibuka.");
            return false;
        }
        if (!isBackpackCacheEntryPresent(entry)) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack candidate tidak lagi ada/valid sebelum dibuka: '{}' slot={}",
                    entry.debugName(), entry.playerInventoryIndex);
            return false;
        }
        // Counts every attempt, including the first, so BACKPACK_MAX_OPEN_RETRIES is the total
        // number of tries.
        if (state.openRetries++ >= BACKPACK_MAX_OPEN_RETRIES) return false;

        // Recorded only once per state, clamped to 0–8, so restoreSafeHandAfterBackpackTransfer
        // returns to the slot selected before the first open.
        if (state.previousSelectedHotbar < 0 && mc.player != null) {
            state.previousSelectedHotbar = Math.max(0, Math.min(8, getSelectedSlot(mc.player.getInventory())));
        }

        // A backpack that is not in the hotbar is opened through the swap path. A known
        // main-inventory slot takes the swap; an unknown slot fails.
        if (entry.containerHotbarIndex < 0 && (entry.playerInventoryIndex < 0 || entry.playerInventoryIndex >= MAIN_INVENTORY_FIRST_INDEX)) {
            if (entry.playerInventoryIndex >= MAIN_INVENTORY_FIRST_INDEX) {
                int temporaryHotbar = findTemporaryHotbarSlotForBackpack(mc, entry.playerInventoryIndex);
                if (temporaryHotbar < 0) {
                    TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Tidak ada hotbar shuttle yang aman untuk membuka backpack dari inventory.");
                    return false;
                }

                state.preferred = entry;
                state.originalBackpackInventoryIndex = entry.playerInventoryIndex;
                state.shuttleHotbarIndex = temporaryHotbar;
                // Whether the shuttle slot was empty decides if the swap needs two clicks or a
                // third to put the displaced item back.
                state.tempHotbarWasEmpty = mc.player.getInventory().getItem(temporaryHotbar).isEmpty();
                state.swapSourceSlot = inventoryIndexToInventoryScreenSlot(entry.playerInventoryIndex);
                state.swapDestSlot = inventoryIndexToInventoryScreenSlot(temporaryHotbar);
                state.swapStage = 0;
                state.openingViaInventorySwap = true;
                state.restoreBackpackAfterTransfer = true;

                // Only opens the inventory screen. The clicks run on later ticks in
                // processBackpackInventorySwapOpen, two ticks apart.
                mc.setScreen(new InventoryScreen(mc.player));

                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Membuka Backpack '{}' dari inventory index {} via temporary hotbar {}",
                        entry.debugName(), entry.playerInventoryIndex, temporaryHotbar);
                return true;
            }

            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack cache tidak memiliki lokasi player inventory yang valid. Entry={}", entry.debugName());
            return false;
        }

        Inventory inventory = mc.player.getInventory();
        // A hotbar backpack is selected and used with the main hand. The index is clamped to 0–8
        // because setSelectedSlot takes only hotbar slots.
        int slot = entry.containerHotbarIndex >= 0 ? entry.containerHotbarIndex : entry.playerInventoryIndex;
        slot = Math.max(0, Math.min(8, slot));
        setSelectedSlot(inventory, slot);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        state.waitingForOpen = true;
        state.openWaitTicks = 0;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Membuka Backpack '{}' via hotbar {}", entry.debugName(), slot);
        return true;
    }

    @Override
    protected void processBackpackInventorySwapOpen(Minecraft mc, InventoryScreen screen, BackpackTransferState state) {
        int containerId = screen.getMenu().containerId;
        if (state.swapSourceSlot < 0 || state.swapDestSlot < 0) {
            finishBackpackTransfer(mc, false, "slot swap backpack tidak valid");
            return;
        }

        // Click 1 picks up the backpack from its main-inventory slot onto the cursor.
        if (state.swapStage == 0) {
            sendContainerClick(mc, containerId, state.swapSourceSlot, 0, ContainerInput.PICKUP);
            state.swapStage = 1;
            tickCooldown = 2;
            return;
        }

        if (state.swapStage == 1) {
            // Click 2 puts the backpack into the shuttle slot. If that slot held a stack, the
            // stack is now on the cursor.
            sendContainerClick(mc, containerId, state.swapDestSlot, 0, ContainerInput.PICKUP);
            state.swapStage = state.tempHotbarWasEmpty ? 3 : 2;
            tickCooldown = 2;
            return;
        }

        if (state.swapStage == 2) {
            // Click 3, only when the shuttle slot was occupied, puts the displaced stack into the
            // backpack's old slot so the cursor ends empty.
            sendContainerClick(mc, containerId, state.swapSourceSlot, 0, ContainerInput.PICKUP);
            state.swapStage = 3;
            tickCooldown = 2;
            return;
        }

        // Closes the inventory, selects the shuttle slot and uses the backpack.
        // backpackMovedToHotbar tells finishBackpackTransfer that a restore is owed.
        closeScreenByMod(mc);
        setSelectedSlot(mc.player.getInventory(), Math.max(0, Math.min(8, state.shuttleHotbarIndex)));
        state.openingViaInventorySwap = false;
        state.backpackMovedToHotbar = true;
        state.swapStage = 0;

        if (mc.gameMode != null && mc.player != null) {
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            state.waitingForOpen = true;
            state.openWaitTicks = 0;
        }

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack temporary swap selesai. Membuka via shuttle hotbar {}", state.shuttleHotbarIndex);
        tickCooldown = 1;
    }

    @Override
    protected void continueDepositAfterBackpackRestore(Minecraft mc, BackpackTransferState state) {
        // Takes the next backpack before the fields are reset, because the reset clears
        // nextBackpackAfterRestore.
        BackpackCacheEntry next = state.nextBackpackAfterRestore;
        String reason = state.nextBackpackSwitchReason;
        state.switchBackpackAfterRestore = false;
        state.nextBackpackAfterRestore = null;
        state.nextBackpackSwitchReason = "";
        state.restoringBackpack = false;
        state.restoreBackpackAfterTransfer = false;
        state.backpackMovedToHotbar = false;
        state.openingViaInventorySwap = false;
        state.originalBackpackInventoryIndex = -1;
        state.shuttleHotbarIndex = -1;
        state.swapSourceSlot = -1;
        state.swapDestSlot = -1;
        state.swapStage = 0;
        state.tempHotbarWasEmpty = true;
        // With preferred set and no screen open, the next processBackpackTransfer tick opens the
        // next backpack.
        state.preferred = next;
        state.clicked = false;
        state.clickRetries = 0;
        // Retry and wait counters are reset so the next backpack gets a full open and timeout
        // budget of its own.
        state.openRetries = 0;
        state.waitTicks = 0;
        state.waitingForOpen = false;
        state.openWaitTicks = 0;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack restored; continuing deposit in '{}' after {}.",
                next != null ? next.debugName() : "unknown", reason);
        tickCooldown = 6;
    }

    @Override
    protected void processBackpackRestore(Minecraft mc, BackpackTransferState state) {
        Screen screen = mc.screen;
        if (screen instanceof InventoryScreen inv) {
            int containerId = inv.getMenu().containerId;
            // The mirror of the opening swap: the source is the shuttle slot and the destination
            // is the backpack's original slot. The same tempHotbarWasEmpty flag decides whether a
            // third click is needed.
            int source = inventoryIndexToInventoryScreenSlot(state.shuttleHotbarIndex);
            int dest = inventoryIndexToInventoryScreenSlot(state.originalBackpackInventoryIndex);
            // With an unmappable slot no clicks are sent, and the transfer is finalised with the
            // outcome saved earlier.
            if (source < 0 || dest < 0) {
                finalizeBackpackTransferAfterRestore(mc, state);
                return;
            }

            if (state.swapStage == 0) {
                sendContainerClick(mc, containerId, source, 0, ContainerInput.PICKUP);
                state.swapStage = 1;
                tickCooldown = 2;
                return;
            }

            if (state.swapStage == 1) {
                sendContainerClick(mc, containerId, dest, 0, ContainerInput.PICKUP);
                state.swapStage = state.tempHotbarWasEmpty ? 3 : 2;
                tickCooldown = 2;
                return;
            }

            if (state.swapStage == 2) {
                sendContainerClick(mc, containerId, source, 0, ContainerInput.PICKUP);
                state.swapStage = 3;
                tickCooldown = 2;
                return;
            }

            closeScreenByMod(mc);
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack dikembalikan ke inventory index {} dari shuttle hotbar {}",
                    state.originalBackpackInventoryIndex, state.shuttleHotbarIndex);
            // A deposit that ran out of room continues into the next backpack rather than
            // finishing.
            if (state.switchBackpackAfterRestore) {
                continueDepositAfterBackpackRestore(mc, state);
                return;
            }
            finalizeBackpackTransferAfterRestore(mc, state);
            return;
        }

        if (screen != null) {
            closeScreenByMod(mc);
            tickCooldown = 4;
            return;
        }

        // With no screen open, opens the player inventory and restarts the clicks at stage 0 on a
        // later tick.
        mc.setScreen(new InventoryScreen(mc.player));
        state.swapStage = 0;
        tickCooldown = 6;
    }

    @Override
    protected void processBackpackRetrieveInOpenScreen(Minecraft mc, AbstractContainerScreen<?> screen, BackpackTransferState state) {
        // minQty is the absolute inventory total, so an earlier partial pull counts toward it.
        int current = getPlayerInventoryCount(state.itemName);
        if (current >= state.minQty) {
            finishBackpackTransfer(mc, true, "minimum retrieved");
            return;
        }

        // A full inventory in the middle of a retrieve blocks the item for the job, so a later
        // tick does not open the backpack again at once.
        if (getPlayerAcceptCapacityForItem(state.itemName) <= 0) {
            blockBackpackRetrieveForJob(state.itemName, "player inventory capacity reached during retrieve");
            finishBackpackTransfer(mc, false, "player inventory capacity reached during retrieve");
            return;
        }

        int itemSlot = findItemInBackpackStorage(screen, state.itemName);
        if (itemSlot == -1) {
            // The finish reason contains "item tidak ada", so finalizeBackpackTransferAfterRestore
            // also blocks the item.
            markBackpackItemUnavailable(state.preferred, state.itemName, "item not found in opened backpack screen");
            finishBackpackTransfer(mc, false, "item tidak ada di backpack screen");
            return;
        }

        ItemStack sourceStack = screen.getMenu().slots.get(itemSlot).getItem();
        // When the stack will not fit, the steps are tried in order: quick-move a stack into this
        // backpack, deposit into another backpack and then resume, or give up and block the item.
        if (!canPlayerAcceptStack(sourceStack)) {
            Set<String> exclude = new HashSet<>();
            exclude.add(itemKey(state.itemName));
            // allowRequiredPulls is false, so protected stacks are never pushed into the backpack
            // to make room.
            int safePlayerSlot = findSafePlayerContainerSlotForBackpackDeposit(screen, exclude, false);
            // Room is made by quick-moving an unprotected main-inventory stack into the open
            // backpack, at most 8 times per retrieve.
            if (safePlayerSlot != -1 && state.freeSpaceRetries++ < 8) {
                ItemStack safeStack = screen.getMenu().slots.get(safePlayerSlot).getItem();
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack retrieve needs space. QUICK_MOVE player slot {} ('{}' {}x) into currently-open backpack first.",
                        safePlayerSlot, clean(safeStack.getHoverName().getString()), safeStack.getCount());
                sendContainerClick(mc, screen.getMenu().containerId, safePlayerSlot, 0, ContainerInput.QUICK_MOVE);
                tickCooldown = 3;
                return;
            }

            Set<String> deny = new HashSet<>();
            if (state.preferred != null) deny.add(safeBackpackKey(state.preferred));
            InventoryDepositCandidate candidate = findSafeInventoryDepositCandidate(exclude, false);
            if (candidate != null) {
                BackpackCacheEntry other = findBestBackpackForDeposit(candidate.itemName, candidate.count, deny);
                if (other != null) {
                    // The deposit state carries the retrieve's parameters. resumeRetrieveQty gets
                    // minQty, the absolute total, which startBackpackRetrieve reads as the desired
                    // total.
                    BackpackTransferState deposit = createBackpackDepositState(candidate, other, "free inventory before backpack retrieve", false);
                    deposit.triedBackpackKeys.addAll(deny);
                    deposit.resumeRetrieveAfterDeposit = true;
                    deposit.resumeRetrieveItemName = state.itemName;
                    deposit.resumeRetrieveQty = state.minQty;
                    deposit.resumeRetrieveReason = state.reason;
                    deposit.resumeRetrieveRequired = true;
                    deposit.resumeMachineAfterResumeRetrieve = resumeMachineAfterBackpackRetrieve;
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack retrieve needs space, switching to another backpack '{}' for temporary deposit of '{}' {}x.",
                            other.debugName(), candidate.itemName, candidate.count);
                    // Replaces the retrieve state with the deposit and closes the screen, so the
                    // next tick opens the other backpack.
                    backpackTransferState = deposit;
                    closeScreenByMod(mc);
                    tickCooldown = 6;
                    return;
                }
            }

            // The reason contains "inventory player penuh", which counts as a capacity failure,
            // but the item is already blocked here.
            blockBackpackRetrieveForJob(state.itemName, "inventory player penuh dan semua backpack kandidat penuh/tidak aman");
            finishBackpackTransfer(mc, false, "inventory player penuh dan semua backpack kandidat penuh/tidak aman");
            return;
        }

        if (state.clicked) {
            // A rise over the baseline confirms the click. The baseline moves up so the next click
            // waits for a new rise.
            if (current > state.startPlayerCount) {
                state.clicked = false;
                state.clickRetries = 0;
                state.startPlayerCount = current;
                tickCooldown = 2;
                return;
            }
            // After more than 5 checks with no change, the retrieve ends. The reason contains
            // "tidak mengubah inventory", so the item is not blocked.
            if (++state.clickRetries > 5) {
                finishBackpackTransfer(mc, false, "retrieve click tidak mengubah inventory");
                return;
            }
            tickCooldown = 2;
            return;
        }

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack retrieve click slot={} item='{}' current={} min={}", itemSlot, state.itemName, current, state.minQty);
        // Quick-moving a storage slot sends the whole stack into the player inventory. The next
        // tick checks the count rather than trusting the click.
        sendContainerClick(mc, screen.getMenu().containerId, itemSlot, 0, ContainerInput.QUICK_MOVE);
        state.clicked = true;
        state.clickRetries = 0;
        tickCooldown = 3;
    }

    @Override
    protected int findSafePlayerContainerSlotForBackpackDeposit(AbstractContainerScreen<?> screen, Set<String> denyKeys, boolean allowRequiredPulls) {
        // Only main-inventory slots are looked at, never the hotbar. A 63-slot menu gives slots 27
        // to 53.
        int total = screen.getMenu().slots.size();
        int playerStart = Math.max(0, total - 36);
        int playerEnd = Math.max(playerStart, total - HOTBAR_SLOT_COUNT);
        int protectedFallback = -1;

        for (int i = playerStart; i < playerEnd; i++) {
            Slot slot = screen.getMenu().slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            String key = itemKey(stack.getHoverName().getString());
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
            if (key.isBlank()) continue;
            if (denyKeys != null && denyKeys.contains(key)) continue;
            if (isGuideLikeStack(stack)) continue;
            if (isBackpackLikeItem(stack, key, id)) continue;
            // Returns the first unprotected stack. A protected one is kept only as a fallback when
            // allowRequiredPulls is set.
            if (!backpackProtectedKeys.contains(key)) return i;
            if (allowRequiredPulls && protectedFallback == -1) protectedFallback = i;
        }
        return protectedFallback;
    }

    @Override
    protected boolean switchDepositToNextBackpack(Minecraft mc, BackpackTransferState state, String reason) {
        if (state == null || state.type != BackpackTransferType.DEPOSIT) return false;
        if (state.preferred != null) {
            state.triedBackpackKeys.add(safeBackpackKey(state.preferred));
        }
        int currentPlayerCount = state.mainInventoryOnlyDeposit
                ? getMovablePlayerInventoryCount(state.itemName) : getPlayerInventoryCount(state.itemName);
        // With 96 at the start and 40 now, 56 are deposited. If minQty is 96, the 40 left are used
        // to pick the next backpack.
        int depositedSoFar = Math.max(0, state.startPlayerCount - currentPlayerCount);
        int remaining = Math.max(1, state.minQty - depositedSoFar);
        BackpackCacheEntry next = findBestBackpackForDeposit(state.itemName, remaining, state.triedBackpackKeys);
        if (next == null) return false;

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack deposit switching backpack: '{}' -> '{}' because {}.",
                state.preferred != null ? state.preferred.debugName() : "current", next.debugName(), reason);

        // A shuttled backpack must go back to its slot first. The restore then calls
        // continueDepositAfterBackpackRestore, which points the state at the next backpack.
        if (state.restoreBackpackAfterTransfer && state.backpackMovedToHotbar) {
            state.switchBackpackAfterRestore = true;
            state.nextBackpackAfterRestore = next;
            state.nextBackpackSwitchReason = reason;
            state.restoringBackpack = true;
            state.swapStage = 0;
            state.waitTicks = 0;

            state.clicked = false;
            if (mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open)) {
                closeScreenByMod(mc);
            }
            tickCooldown = 6;
            return true;
        }

        // No restore is owed, so the per-backpack fields are reset in place and the next tick
        // opens the next backpack.
        state.preferred = next;
        state.clicked = false;
        state.lastObservedPlayerCount = currentPlayerCount;
        state.clickRetries = 0;
        state.openRetries = 0;
        state.waitTicks = 0;
        state.originalBackpackInventoryIndex = -1;
        state.shuttleHotbarIndex = -1;
        state.swapSourceSlot = -1;
        state.swapDestSlot = -1;
        state.swapStage = 0;
        state.openingViaInventorySwap = false;
        state.backpackMovedToHotbar = false;
        state.restoreBackpackAfterTransfer = false;
        state.restoringBackpack = false;
        if (mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open)) {
            closeScreenByMod(mc);
        }
        tickCooldown = 6;
        return true;
    }

    @Override
    protected void processBackpackDepositInOpenScreen(Minecraft mc, AbstractContainerScreen<?> screen, BackpackTransferState state) {
        // Main-inventory-only deposits count only movable items, the same way the start count was
        // taken.
        int current = state.mainInventoryOnlyDeposit
                ? getMovablePlayerInventoryCount(state.itemName) : getPlayerInventoryCount(state.itemName);
        int targetDeposit = state.minQty;
        int depositedSoFar = Math.max(0, state.startPlayerCount - current);

        if (depositedSoFar >= targetDeposit || current <= 0) {
            finishBackpackTransfer(mc, true, "deposit complete");
            return;
        }

        // Main-inventory-only deposits leave the hotbar slots untouched.
        int invStart = Math.max(0, screen.getMenu().slots.size() - 36);
        int invEnd = state.mainInventoryOnlyDeposit
                ? Math.max(invStart, screen.getMenu().slots.size() - HOTBAR_SLOT_COUNT)
                : screen.getMenu().slots.size();
        int playerSlot = findItemInPlayerInventory(screen, state.itemName, invStart, invEnd);
        if (playerSlot == -1) {
            // No movable stack left counts as success, since the items may already have gone in.
            finishBackpackTransfer(mc, true, "item sudah tidak ada di area inventory yang boleh dipindahkan");
            return;
        }

        int wantedDeposit = Math.max(1, targetDeposit - depositedSoFar);
        // Checks the fresh scan of this backpack for room. Without room it switches backpacks. If
        // none remain, it succeeds when anything was deposited and fails when nothing was.
        if (state.preferred != null && estimateBackpackAccepts(state.preferred, state.itemName, wantedDeposit) <= 0) {
            if (switchDepositToNextBackpack(mc, state, "current backpack has no remaining capacity")) {
                return;
            }
            if (depositedSoFar > 0) {
                finishBackpackTransfer(mc, true, "partial batch deposited; aggregate backpack capacity exhausted");
            } else {
                finishBackpackTransfer(mc, false, "kapasitas gabungan Backpack habis sebelum workspace dapat dibuat");
            }
            return;
        }

        if (state.clicked) {
            // The count must drop below the last observed value. Before any observation it falls
            // back to the start count.
            int expected = state.lastObservedPlayerCount >= 0 ? state.lastObservedPlayerCount : state.startPlayerCount;
            if (current < expected) {
                state.lastObservedPlayerCount = current;
                state.clicked = false;
                state.clickRetries = 0;
                tickCooldown = 2;
                return;
            }
            // After more than 3 checks with no drop, the backpack is treated as unable to take
            // more.
            if (++state.clickRetries > 3) {
                if (switchDepositToNextBackpack(mc, state, "deposit click produced no inventory delta")) {
                    return;
                }
                if (depositedSoFar > 0) {
                    finishBackpackTransfer(mc, true, "partial batch deposited; no additional backpack capacity");
                } else {
                    finishBackpackTransfer(mc, false, "deposit click tidak mengubah inventory dan tidak ada backpack lain yang longgar");
                }
                return;
            }
            tickCooldown = 2;
            return;
        }

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack deposit QUICK_MOVE playerSlot={} item='{}' remainingMovable={} targetTotalDeposit={} backpack='{}'",
                playerSlot, state.itemName, current, targetDeposit, state.preferred != null ? state.preferred.debugName() : "current");
        // The baseline is set just before the click so the next tick measures only what this click
        // moved.
        state.lastObservedPlayerCount = current;
        sendContainerClick(mc, screen.getMenu().containerId, playerSlot, 0, ContainerInput.QUICK_MOVE);
        state.clicked = true;
        state.clickRetries = 0;
        tickCooldown = 3;
    }

    @Override
    protected int findItemInBackpackStorage(AbstractContainerScreen<?> screen, String itemName) {
        String target = itemKey(itemName);
        String[] parsed = parseBackpackTitle(screen.getTitle().getString());
        // Searches storage slots only, up to the lower of the menu's non-player slots and the
        // title size. A 63-slot menu titled 27 searches slots 0 to 26.
        int end = Math.max(0, screen.getMenu().slots.size() - 36) - 1;
        if (parsed != null) {
            try {
                end = Math.min(end, Integer.parseInt(parsed[1]) - 1);
            } catch (NumberFormatException ignored) {
            }
        }
        for (int i = 0; i <= end && i < screen.getMenu().slots.size(); i++) {
            ItemStack stack = screen.getMenu().slots.get(i).getItem();
            if (!stack.isEmpty() && itemKey(stack.getHoverName().getString()).equals(target)) return i;
        }
        return -1;
    }

    @Override
    protected void finishBackpackTransfer(Minecraft mc, boolean success, String reason) {
        BackpackTransferState state = backpackTransferState;
        if (state == null) return;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack transfer finished success={} type={} item='{}' reason={}",
                success, state.type, state.itemName, reason);

        // Rescans before closing so the cache keeps the contents after the transfer.
        if (mc.screen instanceof AbstractContainerScreen<?> open && isBackpackScreen(open)) {
            scanBackpackScreenIfValid(open);
            closeScreenByMod(mc);
        }

        // A shuttled backpack is moved back before finalising. The outcome is saved, and
        // processBackpackRestore later calls the two-argument finalize with it.
        if (state.restoreBackpackAfterTransfer && state.backpackMovedToHotbar) {
            state.restoringBackpack = true;
            state.transferSucceededBeforeRestore = success;
            state.transferFinishReasonBeforeRestore = reason;
            state.swapStage = 0;
            state.waitTicks = 0;
            tickCooldown = 6;
            return;
        }

        finalizeBackpackTransferAfterRestore(mc, state, success, reason);
    }

    @Override
    protected void finalizeBackpackTransferAfterRestore(Minecraft mc, BackpackTransferState state) {
        // With no saved reason, "restore complete" is used.
        finalizeBackpackTransferAfterRestore(mc, state,
                state.transferSucceededBeforeRestore,
                state.transferFinishReasonBeforeRestore == null || state.transferFinishReasonBeforeRestore.isBlank()
                        ? "restore complete" : state.transferFinishReasonBeforeRestore);
    }

    @Override
    protected void restoreSafeHandAfterBackpackTransfer(Minecraft mc, BackpackTransferState state) {
        if (mc == null || mc.player == null || state == null) return;
        Inventory inventory = mc.player.getInventory();

        int previous = state.previousSelectedHotbar;
        // The saved slot is restored only when isUnsafeHandStack does not flag its stack.
        // ensureSafeHandItem handles every other case.
        if (previous >= 0 && previous < HOTBAR_SLOT_COUNT) {
            ItemStack previousStack = inventory.getItem(previous);
            if (!isUnsafeHandStack(previousStack, previous)) {
                setSelectedSlot(inventory, previous);
            }
        }

        ensureSafeHandItem(mc);
    }

    @Override
    protected void finalizeBackpackTransferAfterRestore(Minecraft mc, BackpackTransferState state, boolean success, String reason) {
        // A deposit made while the job is in its DEPOSITING phase ends the job like a final-output
        // deposit.
        boolean finishJob = state.finishJobAfter || phase == AutoCraftManager.Phase.DEPOSITING;
        BackpackTransferType finishedType = state.type;
        int returnedSlot = state.originalBackpackInventoryIndex;
        // A successful staging deposit keeps the pending Grid extraction so it can
        // resume without resending the search.
        boolean resumeExtractionAfterStaging = finishedType == BackpackTransferType.DEPOSIT
                && success && state.resumeGridAfterDeposit && extractState != null;

        // Put a safe item back into the main hand.
        restoreSafeHandAfterBackpackTransfer(mc, state);

        // Clearing the state here lets the start calls below create a new transfer.
        backpackTransferState = null;
        if (!resumeExtractionAfterStaging) extractState = null;
        else {
            // Reset the wait state and re-baseline the owned count.
            extractState.waitingForDelta = false;
            extractState.waitTicks = 0;
            extractState.retryCount = 0;
            extractState.lastCount = getTotalOwnedCount(extractState.item);
        }
        // Grid page tracking is reset because the screens were closed, so the grid is browsed
        // afresh.
        visitedGridPages.clear();
        lastGridFingerprint = "";
        samePageTicks = 0;

        if (finishedType == BackpackTransferType.SCAN) {
            if (returnedSlot >= 0) {
                // A scanned slot, failed or not, is not offered again this job.
                backpackPreflightScannedSlots.add(returnedSlot);
                if (!success) {
                    backpackFailedAutoOpenSlots.add(returnedSlot);
                    // Item bernama random tidak boleh permanen masuk cache kalau auto-open
                    // gagal. Keberadaan slot ini tetap di-skip selama job berjalan lewat
                    // backpackFailedAutoOpenSlots, tetapi plan berikutnya akan scan ulang.
                    if (state.preferred != null) {
                        String titleKey = itemKey(state.preferred.titleBase);
                        // Backpacks with an explicit backpack name stay in the cache even when
                        // opening failed.
                        if (!isExplicitBackpackName(titleKey, "")) {
                            invalidateBackpackCacheEntry(state.preferred, "preflight auto-open failed");
                        }
                    }
                }
            }

            backpackPreflightStarted = false;
            // Recomputed so the caller knows whether another preflight scan should start.
            backpackPreflightPending = hasUnscannedBackpackCandidate(mc);

            tickCooldown = 4;
            return;
        }

        if (finishedType == BackpackTransferType.RETRIEVE && success) {
            activeMachineMissingRaw.clear();
            // After a successful retrieve, the active machine step is resumed only if it was
            // requested. The flag is cleared in every case.
            if (resumeMachineAfterBackpackRetrieve && activeCraftStep != null) {
                returnToActiveMachineAfterGrid = true;
            }
            resumeMachineAfterBackpackRetrieve = false;
            postGridExtractionCooldown = 8;
            tickCooldown = 8;
            return;
        }

        if (resumeExtractionAfterStaging) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Workspace deposit committed; resuming Grid extraction '{}' totalOwned={} without Search resend.",
                    extractState.item, extractState.lastCount);
            postGridExtractionCooldown = 4;
            tickCooldown = 4;
            return;
        }

        if (finishedType == BackpackTransferType.DEPOSIT && success && state.resumeRetrieveAfterDeposit) {
            boolean resumeMachine = state.resumeMachineAfterResumeRetrieve;
            String resumeItem = state.resumeRetrieveItemName;
            int resumeQty = Math.max(1, state.resumeRetrieveQty);
            String resumeReason = state.resumeRetrieveReason == null || state.resumeRetrieveReason.isBlank()
                    ? "resume retrieve after freeing inventory" : state.resumeRetrieveReason;

            // The flag is set before restarting, because startBackpackRetrieve may set up a new
            // transfer whose success path reads it. If the restart fails, control falls through to
            // the checks below.
            resumeMachineAfterBackpackRetrieve = resumeMachine;
            if (startBackpackRetrieve(mc, resumeItem, resumeQty, resumeReason, state.resumeRetrieveRequired)) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack retrieve resumed after temporary deposit: item='{}' qty={}",
                        resumeItem, resumeQty);
                return;
            } else {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Gagal resume backpack retrieve setelah deposit sementara: item='{}' qty={}",
                        resumeItem, resumeQty);
            }
        }

        // Ends the job for final-output deposits and for the DEPOSITING phase, whatever the
        // outcome.
        if (finishJob) {
            finishJobAfterDeposit(mc, reason);
            return;
        }

        if (!success && finishedType == BackpackTransferType.RETRIEVE) {
            // The missing-item check comes before the capacity check, so a reason holding both
            // kinds of fragment blocks the item.
            if (shouldMarkBackpackItemUnavailable(reason)) {
                markBackpackItemUnavailable(state.preferred, state.itemName, reason);
                blockBackpackRetrieveForJob(state.itemName, reason);
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack retrieve gagal: {}. Item '{}' tampaknya tidak ada di backpack yang dibuka; diblok untuk job ini.",
                        reason, clean(state.itemName));
            } else if (isBackpackRetrieveCapacityFailure(reason)) {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack retrieve gagal karena kondisi kapasitas/sync: {}. Item '{}' TIDAK diblok; akan dicoba ulang setelah workspace tersedia.",
                        reason, clean(state.itemName));
            } else {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack retrieve gagal: {}. Item '{}' tidak diblok kecuali benar-benar tidak ada.",
                        reason, clean(state.itemName));
            }
            resumeMachineAfterBackpackRetrieve = false;
        }

        // All other endings wait six ticks before the caller acts again.
        tickCooldown = 6;
    }
}
