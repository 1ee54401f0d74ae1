/*
 * Opens cached blocks with a simulated main-hand right click, then checks on each tick that the
 * expected container screen appeared. A wrong screen, or no screen once the wait ends, is closed
 * and the block clicked again; after the third retry the job is paused. Clicks are kept off guide
 * and backpack stacks by moving the selected hotbar slot first. Item counts cover the 36 player
 * slots plus backpack cache entries whose carrier stack is still in the inventory; entries whose
 * carrier moved are relocated and re-keyed, and entries whose carrier is gone are dropped. Room
 * for incoming items always leaves RESERVED_WORKSPACE_EMPTY_SLOTS empty, and a full inventory
 * starts a Backpack workspace deposit that records which Grid pull or retrieve to resume once it
 * finishes.
 */
package my.talrolix.mod.client.craft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.scraper.RecipeParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Block opening and screen verification, hand safety, player/backpack item counts, the backpack
 * cache bookkeeping and the inventory-space rules shared by the Grid, Backpack and crafting modules.
 */
abstract class AutoCraftInteractionModule extends AutoCraftSettingsModule {

    // ─── Screen & block ──────────────────────────────────────────────────────

    @Override
    protected AutoCraftManager.CachedBlock findBlockAt(BlockPos pos) {
        // Scans every cached block by position and returns the first match in iteration order, or
        // null when nothing is cached at pos.
        for (AutoCraftManager.CachedBlock block : blockCache.values()) {
            if (block.pos().equals(pos)) return block;
        }
        return null;
    }

    /** Screen yang terbuka adalah mesin: bukan Grid, Backpack, Guide, atau inventory pemain. */
    @Override
    public boolean isCurrentlyOpenScreenMachine() {
        // When no screen is open, screen is null, fails the instanceof test, and the method
        // returns false.
        Screen screen = Minecraft.getInstance().screen;
        return screen instanceof AbstractContainerScreen<?> cs
                && !(cs instanceof InventoryScreen)
                && !isConfirmedGridScreen(cs)
                && !isBackpackScreen(cs)
                && !RecipeParser.isSlimefunGuideScreen(cs);
    }

    /** Judul Network Grid yang bisa dipakai plus layout 90 slot (54 grid + 36 player). */
    @Override
    protected boolean isConfirmedGridScreen(AbstractContainerScreen<?> screen) {
        // Both tests must pass, so a screen titled Network Grid but with any slot count other than
        // NETWORK_GRID_EXPECTED_TOTAL_SLOTS is not a Grid, and checkOpenedScreen will retry it.
        return isUsableNetworkGridTitle(screen.getTitle().getString())
                && screen.getMenu().slots.size() == NETWORK_GRID_EXPECTED_TOTAL_SLOTS;
    }

    @Override
    protected boolean isLikelyGridTitle(String title) {
        // Locale.ROOT keeps lowercasing the same on every system locale, so the "grid" match does
        // not depend on the player's language settings.
        return clean(title).toLowerCase(Locale.ROOT).contains("grid");
    }

    /** Only the Network Grid itself; "network grid" is also the fixed cache key. */
    @Override
    protected boolean isUsableNetworkGridTitle(String title) {
        return clean(title).toLowerCase(Locale.ROOT).contains("network grid");
    }

    /** Network blocks and grid-like titles that are not the usable Network Grid. */
    @Override
    protected boolean isRejectedNetworkComponentTitle(String title) {
        String key = clean(title).toLowerCase(Locale.ROOT);
        // For example, "Network Bridge" contains "network" and "Crafting Grid" contains "grid", so
        // both are rejected, while "Network Grid" passes the usable test and returns false.
        return (key.contains("network") || isLikelyGridTitle(key)) && !isUsableNetworkGridTitle(key);
    }

    /**
     * Dipanggil tiap tick selama blok sedang dibuka. Screen yang benar mengakhiri interaksi;
     * screen salah atau timeout ditutup lalu diklik ulang, maksimal 3 kali sebelum job di-pause.
     */
    @Override
    protected void checkOpenedScreen(Minecraft mc) {
        // Does nothing unless openBlockWithVerification has left a pending block position.
        if (interactingBlockPos == null) return;
        Screen screen = mc.screen;
        // A Grid role needs the confirmed title plus the 90-slot layout; every other role is
        // compared with the expected container title through isMachineMatch.
        if (screen instanceof AbstractContainerScreen<?> cs
                && (expectedRole == AutoCraftManager.CachedBlockRole.NETWORK_GRID
                        ? isConfirmedGridScreen(cs) : isMachineMatch(cs, expectedContainerTitle))) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Screen '{}' terbuka untuk '{}' @ {}.",
                    cs.getTitle().getString(), expectedContainerTitle, interactingBlockPos.toShortString());
            // Clearing the pending position and role ends verification, so later ticks return at
            // the first check.
            interactingBlockPos = null;
            expectedContainerTitle = null;
            expectedRole = null;
            interactCooldown = 0;
            interactRetries = 0;
            return;
        }
        // Nothing opened yet and the wait is not over.
        if (screen == null && interactCooldown > 0) return;

        // The screen is closed only when it is the wrong one. A null screen reaching this point
        // means the cooldown has run out, because this method never lowers interactCooldown
        // itself.
        if (screen != null) closeScreenByMod(mc);
        // Pre-increment counts retries 1, 2 and 3, each of which clicks again. The fourth failure
        // pauses the job, so a block is clicked at most four times, including the first click.
        if (++interactRetries > 3) {
            pause("Gagal membuka '" + expectedContainerTitle + "' di " + interactingBlockPos.toShortString()
                    + " setelah 3 kali percobaan ulang. Pastikan blok masih ada dan bisa dijangkau.");
            return;
        }
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Screen untuk '{}' tidak terbuka (actual='{}'); retry {}/3.",
                expectedContainerTitle, screen != null ? screen.getTitle().getString() : "none", interactRetries);
        chat("§e[TalrolixMod] ⚠ '" + expectedContainerTitle + "' belum terbuka, mencoba lagi (" + interactRetries + "/3)...");
        // Each retry gets the same 20-tick wait as the first click.
        interactCooldown = 20;
        clickBlockDirectly(mc, interactingBlockPos);
    }

    // ─── Hand ────────────────────────────────────────────────────────────────

    @Override
    protected int getSelectedSlot(Object inventory) {
        // The Object parameter is cast to Inventory, so any other type throws ClassCastException.
        return ((Inventory) inventory).getSelectedSlot();
    }

    @Override
    protected void setSelectedSlot(Object inventory, int slot) {
        ((Inventory) inventory).setSelectedSlot(slot);
    }

    /** Guide dan backpack di tangan bereaksi pada klik kanan, jadi tidak aman. */
    @Override
    protected boolean isUnsafeHandStack(ItemStack stack) {
        // An empty hand is always safe.
        if (stack.isEmpty()) return false;
        return isGuideLikeStack(stack) || isBackpackLikeItem(stack, itemKey(stack.getHoverName().getString()), itemIdOf(stack));
    }

    /** Also unsafe: any stack sitting in a slot the backpack cache knows as a backpack. */
    @Override
    protected boolean isUnsafeHandStack(ItemStack stack, int slot) {
        // Any non-empty stack in a slot the backpack cache records counts as unsafe, even if it no
        // longer looks like a backpack.
        return isUnsafeHandStack(stack) || (!stack.isEmpty() && isKnownBackpackInventoryIndex(slot));
    }

    /**
     * Returns true when the held slot is already safe or a safe hotbar slot was selected. Returns
     * false and keeps the current selection when all HOTBAR_SLOT_COUNT slots are unsafe.
     */
    @Override
    protected boolean ensureSafeHandItem(Minecraft mc) {
        Inventory inventory = mc.player.getInventory();
        int selected = getSelectedSlot(inventory);
        if (!isUnsafeHandStack(inventory.getItem(selected), selected)) return true;
        // Takes the lowest safe hotbar index. For example, a guide in slot 0 and an empty slot 1
        // selects slot 1.
        for (int i = 0; i < HOTBAR_SLOT_COUNT; i++) {
            if (isUnsafeHandStack(inventory.getItem(i), i)) continue;
            setSelectedSlot(inventory, i);
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Tangan dipindah dari hotbar {} ke hotbar aman {}.", selected, i);
            return true;
        }
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Tidak ada hotbar aman; tangan tetap di hotbar {}.", selected);
        return false;
    }

    /** Klik kanan blok seperti pemain, dengan tangan utama. */
    @Override
    protected boolean clickBlockDirectly(Minecraft mc, BlockPos pos) {
        if (mc.gameMode == null || mc.player == null) return false;
        // Aims at the block centre on the top face. The result is true once the use is sent,
        // whether or not a screen opens.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return true;
    }

    /** Buka blok dari cache; checkOpenedScreen memverifikasi screen yang muncul. */
    @Override
    protected void openBlockWithVerification(Minecraft mc, BlockPos pos, String title, AutoCraftManager.CachedBlockRole role) {
        // Pending state is set before the click so the next checkOpenedScreen call sees it.
        // Retries restart at 0 for every new open.
        interactingBlockPos = pos;
        expectedContainerTitle = title;
        expectedRole = role;
        // Ticks to wait for the screen before the click is retried.
        interactCooldown = 20;
        interactRetries = 0;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Membuka '{}' [{}] @ {}", title, role, pos.toShortString());
        // A false return happens only when gameMode or player is missing; that pauses the job
        // instead of waiting for a screen.
        if (!clickBlockDirectly(mc, pos)) {
            pause("Tidak bisa klik kanan '" + title + "' di " + pos.toShortString() + ".");
        }
    }

    // ─── Counting ────────────────────────────────────────────────────────────

    /** Jumlah item di 36 slot pemain (hotbar + main). */
    @Override
    protected int getPlayerInventoryCount(String item) {
        // Counts indices 0 through BACKPACK_PLAYER_INVENTORY_LIMIT - 1 inclusive. movableOnly is
        // false, so a guide or backpack whose name matches is counted too.
        return countPlayerItem(item, 0, BACKPACK_PLAYER_INVENTORY_LIMIT - 1, false);
    }

    /** Jumlah item di backpack cache yang carrier-nya masih ada di inventory. */
    @Override
    protected int getValidatedBackpackCount(String item) {
        // Missing keys give 0. Building the snapshot re-checks every entry's carrier, which can
        // relocate entries and save the cache.
        return getBackpackVirtualInventorySnapshot().getOrDefault(itemKey(item), 0);
    }

    @Override
    protected int getTotalOwnedCount(String item) {
        // A plain sum, with no overlap check between the two sources.
        return getPlayerInventoryCount(item) + getValidatedBackpackCount(item);
    }

    /** Main inventory 9-35 saja, tanpa guide atau backpack. */
    @Override
    protected int getMovablePlayerInventoryCount(String item) {
        return countPlayerItem(item, MAIN_INVENTORY_FIRST_INDEX, MAIN_INVENTORY_LAST_INDEX, true);
    }

    /**
     * Matches stacks by itemKey of the display name, not by item id. The range is inclusive and
     * also capped by the inventory's container size, and no player gives 0.
     */
    private int countPlayerItem(String item, int first, int last, boolean movableOnly) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        String key = itemKey(item);
        Inventory inventory = mc.player.getInventory();
        int total = 0;
        for (int i = first; i <= last && i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !itemKey(stack.getHoverName().getString()).equals(key)) continue;
            // key equals the stack's own key at this point, because mismatches were skipped on the
            // line above.
            if (movableOnly && (isGuideLikeStack(stack) || isBackpackLikeItem(stack, key, itemIdOf(stack)))) continue;
            total += stack.getCount();
        }
        return total;
    }

    // ─── Backpack cache ──────────────────────────────────────────────────────

    /** The carrier is in its recorded slot, or was found in another slot and moved there. */
    @Override
    protected boolean isBackpackCacheEntryPresent(BackpackCacheEntry entry) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        // The recorded slot is checked first. A negative or out-of-range index falls through to
        // the search of other slots.
        int slot = entry.playerInventoryIndex;
        if (slot >= 0 && slot < playerInventoryLimit(mc)
                && isSameBackpackCarrierStack(entry, mc.player.getInventory().getItem(slot), slot)) return true;
        return relocateBackpackCacheEntry(mc, entry);
    }

    /**
     * The item id must match when known. The name must match the backpack title or carrier name;
     * in the entry's own slot a backpack-like stack is enough, since servers may rename it.
     */
    @Override
    protected boolean isSameBackpackCarrierStack(BackpackCacheEntry entry, ItemStack stack, int slot) {
        if (stack.isEmpty()) return false;
        String key = itemKey(stack.getHoverName().getString());
        String id = itemIdOf(stack);
        // A blank carrierItemId skips the id check, so such entries match by name alone.
        if (!entry.carrierItemId.isBlank() && !entry.carrierItemId.equals(id)) return false;
        // A name match is accepted in any slot. The looser backpack-like check applies only to the
        // entry's own slot, so relocating to another slot always needs a name match.
        return key.equals(itemKey(entry.titleBase))
                || key.equals(itemKey(entry.carrierName))
                || (slot == entry.playerInventoryIndex && isBackpackLikeItem(stack, key, id, slot, false));
    }

    /**
     * Looks for the carrier in the other player slots, skipping slots that belong to other cache
     * entries. Only the entry's fields change; pruneStaleBackpackCacheAgainstInventory re-keys it.
     */
    @Override
    protected boolean relocateBackpackCacheEntry(Minecraft mc, BackpackCacheEntry entry) {
        Inventory inventory = mc.player.getInventory();
        for (int i = 0; i < playerInventoryLimit(mc); i++) {
            // The entry's own slot is skipped here because isBackpackCacheEntryPresent has already
            // checked it.
            if (i == entry.playerInventoryIndex || !isSameBackpackCarrierStack(entry, inventory.getItem(i), i)) continue;
            final int slot = i;
            // A slot recorded by another entry is left to that entry. For example, two backpacks
            // with the same name in slots 3 and 4 keep separate entries instead of both claiming
            // slot 3.
            if (backpackCache.values().stream().anyMatch(other -> other != entry && other.playerInventoryIndex == slot)) continue;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack '{}' pindah slot {} -> {}.", entry.debugName(), entry.playerInventoryIndex, slot);
            // containerHotbarIndex is set only for slots below HOTBAR_SLOT_COUNT and is -1
            // otherwise. The map key is left unchanged here.
            entry.playerInventoryIndex = slot;
            entry.containerHotbarIndex = slot < HOTBAR_SLOT_COUNT ? slot : -1;
            entry.lastSeenAt = System.currentTimeMillis();
            saveBackpackCache();
            return true;
        }
        return false;
    }

    @Override
    protected boolean isSameBackpackIdentity(BackpackCacheEntry expected, BackpackCacheEntry actual) {
        // When both identity keys are present, they alone decide the match.
        if (!expected.identityKey.isBlank() && !actual.identityKey.isBlank()) {
            return expected.identityKey.equals(actual.identityKey);
        }
        // Entries loaded from disk carry no identity key; title and size are compared instead.
        return itemKey(expected.titleBase).equals(itemKey(actual.titleBase)) && expected.size == actual.size;
    }

    /** Satu slot inventory hanya untuk satu backpack: entri lain di slot itu dibuang. */
    @Override
    protected void pruneBackpackCacheForSlot(int slot, String keepKey) {
        // A negative index stands for no slot, so nothing is pruned.
        if (slot < 0) return;
        // Removing through the live entrySet deletes from backpackCache itself. The file is saved
        // only when at least one entry was removed.
        if (backpackCache.entrySet().removeIf(e -> e.getValue().playerInventoryIndex == slot && !e.getKey().equals(keepKey))) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack cache lama di slot {} dihapus (keep='{}').", slot, keepKey);
            saveBackpackCache();
        }
    }

    /** Buang entri yang carrier-nya tidak ada lagi, dan perbarui key entri yang pindah slot. */
    @Override
    protected void pruneStaleBackpackCacheAgainstInventory() {
        if (Minecraft.getInstance().player == null) return;
        boolean changed = false;
        // Iterates a copy of the keys because the loop removes and puts entries, which would break
        // iteration over the live key set.
        for (String key : new ArrayList<>(backpackCache.keySet())) {
            BackpackCacheEntry entry = backpackCache.get(key);
            // The presence check can relocate the entry and save the cache before the re-key test
            // below runs.
            if (!isBackpackCacheEntryPresent(entry)) {
                backpackCache.remove(key);
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack cache '{}' dihapus: tidak ada lagi di inventory (slot {}).",
                        entry.debugName(), entry.playerInventoryIndex);
                changed = true;
            } else if (!backpackCacheKey(entry).equals(key)) {
                // Moves the entry under the key that backpackCacheKey now computes from its
                // current fields.
                backpackCache.remove(key);
                backpackCache.put(backpackCacheKey(entry), entry);
                changed = true;
            }
        }
        // The cache is written once for all removals and re-keys made in the loop.
        if (changed) saveBackpackCache();
    }

    @Override
    protected void invalidateBackpackCacheEntry(BackpackCacheEntry entry, String reason) {
        // Removes by reference (==), so only this exact object is removed. The cache is saved even
        // if the entry was not present.
        backpackCache.values().removeIf(cached -> cached == entry);
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Backpack cache '{}' dihapus: {}", entry.debugName(), reason);
        saveBackpackCache();
    }

    @Override
    protected void markBackpackItemUnavailable(BackpackCacheEntry entry, String item, String reason) {
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Item '{}' ditandai tidak ada di backpack '{}': {}",
                clean(item), entry != null ? entry.debugName() : "?", reason);
        // Drops the item's whole count for that backpack, and saves only when the key existed. A
        // null entry is only logged.
        if (entry != null && entry.items.remove(itemKey(item)) != null) saveBackpackCache();
    }

    /** Total item per itemKey dari semua backpack yang masih ada di inventory. */
    @Override
    public Map<String, Integer> getBackpackVirtualInventorySnapshot() {
        // LinkedHashMap keeps keys in first-seen order. merge sums counts across backpacks, so 10
        // in one backpack and 5 in another gives 15.
        Map<String, Integer> snapshot = new LinkedHashMap<>();
        for (BackpackCacheEntry entry : backpackCache.values()) {
            if (!isBackpackCacheEntryPresent(entry)) continue;
            entry.items.forEach((key, count) -> snapshot.merge(key, count, Integer::sum));
        }
        return snapshot;
    }

    /**
     * Item yang dibutuhkan plan (target, tarikan Grid, raw yang kurang, hasil tiap step dan
     * bahan resepnya) tidak boleh disetor ke Backpack sebagai workspace.
     */
    @Override
    protected void updateBackpackProtectedKeys(Map<String, Integer> gridPulls, Map<String, Integer> missingRaw,
                                               List<RecipeCalculator.CraftStep> steps) {
        // The set is rebuilt from scratch on every call, so keys from an earlier plan do not carry
        // over.
        backpackProtectedKeys.clear();
        backpackProtectedKeys.add(itemKey(targetItem));
        gridPulls.keySet().forEach(item -> backpackProtectedKeys.add(itemKey(item)));
        missingRaw.keySet().forEach(item -> backpackProtectedKeys.add(itemKey(item)));
        for (RecipeCalculator.CraftStep step : steps) {
            backpackProtectedKeys.add(itemKey(step.getItemName()));
            // When no recipe is found for the step's item and machine, only the step's output is
            // protected.
            RecipeEntry recipe = RecipeCalculator.findRecipeFor(step.getItemName(), step.getMachineName(), false);
            if (recipe != null) recipe.getIngredients().forEach(ingredient -> backpackProtectedKeys.add(itemKey(ingredient)));
        }
        backpackProtectedKeys.remove("");
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Backpack protected keys: {}", backpackProtectedKeys);
    }

    // ─── Inventory space & workspace ─────────────────────────────────────────

    /** True when an empty slot exists or existing stacks of the item have room for it. */
    @Override
    protected boolean canPlayerAcceptStack(ItemStack stack) {
        // One empty slot is enough on its own. Otherwise partial stacks must cover the count: a
        // stack of 40 with a max of 64 has room for 24, so 30 incoming items fail.
        return hasEmptyPlayerInventorySlot()
                || playerRoomFor(stack.getHoverName().getString(), stack.getMaxStackSize(), 0) >= stack.getCount();
    }

    @Override
    protected boolean hasEmptyPlayerInventorySlot() {
        return countEmptyPlayerInventorySlots() > 0;
    }

    @Override
    protected int countEmptyPlayerInventorySlots() {
        Minecraft mc = Minecraft.getInstance();
        int empty = 0;
        // Counts empty slots over the same playerInventoryLimit range that playerRoomFor uses.
        for (int i = 0; i < playerInventoryLimit(mc); i++) {
            if (mc.player.getInventory().getItem(i).isEmpty()) empty++;
        }
        return empty;
    }

    @Override
    protected boolean hasReservedWorkspaceSlot() {
        return countEmptyPlayerInventorySlots() >= RESERVED_WORKSPACE_EMPTY_SLOTS;
    }

    /** Item yang tidak boleh disetor saat membuat ruang: item yang sedang ditangani, target, dan item plan. */
    @Override
    protected Set<String> buildWorkspaceDenyKeys(String item) {
        // A copy is made so that adding the current item and target does not change
        // backpackProtectedKeys.
        Set<String> deny = new HashSet<>(backpackProtectedKeys);
        deny.add(itemKey(item));
        deny.add(itemKey(targetItem));
        return deny;
    }

    /** Setor satu stack aman ke Backpack, lalu retrieve item ini dilanjutkan setelah deposit selesai. */
    @Override
    protected boolean freeWorkspaceSlotForRetrieve(Minecraft mc, String item, int quantity, String reason, boolean required) {
        // When no deposit can start, nothing is recorded for resuming and the caller receives
        // false.
        if (!startBackpackWorkspaceDeposit(mc, "free workspace before retrieving " + clean(item), buildWorkspaceDenyKeys(item))) {
            return false;
        }
        // Read only after the deposit started, so the resume fields are written onto that
        // deposit's transfer state.
        BackpackTransferState deposit = backpackTransferState;
        deposit.resumeRetrieveAfterDeposit = true;
        deposit.resumeRetrieveItemName = item;
        deposit.resumeRetrieveQty = quantity;
        deposit.resumeRetrieveReason = reason;
        deposit.resumeRetrieveRequired = required;
        // Carries the pending machine-resume flag through the deposit so it still applies to the
        // resumed retrieve.
        deposit.resumeMachineAfterResumeRetrieve = resumeMachineAfterBackpackRetrieve;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Workspace deposit dimulai; retrieve '{}' target {}x dilanjutkan setelahnya.", clean(item), quantity);
        return true;
    }

    /** How many of the item fit without using the reserved workspace slot. */
    @Override
    protected int getPlayerAcceptCapacityForItem(String item) {
        // Partial-stack room plus full stacks for the empty slots beyond
        // RESERVED_WORKSPACE_EMPTY_SLOTS.
        return playerRoomFor(item, getKnownItemMaxStackSize(item), RESERVED_WORKSPACE_EMPTY_SLOTS);
    }

    /** Item unstackable diambil just-in-time, tidak di-prefetch massal. */
    @Override
    protected boolean isBackpackPlanPrefetchAllowed(String item) {
        // An item whose known max stack size is 1 is never prefetched.
        return getKnownItemMaxStackSize(item) > 1;
    }

    /**
     * Prefetch keeps the workspace slot plus BACKPACK_PREFETCH_FREE_SLOT_RESERVE slots free.
     * Example: 16 empty slots and no partial stack leave 5 slots, so at most 320 of a 64-stack item.
     */
    @Override
    protected int getSafeBackpackPrefetchLimit(String item, int required) {
        // Returns 0 for unstackable items, or when fewer than RESERVED_WORKSPACE_EMPTY_SLOTS slots
        // are empty.
        if (!isBackpackPlanPrefetchAllowed(item) || !hasReservedWorkspaceSlot()) return 0;
        // The per-slot size is capped at BACKPACK_PREFETCH_STACKABLE_CAP before room is computed.
        int stackSize = Math.min(getKnownItemMaxStackSize(item), BACKPACK_PREFETCH_STACKABLE_CAP);
        int room = playerRoomFor(item, stackSize, RESERVED_WORKSPACE_EMPTY_SLOTS + BACKPACK_PREFETCH_FREE_SLOT_RESERVE);
        // Clamps the result to between 0 and required. For example, required 100 with room 320
        // gives 100.
        return Math.max(0, Math.min(required, room));
    }

    /** The deposit just started was made mid-pull: keep the applied Search and resume after it. */
    @Override
    protected void markGridWorkspaceDepositForResume() {
        // Records the Search text already applied so the Grid pull can resume with that same
        // search.
        gridSearchResumeAfterWorkspaceKey = gridSearchAppliedItemKey;
        backpackTransferState.resumeGridAfterDeposit = true;
    }

    /**
     * Returns true only when the Grid stack fits now. Both failure paths return false, so the
     * caller stops this pull.
     */
    @Override
    protected boolean ensurePlayerCanAcceptGridStack(Minecraft mc, ItemStack gridStack, String item, String label) {
        if (canPlayerAcceptStack(gridStack)) return true;
        // A started deposit marks the Grid pull to resume after it; the inventory check happens
        // again then.
        if (startBackpackWorkspaceDeposit(mc, label + ": inventory penuh", buildWorkspaceDenyKeys(item))) {
            markGridWorkspaceDepositForResume();
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] {}: inventory penuh untuk '{}'. Workspace deposit dulu, Grid dilanjutkan setelahnya.", label, item);
            return false;
        }
        // The job is paused when the inventory is full and there is nothing allowed to deposit.
        pause("Inventory penuh saat menarik '" + item + "' dari Network Grid dan tidak ada item aman untuk disimpan ke Backpack.");
        return false;
    }

    /**
     * Room for the item in the 36 player slots: what partial stacks of it can still take, plus
     * stackSize for every empty slot beyond reservedEmpty.
     */
    private int playerRoomFor(String item, int stackSize, int reservedEmpty) {
        Minecraft mc = Minecraft.getInstance();
        String key = itemKey(item);
        int room = 0;
        for (int i = 0; i < playerInventoryLimit(mc); i++) {
            ItemStack stack = mc.player.getInventory().getItem(i);
            if (!stack.isEmpty() && itemKey(stack.getHoverName().getString()).equals(key)) {
                // max(0, …) stops stacks larger than stackSize, which is possible when the cap is
                // lower, from subtracting room.
                room += Math.max(0, stackSize - stack.getCount());
            }
        }
        // Worked example: partial stacks of 40 and 60 with stackSize 64 give 24 + 4 = 28. With 3
        // empty slots and a reserve of 1, that adds 2 * 64 = 128, for 156 in total. Fewer empty
        // slots than the reserve add nothing.
        return room + Math.max(0, countEmptyPlayerInventorySlots() - reservedEmpty) * stackSize;
    }
}
