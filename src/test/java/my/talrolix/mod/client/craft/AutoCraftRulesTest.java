/*
 * Checks the rules AutoCraftManager.INSTANCE applies, against the world that Game.fresh() loads.
 * The manager is one shared instance, so freshWorld saves gridBatchMode and backpackMode before
 * forcing STACK_64 and FULL. resetMod clears the runtime state, restores those modes and reloads
 * the world, so no test depends on another's leftovers. The helpers place items straight into
 * player slots and insert backpack cache entries directly, bypassing a real scan. The groups cover
 * verified block opening with retries, Network Grid page and filter slots and Search, choosing the
 * next search need, backpack retrieve and deposit choices, count and capacity arithmetic, and
 * cache pruning as carriers move.
 */
package my.talrolix.mod.client.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import my.talrolix.mod.client.craft.AutoCraftManager.CachedBlockRole;
import my.talrolix.mod.client.craft.AutoCraftManager.Phase;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.data.RecipeRepository;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import standin.Game;
import standin.World;

/**
 * The rules job 17 rests on (issues 3 and 5): opening blocks, Network Grid pages and Search,
 * backpack choices, presence and pruning, and the inventory space arithmetic. The stand-in world
 * of stubs/world.json: guide in hotbar 0, a Small Backpack (2 Iron Ore) in hotbar 8.
 */
class AutoCraftRulesTest {
    /**
     * The block at these coordinates opens the Network Grid when used, as openGrid does.
     */
    private static final BlockPos GRID = new BlockPos(10, 64, 0);
    private static final AutoCraftManager m = AutoCraftManager.INSTANCE;
    private World world;
    private Minecraft mc;
    private Inventory inv;
    private GridBatchMode gridMode;
    private BackpackMode packMode;

    @BeforeEach
    void freshWorld() {
        world = Game.fresh().world;
        mc = Game.launcher().mc;
        inv = mc.player.getInventory();
        // The previous modes are kept so resetMod can put them back. Both are forced so capacity
        // and batch sizes are the same in every test.
        gridMode = m.gridBatchMode;
        packMode = m.backpackMode;
        m.gridBatchMode = GridBatchMode.STACK_64;
        m.backpackMode = BackpackMode.FULL;
    }

    @AfterEach
    void resetMod() {
        // Runtime state is cleared before the fields and the world are reset, so nothing left from
        // a test runs against the new world.
        m.resetRuntimeState();
        m.phase = Phase.IDLE;
        m.pauseReason = "";
        m.targetItem = "";
        m.gridBatchMode = gridMode;
        m.backpackMode = packMode;
        Game.fresh();
    }

    private void give(int slot, String item, int count) {
        inv.setItem(slot, world.stack(item, count));
    }

    /** Fills every empty player slot with the item. */
    private void fill(String item) {
        // Indexes 0 to 35 cover the hotbar and the main inventory. Occupied slots, such as the
        // guide and backpack, keep their items.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).isEmpty()) give(i, item, 64);
    }

    /** A scanned Small Backpack carried in the slot, with free storage slots and item counts by key. */
    private BackpackCacheEntry pack(int slot, int free, Object... keyAndCount) {
        // Builds a cache entry without opening a backpack. usedStorageSlots is 9 - free, and
        // containerHotbarIndex is set only for hotbar slots (slot < 9), otherwise -1.
        BackpackCacheEntry e = new BackpackCacheEntry();
        e.screenTitle = "Small Backpack [Size 9]";
        e.titleBase = e.carrierName = "Small Backpack";
        e.carrierItemId = "minecraft:leather";
        e.identityKey = "small backpack|size=9|id=minecraft:leather";
        e.size = 9;
        e.storageEndInclusive = 8;
        e.inventoryStart = 9;
        e.freeStorageSlots = free;
        e.usedStorageSlots = 9 - free;
        e.playerInventoryIndex = slot;
        e.containerHotbarIndex = slot < 9 ? slot : -1;
        // The arguments alternate String key and Integer count. An odd count or a wrong type fails
        // here with an exception.
        for (int i = 0; i < keyAndCount.length; i += 2) e.items.put((String) keyAndCount[i], (Integer) keyAndCount[i + 1]);
        // Registered under the manager's own key, so lookups see it. The carrier item is not
        // placed: tests give() it, or rely on the backpack already in hotbar 8.
        m.backpackCache.put(m.backpackCacheKey(e), e);
        return e;
    }

    private AbstractContainerScreen<?> openGrid() {
        // Uses the grid block and ticks once so the opened screen is in mc.screen. The caller
        // casts, which assumes a container screen opened.
        Game.run("use 10 64 0", "tick");
        return (AbstractContainerScreen<?>) mc.screen;
    }

    // ─── checkOpenedScreen ──────────────────────────────────────────────────

    @Test
    void theExpectedScreenEndsTheInteractionAndLaterChecksLeaveItAlone() {
        m.phase = Phase.RUNNING;
        // While the open is awaited, the target position is remembered.
        m.openBlockWithVerification(mc, GRID, "network grid", CachedBlockRole.NETWORK_GRID);
        assertEquals(GRID, m.interactingBlockPos);
        Game.run("tick");

        // One tick later the expected screen is confirmed, and every tracking field and the retry
        // count are cleared.
        assertTrue(m.isConfirmedGridScreen((AbstractContainerScreen<?>) mc.screen));
        assertNull(m.interactingBlockPos);
        assertNull(m.expectedContainerTitle);
        assertNull(m.expectedRole);
        assertEquals(0, m.interactRetries);
        // With nothing pending, another check must neither close the screen nor pause the job.
        m.checkOpenedScreen(mc);
        assertTrue(mc.screen != null && m.phase == Phase.RUNNING, "nothing is being opened: no close, no pause");
    }

    @Test
    void aWrongScreenIsClosedAndRetriedThreeTimesThenTheJobPauses() {
        m.phase = Phase.RUNNING;
        // The grid block is opened while a machine is expected, so every screen that opens is
        // wrong.
        m.openBlockWithVerification(mc, GRID, "enhanced crafting table", CachedBlockRole.MACHINE);
        // Each tick closes the wrong screen and retries, giving three retries numbered 1/3 to 3/3.
        String out = Game.run("tick", "tick", "tick");
        assertTrue(out.contains("(1/3)") && out.contains("(3/3)"), out);
        assertEquals(Phase.RUNNING, m.phase);

        // The fourth mismatch pauses the job with the position in the reason, and leaves no screen
        // or pending block.
        out = Game.run("tick");
        assertEquals(Phase.PAUSED, m.phase);
        assertTrue(out.contains("Gagal membuka 'enhanced crafting table' di 10, 64, 0 setelah 3 kali percobaan ulang."), out);
        assertNull(mc.screen);
        assertNull(m.interactingBlockPos);
    }

    @Test
    void aBlockThatOpensNothingIsWaitedForBeforeEachRetry() {
        m.phase = Phase.RUNNING;
        // Nothing opens at 16 64 0, so no screen ever arrives to mismatch.
        m.openBlockWithVerification(mc, new BlockPos(16, 64, 0), "enhanced crafting table", CachedBlockRole.MACHINE);
        // Ten ticks pass without a retry: a missing screen is waited out, not retried at once.
        assertFalse(Game.run("tick 10").contains("mencoba lagi"));

        // Within a further 100 ticks, all three retries and the pause have happened.
        String out = Game.run("tick 100");
        assertEquals(Phase.PAUSED, m.phase);
        assertTrue(out.contains("(3/3)") && out.contains("Gagal membuka 'enhanced crafting table' di 16, 64, 0"), out);
    }

    // ─── Network Grid: pages, result slots, Search ──────────────────────────

    @Test
    void gridPagesAreTurnedAtTheirFixedSlotsAndControlsAreNeverResults() {
        AbstractContainerScreen<?> grid = openGrid();
        // The controls sit at fixed slots: 53 for next, 44 for previous, 35 for the filter. The
        // results end before slot 53.
        assertEquals(53, m.findNetworkGridPageButton(grid, true));
        assertEquals(44, m.findNetworkGridPageButton(grid, false));
        assertEquals(35, m.findNetworkGridFilterSlot(grid));
        int limit = m.networkGridResultSlotLimit(grid);
        assertEquals(53, limit);
        assertEquals(0, m.findItemSlotInGridFiltered(grid, "Copper Ingot", limit));
        // Iron Ore is on the grid's second page, and control items such as Previous Page are never
        // counted as results.
        assertEquals(-1, m.findItemSlotInGridFiltered(grid, "Iron Ore", limit), "page 2 of the stock");
        assertEquals(-1, m.findItemSlotInGridFiltered(grid, "Previous Page", limit));
        String page1 = m.calculateGridFingerprint(grid);

        // Clicking slot 53 turns the page. The fingerprint then differs, which is how a page
        // change can be detected.
        Game.run("slot 53");
        assertEquals(0, m.findItemSlotInGridFiltered(grid, "Iron Ore", limit));
        assertFalse(page1.equals(m.calculateGridFingerprint(grid)));

        // The block at 12 64 0 opens a screen that is not the grid, where every grid lookup
        // returns -1.
        Game.run("close", "use 12 64 0", "tick");
        AbstractContainerScreen<?> table = (AbstractContainerScreen<?>) mc.screen;
        assertFalse(m.isConfirmedGridScreen(table));
        assertEquals(-1, m.findNetworkGridPageButton(table, true));
        assertEquals(-1, m.findNetworkGridFilterSlot(table));
    }

    @Test
    void searchFiltersTheReopenedGridToTheItemOncePerJob() {
        // The grid position is registered with /sfsetgrid first, so the search can reopen it.
        Game.run("look 10 64 0", "/sfsetgrid");
        AbstractContainerScreen<?> grid = openGrid();
        m.phase = Phase.RUNNING;
        // From the field names read in the next test: a need for Iron Ore with minimum 2, request
        // 64 and marked as a required raw.
        GridSearchNeed ore = new GridSearchNeed("Iron Ore", "iron ore", 2, 64, true);
        assertTrue(m.beginGridSearch(mc, grid, ore, "plan"));
        // Ticks until the search has reopened the grid with the filter, bounded at 200 ticks.
        for (int i = 0; i < 200 && m.gridSearchPhase != GridSearchPhase.IDLE; i++) Game.run("tick");

        assertEquals("iron ore", m.gridSearchAppliedItemKey);
        AbstractContainerScreen<?> filtered = (AbstractContainerScreen<?>) mc.screen;
        assertTrue(m.isConfirmedGridScreen(filtered));
        assertEquals(0, m.findItemSlotInGridFiltered(filtered, "Iron Ore", 53));
        assertEquals(-1, m.findItemSlotInGridFiltered(filtered, "Copper Ingot", 53));
        // The item key is already recorded as applied, so the same item is not searched again.
        assertFalse(m.beginGridSearch(mc, filtered, ore, "plan"), "no second query for the same item");
        // Colour codes, slashes and the newline are removed, so the query starts with no "/".
        assertEquals("give x", m.sanitizeGridSearchQuery("§a//give\nx"), "a query never runs as a command");
    }

    @Test
    void theNextSearchNeedFollowsPlanOrderBatchAndStackRules() {
        m.targetItem = "Battery";
        Map<String, Integer> pulls = new LinkedHashMap<>(Map.of("Battery", 2));
        pulls.put("Copper Ingot", 4);
        pulls.put("Small Backpack", 3);
        Map<String, Integer> raw = Map.of("Copper Ingot", 4);

        GridSearchNeed first = m.firstPendingGridSearchNeed(pulls, raw);
        // Pulls keep insertion order, so Battery, entered first, is the first need. Under STACK_64
        // the request is 64, and Battery is not in raw.
        assertEquals("Battery", first.itemName);
        assertEquals(64, first.requestedQty);
        assertFalse(first.requiredRaw);

        m.gridSearchFinishedThisJob.add("battery");
        GridSearchNeed copper = m.firstPendingGridSearchNeed(pulls, raw);
        // Once battery is marked finished, Copper Ingot comes next: minimum 4 from raw, request
        // 64, required raw.
        assertEquals(List.of("Copper Ingot", 4, 64, true), List.of(copper.itemName, copper.minimumQty, copper.requestedQty, copper.requiredRaw));
        m.gridBatchMode = GridBatchMode.EXACT;
        // EXACT mode asks for exactly the minimum, 4.
        assertEquals(4, m.firstPendingGridSearchNeed(pulls, raw).requestedQty);
        m.gridBatchMode = GridBatchMode.STACK_64;
        m.returnToActiveMachineAfterGrid = true;
        // With returnToActiveMachineAfterGrid set, the request drops to the minimum even under
        // STACK_64.
        assertEquals(4, m.firstPendingGridSearchNeed(pulls, raw).requestedQty, "back to the machine for its one missing raw: exact");

        m.extractedThisSession.add("copper ingot");
        GridSearchNeed unstackable = m.firstPendingGridSearchNeed(pulls, raw);
        // Copper was already extracted this session, so it is skipped. The backpack does not
        // stack, so the 3 asked for become a need of 1.
        assertEquals(List.of("Small Backpack", 1, 1), List.of(unstackable.itemName, unstackable.minimumQty, unstackable.requestedQty));
        m.extractedThisSession.add("small backpack");
        // Everything is finished or extracted, so no need is left.
        assertNull(m.firstPendingGridSearchNeed(pulls, raw));
    }

    @Test
    void aSearchMissGoesOnToTheRecipeOrToABackpackHoldingTheItem() {
        // A 9-cell grid in which empty strings are empty cells.
        RecipeRepository.INSTANCE.addRecipe(new RecipeEntry("Battery", "Enhanced Crafting Table",
                List.of("", "Copper Ingot", "", "", "Iron Dust", "", "", "Copper Ingot", ""), 1, "test"));
        // An entry for the backpack already in hotbar 8, holding 2 Iron Ore.
        pack(8, 8, "iron ore", 2);
        m.phase = Phase.RUNNING;
        AbstractContainerScreen<?> grid = openGrid();

        // Battery is not raw and has a recipe, so the miss is recorded as negative and finished,
        // and the job keeps running.
        m.handleGridSearchMiss(mc, grid, new GridSearchNeed("Battery", "battery", 2, 64, false), "test");
        assertTrue(m.gridNegativeThisJob.contains("battery"));
        assertTrue(m.gridSearchFinishedThisJob.contains("battery"));
        assertEquals(Phase.RUNNING, m.phase);

        // Iron Ore is a raw held in a backpack, so the miss turns into a retrieve of at least 2,
        // and the grid is closed first.
        m.handleGridSearchMiss(mc, grid, new GridSearchNeed("Iron Ore", "iron ore", 2, 64, true), "test");
        assertEquals(BackpackTransferType.RETRIEVE, m.backpackTransferState.type);
        assertEquals("Iron Ore", m.backpackTransferState.itemName);
        assertEquals(2, m.backpackTransferState.minQty);
        assertNull(mc.screen, "the grid is closed so the backpack can open");
        assertEquals(Phase.RUNNING, m.phase, "a raw found nowhere pauses: AutoCraftJobTest");
    }

    // ─── Backpack retrieve and deposit choices ──────────────────────────────

    @Test
    void retrieveTakesThePresentBackpackWithTheMostAndForgetsVanishedOnes() {
        // Slot 7 gets a carrier, slot 8 already has one, and slot 6 has none, so the third entry
        // describes a vanished backpack.
        give(7, "Small Backpack", 1);
        pack(8, 7, "iron ore", 2);
        BackpackCacheEntry most = pack(7, 8, "iron ore", 5);
        pack(6, 0, "iron ore", 50);

        // Of the present backpacks, slot 7 holds 5 Iron Ore against 2 in slot 8. The 50 in the
        // vanished one don't count.
        assertSame(most, m.findBackpackWithItem("Iron Ore", 1, false));
        assertEquals(2, m.backpackCache.size(), "the entry whose carrier is gone was pruned");
        assertNull(m.findBackpackWithItem("Copper Ingot", 1, false));
        // Blocking Iron Ore for the job hides every backpack for it, even ones that hold it.
        m.blockBackpackRetrieveForJob("Iron Ore", "failed");
        assertNull(m.findBackpackWithItem("Iron Ore", 1, false), "a retrieve that failed is not tried again in this job");
    }

    @Test
    void depositGoesToTheFullestBackpackThatStillAcceptsTheItem() {
        give(7, "Small Backpack", 1);
        // No free slots, but its 10 batteries leave merge room. A fuller backpack that can still
        // take the item wins over the roomier one.
        BackpackCacheEntry full = pack(8, 0, "battery", 10);
        BackpackCacheEntry roomy = pack(7, 5);

        assertSame(full, m.findBestBackpackForDeposit("Battery", 2, null), "its battery stack has room for 54");
        // Copper Ingot has no stack in full and full has no free slot, so only roomy can take it.
        assertSame(roomy, m.findBestBackpackForDeposit("Copper Ingot", 2, null));
        // The exclusion set is matched on cache keys, which skips full.
        assertSame(roomy, m.findBestBackpackForDeposit("Battery", 2, Set.of(m.backpackCacheKey(full))));
        inv.setItem(7, ItemStack.EMPTY);
        // Removing roomy's carrier from slot 7 leaves no backpack that can take Copper Ingot.
        assertNull(m.findBestBackpackForDeposit("Copper Ingot", 2, null));
    }

    @Test
    void backpackAcceptsMergeRoomPlusFreeSlotsOfTheItemsStackSize() {
        BackpackCacheEntry e = pack(8, 3, "iron ore", 100);
        // 100 Iron Ore is 64 plus 36, so the partial stack can take 28 more, and 3 free slots take
        // 64 each: 220 in all.
        assertEquals(28 + 3 * 64, m.estimateBackpackAccepts(e, "Iron Ore", 0));
        // A positive third argument caps the estimate; 0 means no cap.
        assertEquals(50, m.estimateBackpackAccepts(e, "Iron Ore", 50));
        // The guide stacks to 1, so it gets no merge room and 1 per free slot: 3, below the cap of
        // 10.
        assertEquals(3, m.estimateBackpackAccepts(e, "Slimefun Guide", 10), "the guide held in hotbar 0 stacks to 1");
        inv.setItem(8, ItemStack.EMPTY);
        // With its carrier gone from slot 8, the entry accepts nothing.
        assertEquals(0, m.estimateBackpackAccepts(e, "Iron Ore", 0));
    }

    // ─── Counting, capacity and prefetch ────────────────────────────────────

    @Test
    void ownedCountsThePlayerAndPresentBackpacksAndMovableOnlyTheMainInventory() {
        give(1, "Iron Ore", 1);
        give(9, "Iron Ore", 2);
        pack(8, 8, "iron ore", 2);

        // The lower-case key counts slot 1 and slot 9 together: 3.
        assertEquals(3, m.getPlayerInventoryCount("iron ore"));
        // Present backpacks are added: 3 + 2 = 5.
        assertEquals(5, m.getTotalOwnedCount("Iron Ore"));
        // Only main-inventory slots can be moved, so the hotbar ore in slot 1 is left out.
        assertEquals(2, m.getMovablePlayerInventoryCount("Iron Ore"));
        inv.setItem(8, ItemStack.EMPTY);
        // Once the carrier leaves slot 8, its 2 ore stop counting.
        assertEquals(3, m.getTotalOwnedCount("Iron Ore"));
        give(10, "Small Backpack", 1);
        assertEquals(0, m.getMovablePlayerInventoryCount("Small Backpack"), "a backpack is never moved as workspace");
    }

    @Test
    void capacityKeepsTheWorkspaceSlotAndPrefetchKeepsTenMore() {
        give(9, "Copper Ingot", 40); // 33 slots stay empty
        // Copper in slot 9 has 24 merge room. Of 33 empty slots, one is kept as workspace, giving
        // 24 + 32 × 64.
        assertEquals(24 + 32 * 64, m.getPlayerAcceptCapacityForItem("Copper Ingot"));
        // Prefetch keeps ten more slots back, giving 24 + 22 × 64. A smaller request of 100 is
        // returned whole.
        assertEquals(24 + 22 * 64, m.getSafeBackpackPrefetchLimit("Copper Ingot", 100_000));
        assertEquals(100, m.getSafeBackpackPrefetchLimit("Copper Ingot", 100));
        assertEquals(0, m.getSafeBackpackPrefetchLimit("Small Backpack", 1), "unstackables are fetched just in time");

        fill("Gold Dust");
        inv.setItem(35, ItemStack.EMPTY); // one empty slot: the workspace
        // With one empty slot left, which is the workspace, only the merge room of 24 remains.
        assertEquals(24, m.getPlayerAcceptCapacityForItem("Copper Ingot"));
        assertEquals(24, m.getSafeBackpackPrefetchLimit("Copper Ingot", 100));
        // A full 64 stack is still accepted, since the empty slot can hold it.
        assertTrue(m.canPlayerAcceptStack(world.stack("Copper Ingot", 64)));

        give(35, "Gold Dust", 64);
        // With no empty slot, prefetch stops, and only what fits the partial stack (24) is
        // accepted.
        assertEquals(0, m.getSafeBackpackPrefetchLimit("Copper Ingot", 100), "no workspace slot left");
        assertFalse(m.canPlayerAcceptStack(world.stack("Copper Ingot", 64)));
        assertTrue(m.canPlayerAcceptStack(world.stack("Copper Ingot", 24)));
    }

    @Test
    void aFullInventoryStoresASafeStackFirstAndResumesTheGridOrRetrieve() {
        give(9, "Copper Ingot", 64);
        fill("Gold Dust");
        pack(8, 8, "iron ore", 2);
        m.gridSearchAppliedItemKey = "copper ingot";

        // The pull of 64 copper does not fit, so a Gold Dust stack is deposited first. The grid
        // search resumes for the applied key afterwards.
        assertFalse(m.ensurePlayerCanAcceptGridStack(mc, world.stack("Copper Ingot", 64), "Copper Ingot", "pull"));
        assertEquals(BackpackTransferType.DEPOSIT, m.backpackTransferState.type);
        assertEquals("Gold Dust", m.backpackTransferState.itemName);
        assertTrue(m.backpackTransferState.resumeGridAfterDeposit);
        assertEquals("copper ingot", m.gridSearchResumeAfterWorkspaceKey);

        m.backpackTransferState = null;
        // A retrieve into a full inventory starts with the same deposit and remembers the item and
        // quantity to fetch after it.
        assertTrue(m.startBackpackRetrieve(mc, "Iron Ore", 2, "need", true));
        assertEquals(BackpackTransferType.DEPOSIT, m.backpackTransferState.type);
        assertEquals(List.of(true, "Iron Ore", 2), List.of(m.backpackTransferState.resumeRetrieveAfterDeposit,
                m.backpackTransferState.resumeRetrieveItemName, m.backpackTransferState.resumeRetrieveQty));

        m.backpackTransferState = null;
        // With slots 9 to 35 all copper, the only candidate is the item being pulled, and the job
        // pauses with this reason.
        for (int i = 9; i < 36; i++) give(i, "Copper Ingot", 64);
        assertFalse(m.ensurePlayerCanAcceptGridStack(mc, world.stack("Copper Ingot", 64), "Copper Ingot", "pull"));
        assertEquals(Phase.PAUSED, m.phase, "only the item being pulled is left to store");
        assertTrue(m.pauseReason.startsWith("Inventory penuh saat menarik 'Copper Ingot'"), m.pauseReason);
    }

    // ─── Backpack presence and pruning ──────────────────────────────────────

    @Test
    void aMovedCarrierIsFollowedAndRekeyedAndAVanishedOneIsDropped() throws Exception {
        give(7, "Small Backpack", 1);
        BackpackCacheEntry moved = pack(8, 8, "iron ore", 2);
        pack(7, 9);
        // Moves the backpack from hotbar 8 to main slot 20 and removes the carrier that slot 7's
        // entry described.
        inv.setItem(20, inv.getItem(8));
        inv.setItem(8, ItemStack.EMPTY);
        inv.setItem(7, ItemStack.EMPTY);

        // The moved entry is found at slot 20 and rekeyed there, and the entry for the emptied
        // slot 7 is dropped.
        m.pruneStaleBackpackCacheAgainstInventory();
        assertEquals(Set.of("slot-20|small backpack|9"), m.backpackCache.keySet());
        assertSame(moved, m.backpackCache.get("slot-20|small backpack|9"));
        // Main-inventory slots get -1 because only hotbar backpacks open in place.
        assertEquals(-1, moved.containerHotbarIndex, "main inventory: not openable in place");
        // The pruned cache is written to disk with the same keys as in memory.
        assertEquals(Set.of("slot-20|small backpack|9"), JsonParser.parseString(
                Files.readString(Path.of("config", "bapelmod-backpacks.json"))).getAsJsonObject().keySet());
    }

    @Test
    void aCarrierIsNotClaimedFromTheSlotOfAnotherCachedBackpack() {
        give(7, "Small Backpack", 1);
        BackpackCacheEntry other = pack(7, 9);
        BackpackCacheEntry gone = pack(8, 8, "iron ore", 2);
        // gone's carrier leaves slot 8, while slot 7 still holds a backpack that belongs to other.
        inv.setItem(8, ItemStack.EMPTY);

        assertTrue(m.isBackpackCacheEntryPresent(other));
        // Slot 7's backpack is already owned by another entry, so gone is not moved onto it and
        // keeps index 8.
        assertFalse(m.isBackpackCacheEntryPresent(gone));
        assertEquals(8, gone.playerInventoryIndex);
    }
}
