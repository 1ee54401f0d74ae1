/*
 * Pulls items out of a Network Grid menu and steps through craft steps on machine menus. It works
 * entirely by reading and writing state fields held further up the class chain. executeExtraction
 * is the entry for pulls. It filters the pull plan against the per-job key sets, opens the grid
 * and waits in waitForStableGrid until the slot fingerprint settles. It then either starts an
 * in-menu Search (beginGridSearch, then processGridSearchTransition over several ticks) or
 * quick-moves the filtered result, after which processExtractWait watches the owned count rise.
 * Misses and shortfalls go through handleGridSearchMiss or finishUnavailableGridExtraction, which
 * try a Backpack retrieve and then either pause the job or mark the item negative. Craft steps
 * keep a per-step baseline count, a FIFO prerequisite queue and a stack of suspended parents, and
 * most actions set tickCooldown so work advances one click or screen action at a time.
 */
package my.talrolix.mod.client.craft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.scraper.RecipeParser;
import my.talrolix.mod.client.scraper.SlotDumpUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Network Grid search/extraction and craft-step helpers for the auto-craft manager.
 * Methods operate on the manager's shared fields.
 */
abstract class AutoCraftGridModule extends AutoCraftInteractionModule {

    // ─── Grid item selection + extraction ─────────────

    /** Clears the grid stability tracking state. */
    @Override
    protected void resetGridStabilityGuard(String reason) {
        // Setting the container id to -1 means any real menu id differs on the next
        // waitForStableGrid call, so that call restarts the settle cycle with the open grace
        // period. It also records a new baseline fingerprint.
        gridStableContainerId = -1;
        gridStableFingerprint = "";
        gridStableTicks = 0;
        gridSettleGraceTicks = 0;
        // The reason only controls whether a debug line is written; the four fields are cleared
        // either way.
        if (reason != null && !reason.isBlank()) {
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Grid stability reset: {}", reason);
        }
    }

    /** Forces at least one settled fingerprint before the next grid click. */
    @Override
    protected void markGridActionSent(String reason, int settleTicks) {
        // Dropping the remembered fingerprint and stable count makes stability start over from the
        // state the click produces, rather than continuing a count taken before the click.
        gridStableFingerprint = "";
        gridStableTicks = 0;
        // Grace only ever grows here: a longer grace already pending is kept, and a settleTicks of
        // zero or below still yields at least one tick. Example: pending grace 3 with settleTicks
        // 2 stays 3; pending grace 0 with settleTicks 0 becomes 1.
        gridSettleGraceTicks = Math.max(gridSettleGraceTicks, Math.max(1, settleTicks));
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Grid action settle: {} ticks reason={}", gridSettleGraceTicks, reason);
    }

    /**
     * Returns true only after the grid's container id and slot fingerprint have stayed
     * unchanged for several ticks; until then it keeps the manager waiting.
     */
    @Override
    protected boolean waitForStableGrid(AbstractContainerScreen<?> grid, String purpose) {
        // A missing screen or menu resets tracking, so whatever grid appears next is treated as
        // newly opened.
        if (grid == null || grid.getMenu() == null) {
            resetGridStabilityGuard("grid-null");
            return false;
        }
        int containerId = grid.getMenu().containerId;
        String fingerprint = calculateGridFingerprint(grid);
        // A different container id means a fresh or reopened menu. Its current fingerprint becomes
        // the baseline, the grace is raised to at least GRID_OPEN_SETTLE_TICKS, and the call
        // reports not ready.
        if (containerId != gridStableContainerId) {
            gridStableContainerId = containerId;
            gridStableFingerprint = fingerprint;
            gridStableTicks = 0;
            gridSettleGraceTicks = Math.max(gridSettleGraceTicks, GRID_OPEN_SETTLE_TICKS);
            tickCooldown = 1;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid settle started: container={} purpose={} grace={}",
                    containerId, purpose, gridSettleGraceTicks);
            return false;
        }
        // Grace ticks are used up one per call before fingerprints are compared at all. A one-tick
        // cooldown is set so the caller polls again on the next pass.
        if (gridSettleGraceTicks > 0) {
            --gridSettleGraceTicks;
            tickCooldown = 1;
            return false;
        }
        // Each call that sees the same fingerprint adds one, and the method returns true only once
        // the count reaches GRID_STABLE_REQUIRED_TICKS. Example: if that constant were 3, the
        // first two unchanged calls return false and the third returns true.
        if (fingerprint.equals(gridStableFingerprint)) {
            ++gridStableTicks;
            if (gridStableTicks >= GRID_STABLE_REQUIRED_TICKS) return true;
            tickCooldown = 1;
            return false;
        }
        // Any change restarts the count with the new fingerprint as baseline, so contents that are
        // still loading or paging keep the guard closed.
        gridStableFingerprint = fingerprint;
        gridStableTicks = 0;
        tickCooldown = 1;
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Grid fingerprint changed while waiting: purpose={}", purpose);
        return false;
    }

    /**
     * Finds the Network Grid slot index holding 'itemName', skipping control and filler slots.
     * Returns -1 if not found.
     */
    @Override
    protected int findItemSlotInGridFiltered(AbstractContainerScreen<?> grid, String itemName, int maxSlots) {
        // Both the target and each slot name pass through itemKey, so matching uses the same
        // normalisation as the per-job key sets elsewhere in this class.
        String targetNorm = itemKey(itemName);
        // maxSlots must not exceed the menu's slot count, because slots.get(i) is called without a
        // bound check. The callers here pass networkGridResultSlotLimit, which is capped below the
        // player inventory.
        for (int i = 0; i < maxSlots; i++) {
            Slot slot = grid.getMenu().slots.get(i);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            // The control test runs before the name comparison, so a slot recognised as a button
            // or filter is skipped even when its name happens to equal the target.
            if (isNetworkGridControlSlot(grid, i)) continue; // Bỏ qua Filter, Previous/Next Page, Slot kiêng
            if (RecipeParser.isFillerItem(stack)) continue;
            String name = itemKey(stack.getHoverName().getString());
            // The first match in slot order wins; later slots holding the same item are never
            // reported.
            if (name.equals(targetNorm)) return i;
        }
        return -1;
    }

    /** Quick-move click on a grid slot, then lets the grid settle. */
    @Override
    protected void sendGridExtractClick(Minecraft mc, int containerId, int slot) {
        // gridPreferShiftRightQuickMove switches the mouse button from 0 to 1 for the same
        // QUICK_MOVE click.
        int button = gridPreferShiftRightQuickMove ? 1 : 0;
        sendContainerClick(mc, containerId, slot, button, ContainerInput.QUICK_MOVE);
        // Marking the action makes the next waitForStableGrid call wait at least
        // GRID_ACTION_SETTLE_TICKS before it trusts slot contents again.
        markGridActionSent("quick-move slot " + slot, GRID_ACTION_SETTLE_TICKS);
    }

    /** Quick-move click on a fast machine slot to trigger a batch craft. */
    @Override
    protected void sendFastMachineBatchCraftClick(Minecraft mc, int containerId, int slot) {
        // Unlike sendGridExtractClick, this leaves the grid stability state untouched, so no
        // settle wait follows the batch click.
        int button = gridPreferShiftRightQuickMove ? 1 : 0;
        sendContainerClick(mc, containerId, slot, button, ContainerInput.QUICK_MOVE);
    }

    /**
     * Menunggu item masuk ke inventory setelah pengambilan oleh Grid.
     */
    @Override
    protected void processExtractWait(Minecraft mc) {
        // Without an active ExtractState there is nothing to watch, so the call does nothing.
        if (extractState == null) return;
        
        // With no container screen open, the grid is reopened. extractState is kept, so the wait
        // resumes once the grid is back.
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) {
            openNetworkGridForExtraction(mc);
            return;
        }

        // A container screen that is not confirmed as the grid is closed. The next call then
        // reaches the reopen branch above.
        if (!isConfirmedGridScreen(screen)) {
            closeScreenByMod(mc);
            tickCooldown = 2;
            return;
        }

        // Progress is measured against startCount, captured when the extraction began. Example:
        // startCount 10, requestedQty 64 and a current count of 40 give acquired 30 and
        // remainingDesired 34. If the count falls below startCount, acquired clamps to 0.
        int currentCount = getTotalOwnedCount(extractState.item);
        int acquired = Math.max(0, currentCount - extractState.startCount);
        int remainingDesired = Math.max(0, extractState.requestedQty - acquired);

        // Reaching the requested amount finishes at once, even if the result slot still shows
        // stock.
        if (remainingDesired <= 0) {
            completeCurrentGridExtraction(acquired, "requested quantity reached");
            return;
        }

        // Any change in owned count since the last call is taken as the previous click landing.
        // The wait counter and retry counter reset, and the next click waits
        // GRID_POST_SYNC_COOLDOWN. A count change from any other source is treated the same way.
        if (currentCount != extractState.lastCount) {
            extractState.lastCount = currentCount;
            extractState.waitingForDelta = false;
            extractState.waitTicks = 0;
            extractState.retryCount = 0;
            tickCooldown = GRID_POST_SYNC_COOLDOWN;
            return;
        }

        // When not waiting for a delta, the last click has been accounted for, and a new click is
        // sent only once the grid has settled.
        if (!extractState.waitingForDelta) {
            if (!waitForStableGrid(screen, "search-result-extract")) return;
            int slot = findItemSlotInGridFiltered(screen, extractState.item, networkGridResultSlotLimit(screen));
            if (slot != -1) {
                // These fields are set before the space check. If ensurePlayerCanAcceptGridStack
                // refuses, the next call therefore goes into the waiting branch and counts toward
                // a retry, instead of reselecting the slot.
                extractState.clickedSlot = slot;
                extractState.waitingForDelta = true;
                extractState.waitTicks = 0;
                ItemStack gridStack = screen.getMenu().slots.get(slot).getItem();
                if (!ensurePlayerCanAcceptGridStack(mc, gridStack, extractState.item, "Grid Search re-click")) return;
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid Search re-click: '{}' acquired={} min={} desired={} remaining={} slot={}.",
                        extractState.item, acquired, extractState.minimumQty, extractState.requestedQty, remainingDesired, slot);
                sendGridExtractClick(mc, screen.getMenu().containerId, slot);
                tickCooldown = GRID_CLICK_COOLDOWN;
                return;
            }
            // The result is gone: accept the extraction if the minimum is met, otherwise
            // treat the result as unavailable.
            if (acquired >= extractState.minimumQty) {
                completeCurrentGridExtraction(acquired, "minimum reached and filtered result depleted");
                return;
            }
            // A vanished result below the minimum goes through the unavailable path, which may try
            // a Backpack or pause the job.
            finishUnavailableGridExtraction(mc, screen, acquired,
                    "filtered result disappeared before minimum");
            return;
        }

        // Each call while waiting counts one tick. Only after GRID_SYNC_WAIT_TICKS calls without a
        // count change does the click count as timed out.
        if (++extractState.waitTicks < GRID_SYNC_WAIT_TICKS) {
            tickCooldown = 1;
            return;
        }

        // Three timed-out clicks end the extraction. Meeting minimumQty completes it; otherwise it
        // is unavailable, and the reason tells zero items apart from a shortfall. Example: minimum
        // 16 with 12 acquired after the third timeout ends with the stock-exhausted reason.
        extractState.retryCount++;
        if (extractState.retryCount >= 3) {
            if (acquired >= extractState.minimumQty) {
                completeCurrentGridExtraction(acquired, "minimum reached after Search sync timeout");
            } else {
                finishUnavailableGridExtraction(mc, screen, acquired, acquired == 0
                        ? "ghost/zero-stock result produced no inventory delta"
                        : "Search result stock exhausted before minimum");
            }
            return;
        }

        // The slot is looked up again rather than reusing clickedSlot. If the item is no longer
        // visible, the extraction ends as unavailable here whatever the amount acquired.
        int slot = findItemSlotInGridFiltered(screen, extractState.item, networkGridResultSlotLimit(screen));
        if (slot == -1) {
            finishUnavailableGridExtraction(mc, screen, acquired, "filtered result no longer visible");
            return;
        }

        extractState.clickedSlot = slot;
        extractState.waitingForDelta = true;
        extractState.waitTicks = 0;
        ItemStack gridStack = screen.getMenu().slots.get(slot).getItem();
        if (!ensurePlayerCanAcceptGridStack(mc, gridStack, extractState.item, "Grid Search retry")) return;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid Search retry {}/3: '{}' acquired={} min={} slot={}.",
                extractState.retryCount, extractState.item, acquired, extractState.minimumQty, slot);
        sendGridExtractClick(mc, screen.getMenu().containerId, slot);
        tickCooldown = GRID_CLICK_COOLDOWN;
    }

    /** Handles a Search result that ran out before the minimum quantity was pulled. */
    @Override
    protected void finishUnavailableGridExtraction(Minecraft mc, AbstractContainerScreen<?> grid,
                                                   int acquired, String reason) {
        if (extractState == null) return;
        // These values are copied out because extractState is cleared below, while the Backpack
        // and pause steps still need them.
        String itemName = extractState.item;
        String key = itemKey(itemName);
        int minimumQty = extractState.minimumQty;
        boolean requiredRaw = extractState.requiredRaw;
        boolean craftable = itemHasCraftRecipe(itemName);

        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Grid Search result unavailable: '{}' acquired={} min={} requiredRaw={} craftable={} reason={}",
                itemName, acquired, minimumQty, requiredRaw, craftable, reason);
        // Adding the key to both the issued and finished sets stops firstPendingGridSearchNeed and
        // filterGridPullsForKnownMisses from offering this item again in the job, and stops
        // beginGridSearch from querying it.
        gridSearchIssuedThisJob.add(key);
        gridSearchFinishedThisJob.add(key);
        // Clearing the applied key means the open filter no longer counts as matching any need, so
        // executeExtraction will not pull from it again.
        gridSearchAppliedItemKey = "";
        if (key.equals(gridSearchResumeAfterWorkspaceKey)) gridSearchResumeAfterWorkspaceKey = "";
        // A partial pull still records the item as extracted this session, which
        // firstPendingGridSearchNeed checks to skip it.
        if (acquired > 0) extractedThisSession.add(key);
        extractState = null;

        // The Backpack fallback is tried only for a real shortfall and only when a cached Backpack
        // holds at least one of the item. The last argument passes whether the item is a required
        // raw with no recipe. A started retrieve ends the handling here.
        if (acquired < minimumQty && isBackpackRetrieveEnabled()
                && findBackpackWithItem(itemName, 1, false) != null) {
            if (startBackpackRetrieve(mc, itemName, minimumQty, "Grid Search stock insufficient",
                    requiredRaw && !craftable)) {
                return;
            }
        }

        // A required raw with no recipe cannot be crafted around. The grid contents are dumped to
        // a file, the screen is closed, and the job pauses with the missing count. A failed dump
        // is only logged and never stops the pause.
        if (requiredRaw && !craftable) {
            try { SlotDumpUtil.dumpToFile(grid, "grid-search-zero-stock-" + clean(itemName).replace(" ", "_")); }
            catch (Throwable t) { TalrolixAutoMod.LOGGER.warn("[TalrolixMod-SLOTDUMP] Failed to dump zero-stock raw result", t); }
            closeScreenByMod(mc);
            pause("Bahan dasar '" + itemName + "' masih kurang " + Math.max(0, minimumQty - acquired)
                    + "x setelah satu Search dan tidak memiliki resep turunan.");
            return;
        }

        // Optional/sub-craftable negative result: never re-search it this job and continue
        // with its prerequisite recipe instead.
        gridNegativeThisJob.add(key);
        chat("§7[TalrolixMod] Grid stok 0/kurang untuk §f" + itemName + "§7; lanjut ke resep turunannya tanpa Search ulang.");
        tickCooldown = 4;
    }

    /** Marks the current Grid extraction as done. */
    @Override
    protected void completeCurrentGridExtraction(int acquired, String reason) {
        if (extractState == null) return;
        String key = itemKey(extractState.item);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid Search extraction complete: '{}' acquired={} min={} desired={} reason={}.",
                extractState.item, acquired, extractState.minimumQty, extractState.requestedQty, reason);
        // Success removes any earlier negative mark and records the key as extracted, issued and
        // finished, so neither a new Search nor the negative-result filter applies to it for the
        // rest of the job.
        extractedThisSession.add(key);
        gridSearchIssuedThisJob.add(key);
        gridSearchFinishedThisJob.add(key);
        gridNegativeThisJob.remove(key);
        gridSearchAppliedItemKey = "";
        if (key.equals(gridSearchResumeAfterWorkspaceKey)) gridSearchResumeAfterWorkspaceKey = "";
        extractState = null;
        tickCooldown = GRID_NEXT_ITEM_COOLDOWN;
    }

    /** Buka ulang Network Grid untuk melanjutkan extraction item. */
    @Override
    protected void openNetworkGridForExtraction(Minecraft mc) {
        // Nothing is sent while another block interaction is in flight or its cooldown runs.
        // processExtractWait calls again on a later tick because extractState is still set.
        if (interactingBlockPos != null || interactCooldown > 0) return;
        // The grid's position comes from the block cache, using the best title match under the
        // NETWORK_GRID role with these keywords.
        String bestGridKey = findBestCacheTitle(AutoCraftManager.CachedBlockRole.NETWORK_GRID, "grid", "network", "terminal");
        if (bestGridKey == null) {
            pause("Network Grid tidak ditemukan saat melanjutkan extraction.");
            return;
        }
        BlockPos pos = blockCache.get(bestGridKey).pos();
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Membuka ulang Network Grid untuk lanjut menarik '{}'.",
                extractState != null ? extractState.item : "?");
        openBlockWithVerification(mc, pos, bestGridKey, AutoCraftManager.CachedBlockRole.NETWORK_GRID);
    }

    // ─── Open, input craft grid, verify, take output ───

    @Override
    protected void openMachineForActiveStep(Minecraft mc) {
        // The cleaned, lower-cased machine name is split on whitespace into keywords for the cache
        // lookup. Example: a name of "Electric Dust Washer" gives electric, dust and washer.
        if (activeCraftStep == null) return;
        final String machineName = activeCraftStep.getMachineName();
        final String machineKey = clean(machineName).toLowerCase(Locale.ROOT);
        String[] keywords = machineKey.split("\\s+");
        String bestMachineTitle = findBestCacheTitle(AutoCraftManager.CachedBlockRole.MACHINE, keywords);
        if (bestMachineTitle != null) {
            BlockPos pos = blockCache.get(bestMachineTitle).pos();
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Membuka kembali mesin '{}' setelah penarikan dari Grid.",
                    machineName);
            openBlockWithVerification(mc, pos, bestMachineTitle, AutoCraftManager.CachedBlockRole.MACHINE);
            // Both flags are cleared as soon as the open request is sent, not when the machine
            // screen actually appears.
            returnToActiveMachineAfterGrid = false;
            activeMachineMissingRaw.clear();
        } else {
            pause("Mesin '" + machineName + "' tidak ditemukan saat ingin kembali!");
        }
    }

    /**
     * Clears the active step and its progress baseline. lastCraftStep, the prerequisite queue and
     * the suspended stack are left as they are.
     */
    @Override
    protected void clearActiveCraftStep() {
        activeCraftStep = null;
        activeCraftMode = null;
        activeStepInputStarted = false;
        activeCraftStepKey = "";
        activeCraftOutputStartCount = 0;
        activeCraftTargetQuantity = 0;
    }

    /**
     * The key joins item and machine names. Only a step with a different key gets a new baseline
     * and target, so beginning the same step again keeps counting from its first baseline.
     * Example: owning 5 with target 8, beginning again after crafting 3 still finishes at 13
     * owned.
     */
    @Override
    protected void beginActiveCraftStep(RecipeCalculator.CraftStep step) {
        String key = clean(step.getItemName()).toLowerCase(Locale.ROOT) + "@" + clean(step.getMachineName()).toLowerCase(Locale.ROOT);
        if (!key.equals(activeCraftStepKey)) {
            activeCraftStepKey = key;
            activeCraftOutputStartCount = getTotalOwnedCount(step.getItemName());
            activeCraftTargetQuantity = step.getQuantity();
        }
        activeCraftStep = step;
        // The execution mode is looked up from the machine name on every call, even when the key
        // is unchanged.
        activeCraftMode = getOpenMachineMode(clean(step.getMachineName()).toLowerCase(Locale.ROOT));
        // lastCraftStep is what isWaitingForCraftOutput compares against when the container id
        // differs after a reopen.
        lastCraftStep = step;
    }

    /**
     * Example: baseline 5 and target 8; owning 11 gives made 6 and returns false, owning 13
     * returns true. A target of 0 is satisfied immediately.
     */
    @Override
    protected boolean isActiveCraftStepSatisfied(String itemName) {
        int now = getTotalOwnedCount(itemName);
        int made = Math.max(0, now - activeCraftOutputStartCount);
        return made >= activeCraftTargetQuantity;
    }

    /**
     * The prerequisite queue is drained first in FIFO order. A suspended parent is popped only
     * once the queue is empty. Steps that are null or have no positive quantity are dropped
     * silently. If both containers are empty, no step stays active after this call.
     */
    @Override
    protected void completeActiveCraftStepAndResumeIfNeeded(String reason) {
        activeMachineMissingRaw.clear();
        returnToActiveMachineAfterGrid = false;
        clearActiveCraftStep();

        // Prerequisite queue mengikuti urutan dari RecipeCalculator.getCraftingSteps.
        while (!prerequisiteCraftQueue.isEmpty()) {
            RecipeCalculator.CraftStep next = prerequisiteCraftQueue.removeFirst();
            if (next == null || next.getQuantity() <= 0) continue;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Prerequisite queue lanjut: {}x {} @ {} setelah {}.",
                    next.getQuantity(), next.getItemName(), next.getMachineName(), reason);
            beginActiveCraftStep(next);
            return;
        }

        // Parents come off a stack, so the most recently suspended parent resumes first, which
        // unwinds nested prerequisites innermost first.
        while (!suspendedCraftSteps.isEmpty()) {
            RecipeCalculator.CraftStep parent = suspendedCraftSteps.pop();
            if (parent == null || parent.getQuantity() <= 0) continue;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Resume parent step: {}x {} @ {} setelah prerequisite selesai ({}).",
                    parent.getQuantity(), parent.getItemName(), parent.getMachineName(), reason);
            beginActiveCraftStep(parent);
            return;
        }
    }

    @Override
    protected boolean isCraftableItem(String itemName) {
        // Stricter than itemHasCraftRecipe: a recipe counts only if at least one ingredient is
        // non-null and non-blank after clean. A recipe with only blank ingredients is treated as
        // not craftable.
        RecipeEntry recipe = RecipeCalculator.findRecipeFor(itemName);
        if (recipe == null) return false;
        return recipe.getIngredients() != null && !recipe.getIngredients().isEmpty()
                && recipe.getIngredients().stream().anyMatch(ing -> ing != null && !clean(ing).isBlank());
    }

    @Override
    protected boolean isStepAlreadySuspended(RecipeCalculator.CraftStep step) {
        if (step == null) return false;
        // Matching uses sameCraftStep, which ignores quantity. A parent with a different remaining
        // count therefore still counts as already suspended.
        for (RecipeCalculator.CraftStep suspended : suspendedCraftSteps) {
            if (sameCraftStep(step, suspended)) return true;
        }
        return false;
    }

    /**
     * Kalau item yang hilang dari mesin punya resep, suspend parent step lalu antrekan
     * langkah-langkah prerequisite-nya. Returns true jika prerequisite dimulai.
     */
    @Override
    protected boolean startCraftablePrerequisite(Minecraft mc, String missingItemName, int missingQty, String reason) {
        // Returns false, leaving the caller to handle the shortage another way, when any argument
        // is missing, when the missing item is the active step's own output, or when it has no
        // usable recipe.
        if (mc == null || activeCraftStep == null || missingItemName == null || missingItemName.isBlank()) return false;
        String missingKey = clean(missingItemName).toLowerCase(Locale.ROOT);
        String activeKey = clean(activeCraftStep.getItemName()).toLowerCase(Locale.ROOT);
        if (missingKey.isBlank() || missingKey.equals(activeKey) || !isCraftableItem(missingKey)) return false;

        // Items with a max stack of 1 or less are crafted exactly as many as are missing, at least
        // 1. Stackable ones use the amount from getGridRequestedQty. Example: an unstackable item
        // with missingQty 0 still gets a need of 1.
        int prerequisiteNeed = getKnownItemMaxStackSize(missingItemName) <= 1
                ? Math.max(1, missingQty)
                : Math.max(1, getGridRequestedQty(missingQty));

        // solve builds a recipe tree for the missing item. The first of its ordered steps starts
        // now, and the rest wait in the prerequisite queue.
        CraftNode prerequisiteTree = RecipeCalculator.solve(missingKey, prerequisiteNeed);
        List<RecipeCalculator.CraftStep> prereqSteps = RecipeCalculator.getCraftingSteps(prerequisiteTree);
        if (prereqSteps.isEmpty()) return false;

        RecipeCalculator.CraftStep currentParent = activeCraftStep;
        RecipeCalculator.CraftStep first = prereqSteps.remove(0);
        // If the first prerequisite step is the parent itself, nothing is queued or suspended and
        // the call reports false.
        if (sameCraftStep(currentParent, first)) return false;

        // The queue is cleared first, so any earlier pending prerequisites are replaced by this
        // chain.
        prerequisiteCraftQueue.clear();
        for (RecipeCalculator.CraftStep step : prereqSteps) {
            if (step != null && step.getQuantity() > 0) prerequisiteCraftQueue.addLast(step);
        }

        // The remaining amount is read while the parent's baseline is still active, before
        // beginActiveCraftStep below replaces it. Example: target 8 with 3 made gives a resume
        // step of 5, and 0 remaining still gives 1.
        int parentRemaining = Math.max(1, getActiveCraftStepRemaining(currentParent.getItemName()));
        RecipeCalculator.CraftStep parentResumeStep = new RecipeCalculator.CraftStep(
                currentParent.getItemName(), parentRemaining, currentParent.getMachineName());
        if (!isStepAlreadySuspended(parentResumeStep)) suspendedCraftSteps.push(parentResumeStep);

        activeMachineMissingRaw.clear();
        returnToActiveMachineAfterGrid = false;
        // Resetting the trigger id to -1 stops isWaitingForCraftOutput from treating the parent's
        // pending craft as output owed to the new step.
        lastCraftTriggeredContainerId = -1;
        outputWaitTicks = 0;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Missing input '{}' {}x untuk step '{}'; item ini craftable. Suspend parent dan craft prerequisite: {}x {} @ {}. reason={}",
                missingKey, missingQty, currentParent.getItemName(), first.getQuantity(), first.getItemName(), first.getMachineName(), reason);
        beginActiveCraftStep(first);
        // The parent's machine screen is closed so that a later tick can open the prerequisite's
        // machine.
        closeScreenByMod(mc);
        tickCooldown = 6;
        return true;
    }

    /** Progress nyata dari step aktif setelah dikurangi baseline awal. */
    @Override
    protected int getActiveCraftStepMade(String itemName) {
        return Math.max(0, getTotalOwnedCount(itemName) - activeCraftOutputStartCount);
    }

    /**
     * Example: target 8 with 10 made gives 0, because the difference is clamped and never
     * negative.
     */
    @Override
    protected int getActiveCraftStepRemaining(String itemName) {
        return Math.max(0, activeCraftTargetQuantity - getActiveCraftStepMade(itemName));
    }

    /** Batch size from the configured mode, capped by what the step still needs. */
    @Override
    protected int getFastMachineOutputBatchQty(RecipeCalculator.CraftStep step) {
        // Returns 0 before the mode is consulted when nothing remains. Unstackable or single-craft
        // outputs give at most 1. Example with remaining 20: MAX gives 20 and a mode size of 16
        // gives 16; with remaining 5, a mode size of 16 gives 5.
        int remaining = getActiveCraftStepRemaining(step.getItemName());
        if (remaining <= 0) return 0;
        int maxStack = getKnownItemMaxStackSize(step.getItemName());
        if (maxStack <= 1 || isSingleCraftOnlyOutput(step.getItemName())) return Math.min(1, remaining);
        if (fastMachineBatchMode == FastMachineBatchMode.MAX) return remaining;
        return Math.min(remaining, fastMachineBatchMode.size);
    }

    @Override
    protected boolean isSingleCraftOnlyOutput(String itemName) {
        // Each test is a plain substring match on the normalised key, so any name containing one
        // of these words matches. For example, a key containing "pickaxe" also satisfies the "axe"
        // test.
        String key = itemKey(itemName);
        if (key.isBlank()) return false;
        return key.contains("pickaxe") ||
            key.contains("axe") ||
            key.contains("shovel") ||
            key.contains("hoe") ||
            key.contains("sword") ||
            key.contains("helmet") ||
            key.contains("chestplate") ||
            key.contains("leggings") ||
            key.contains("boots") ||
            key.contains("shield") ||
            key.contains("bow") ||
            key.contains("crossbow") ||
            key.contains("fishing rod") ||
            key.contains("shears") ||
            key.contains("flint and steel") ||
            key.contains("backpack") ||
            key.contains("bag") ||
            // Machines that are crafted one at a time.
            key.contains("electric ore grinder (ii)") ||
            key.contains("electric dust washer (iii)") ||
            key.contains("electric gold pan (iii)");
    }

    @Override
    protected boolean sameCraftStep(RecipeCalculator.CraftStep a, RecipeCalculator.CraftStep b) {
        // Names are cleaned and compared ignoring case. A null on either side is never equal, even
        // when both are null.
        if (a == null || b == null) return false;
        return clean(a.getItemName()).equalsIgnoreCase(clean(b.getItemName()))
                && clean(a.getMachineName()).equalsIgnoreCase(clean(b.getMachineName()));
    }

    @Override
    protected boolean isWaitingForCraftOutput(int containerId, RecipeCalculator.CraftStep step) {
        // A matching container id means the last craft trigger on this very menu still awaits
        // output.
        if (lastCraftTriggeredContainerId == containerId) return true;
        // Container id bisa berbeda setelah dibuka ulang; trigger yang masih pending
        // untuk step yang sama tetap dihitung sebagai menunggu output.
        return lastCraftTriggeredContainerId != -1 && sameCraftStep(lastCraftStep, step);
    }

    @Override
    protected boolean isFastMachineControlOrSelectionSlot(int slot) {
        // The range is fixed by index and does not depend on the menu's slot count.
        return slot >= 36 && slot <= 53;
    }

    @Override
    protected int findVisibleOutputSlot(AbstractContainerScreen<?> container, String outTargetName,
                                        int inventoryStartSlot, boolean fastMachine) {
        // Only the container's own slots below inventoryStartSlot are scanned, lowest index first.
        // Crafting-matrix slots, fast-machine control slots, empty slots and filler items are
        // skipped before names are compared.
        String target = clean(outTargetName);
        for (int i = 0; i < inventoryStartSlot; i++) {
            // Slot 36-53 di Fast Machine adalah kontrol/pilihan resep, bukan output.
            if (fastMachine && isFastMachineControlOrSelectionSlot(i)) continue;

            // Slot matrix crafting bukan output dan tidak boleh di-QUICK_MOVE.
            if (isCraftingSlot(i)) continue;

            ItemStack outStack = container.getMenu().slots.get(i).getItem();
            if (outStack.isEmpty() || RecipeParser.isFillerItem(outStack)) continue;
            String outputName = clean(outStack.getHoverName().getString());
            if (outputName.equalsIgnoreCase(target)) return i;
        }
        return -1;
    }

    @Override
    protected int countVisibleOutputSlots(AbstractContainerScreen<?> container, String outTargetName,
                                          int inventoryStartSlot, boolean fastMachine) {
        // The filters match findVisibleOutputSlot, so this count is how many slots that method
        // could return. Here it only feeds the log line.
        int count = 0;
        String target = clean(outTargetName);
        for (int i = 0; i < inventoryStartSlot; i++) {
            if (fastMachine && isFastMachineControlOrSelectionSlot(i)) continue;
            if (isCraftingSlot(i)) continue;
            ItemStack outStack = container.getMenu().slots.get(i).getItem();
            if (outStack.isEmpty() || RecipeParser.isFillerItem(outStack)) continue;
            String outputName = clean(outStack.getHoverName().getString());
            if (outputName.equalsIgnoreCase(target)) count++;
        }
        return count;
    }

    /**
     * Ambil output dari SATU visible slot lalu berhenti.
     */
    @Override
    protected boolean drainOneVisibleOutputStack(Minecraft mc, AbstractContainerScreen<?> container, String outTargetName,
                                                 int inventoryStartSlot, boolean fastMachine, String sourceLabel) {
        // With no visible output, false tells the caller that nothing was taken or started.
        int outputSlot = findVisibleOutputSlot(container, outTargetName, inventoryStartSlot, fastMachine);
        if (outputSlot == -1) return false;

        ItemStack outputStack = container.getMenu().slots.get(outputSlot).getItem();
        if (!canPlayerAcceptStack(outputStack)) {
            // Inventory cannot take the output: stage the already-made output into a Backpack
            // (unless it is the final target), otherwise free inventory space first.
            boolean stagedOutput = !itemKey(outTargetName).equals(itemKey(targetItem))
                    && startBackpackWorkspaceDepositExactItem(mc, outTargetName,
                    "stage completed output before " + sourceLabel + " output drain");
            // Returning true here means a Backpack transfer was started instead of taking output;
            // the output click below is skipped for this tick.
            if (stagedOutput) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod-AUDIT] Output staging selected for '{}'; active inputs remain in inventory and no deposit->retrieve bounce is required.",
                        outTargetName);
                return true;
            }
            // If neither the staging nor the general workspace deposit starts, execution falls
            // through and the output click is still sent.
            Set<String> deny = buildWorkspaceDenyKeys(outTargetName);
            if (startBackpackWorkspaceDeposit(mc, "free inventory before " + sourceLabel + " output drain", deny)) {
                return true;
            }
        }

        int remainingSlots = countVisibleOutputSlots(container, outTargetName, inventoryStartSlot, fastMachine);
        TalrolixAutoMod.LOGGER.info(
                "[TalrolixMod] Mengambil output {} '{}' dari slot {} (stack={}x, visibleOutputSlots={}).",
                sourceLabel, outTargetName, outputSlot, outputStack.getCount(), remainingSlots);
        // This always uses the left button QUICK_MOVE, unlike grid extraction, which honours
        // gridPreferShiftRightQuickMove. Resetting outputWaitTicks restarts the output wait for
        // the next check.
        sendContainerClick(mc, container.getMenu().containerId, outputSlot, 0, ContainerInput.QUICK_MOVE);
        outputWaitTicks = 0;
        tickCooldown = 2;
        return true;
    }

    @Override
    protected void onCraftAttemptOutputAccepted(RecipeCalculator.CraftStep step) {
        // Clearing the trigger id stops isWaitingForCraftOutput from blocking. Progress is then
        // measured against the active step's baseline, not against craftOutputBeforeCount.
        lastCraftTriggeredContainerId = -1;
        outputWaitTicks = 0;
        craftOutputBeforeCount = 0;
        int made = getActiveCraftStepMade(step.getItemName());
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Step progress '{}': {}/{}.",
                step.getItemName(), made, activeCraftTargetQuantity);
        // Only the step's target quantity decides whether to move on.
        if (isActiveCraftStepSatisfied(step.getItemName())) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Active step '{}' selesai.", step.getItemName());
            lastCraftStep = null;
            completeActiveCraftStepAndResumeIfNeeded("output accepted");
        } else {
            // Step not finished yet; keep it active.
            lastCraftStep = step;
        }
        // outputTakenCooldown and tickCooldown space out the next craft attempt after output has
        // been taken.
        outputTakenCooldown = 4;
        tickCooldown = 2;
    }

    @Override
    public AutoCraftManager.MachineExecutionMode getCurrentOpenMachineMode() {
        // With no container screen, positional 3x3 is the default. A title containing "fast" wins
        // over activeCraftMode, which is used only for other titles.
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof AbstractContainerScreen<?> container)) {
            return AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3;
        }
        String title = clean(container.getTitle().getString()).toLowerCase(Locale.ROOT);
        if (title.contains("fast")) return AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH;
        if (activeCraftMode != null) return activeCraftMode;
        return AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3;
    }


    // ─── Network Grid control-slot detection + in-menu Search ──────────

    @Override
    protected boolean isNetworkGridControlSlot(AbstractContainerScreen<?> grid, int slot) {
        // A missing menu or an out-of-range index counts as a control slot, so callers skip it. An
        // empty slot is never a control slot.
        if (grid == null || grid.getMenu() == null || slot < 0 || slot >= grid.getMenu().slots.size()) return true;
        ItemStack stack = grid.getMenu().slots.get(slot).getItem();
        if (stack.isEmpty()) return false;
        String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
        // Calibrated layout: slot 26 = Change Sorting, slot 35 = Set Filter,
        // slot 44 = Previous Page, slot 53 = Next Page.
        if (slot == NETWORK_GRID_SORT_SLOT && name.equals("change sorting")) return true;
        if (slot == NETWORK_GRID_FILTER_SLOT && isNetworkGridFilterControl(stack)) return true;
        if (slot == NETWORK_GRID_PREVIOUS_SLOT && name.equals("previous page")) return true;
        if (slot == NETWORK_GRID_NEXT_SLOT && name.equals("next page")) return true;
        // Outside the calibrated positions, these names still mark a slot as control wherever they
        // appear. A name that is blank after cleaning is treated as control too.
        return name.isBlank()
                || name.equals("previous page") || name.equals("next page") || name.equals("change sorting") || name.equals("set filter")
                || name.contains("right-click to clear") || name.equals("search") || name.equals("filter");
    }

    @Override
    protected boolean isDumpCalibratedNetworkGridLayout(AbstractContainerScreen<?> grid) {
        // Both conditions must hold. The second compares the non-player slot count with
        // NETWORK_GRID_GUI_SLOT_COUNT.
        if (grid == null || grid.getMenu() == null) return false;
        // Calibrated layout = 90 total slots = 54 grid + 36 player.
        int total = grid.getMenu().slots.size();
        return total == NETWORK_GRID_EXPECTED_TOTAL_SLOTS && total - 36 == NETWORK_GRID_GUI_SLOT_COUNT;
    }

    @Override
    protected int networkGridResultSlotLimit(AbstractContainerScreen<?> grid) {
        if (grid == null || grid.getMenu() == null) return 0;
        // The last 36 menu slots are taken as the player inventory. The limit is the smaller of
        // NETWORK_GRID_RESULT_SLOT_LIMIT and the slot count before them. Example: a 90-slot menu
        // gives an inventory start of 54, so the limit is at most 54; a menu with fewer than 36
        // slots gives 0.
        int inventoryStart = Math.max(0, grid.getMenu().slots.size() - 36);
        return Math.min(NETWORK_GRID_RESULT_SLOT_LIMIT, inventoryStart);
    }

    @Override
    protected boolean isNetworkGridFilterControl(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
        // Names are lower-cased and trimmed. The first three must match exactly, while
        // "right-click to clear" may appear anywhere in the name.
        return name.equals("set filter") || name.equals("search") || name.equals("filter")
                || name.contains("right-click to clear");
    }

    @Override
    protected int findNetworkGridFilterSlot(AbstractContainerScreen<?> grid) {
        if (grid == null || grid.getMenu() == null) return -1;
        int inventoryStart = Math.max(0, grid.getMenu().slots.size() - 36);
        // Set Filter normally sits at grid slot 35. Check it before any broad scan.
        if (NETWORK_GRID_FILTER_SLOT < inventoryStart
                && isNetworkGridFilterControl(grid.getMenu().slots.get(NETWORK_GRID_FILTER_SLOT).getItem())) {
            return NETWORK_GRID_FILTER_SLOT;
        }
        // On the calibrated 90-slot layout, a filter missing at the fixed slot is final. The broad
        // scan of GUI slots runs only on other layouts.
        if (isDumpCalibratedNetworkGridLayout(grid)) return -1;
        for (int i = 0; i < Math.min(NETWORK_GRID_GUI_SLOT_COUNT, inventoryStart); i++) {
            if (isNetworkGridFilterControl(grid.getMenu().slots.get(i).getItem())) return i;
        }
        return -1;
    }

    @Override
    protected String sanitizeGridSearchQuery(String itemName) {
        // Line breaks become spaces so the query stays a single chat line.
        String query = clean(itemName).replace('\n', ' ').replace('\r', ' ').trim();
        // The query is sent as a chat message; strip leading slashes so it is never a command.
        while (query.startsWith("/")) query = query.substring(1).trim();
        // Capped at 200 characters after slash stripping. Example: an item name written with two
        // leading slashes before "Iron Ingot" yields "Iron Ingot".
        return query.length() > 200 ? query.substring(0, 200).trim() : query;
    }

    /** Begin one discrete Search transition. No query is sent while a screen is closing. */
    @Override
    protected boolean beginGridSearch(Minecraft mc, AbstractContainerScreen<?> grid,
                                      GridSearchNeed need, String gridPlanKey) {
        // Any missing argument returns false without touching the Search state.
        if (mc == null || mc.player == null || grid == null || need == null) return false;
        String query = sanitizeGridSearchQuery(need.itemName);
        if (query.isBlank()) {
            pause("Nama item kosong sehingga tidak dapat dikirim ke Search Network Grid.");
            return false;
        }
        if (gridSearchIssuedThisJob.contains(need.itemKey)) {
            // Each item is searched at most once per job.
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Search duplicate suppressed for '{}' key='{}'. No second query in this job.",
                    need.itemName, need.itemKey);
            return false;
        }

        // The filter slot is found before any state is set, so a missing control pauses the job
        // and leaves the transition idle.
        int filterSlot = findNetworkGridFilterSlot(grid);
        if (filterSlot == -1) {
            try { SlotDumpUtil.dumpToFile(grid, "network-grid-filter-control-missing"); }
            catch (Throwable t) { TalrolixAutoMod.LOGGER.warn("[TalrolixMod-SLOTDUMP] Failed to dump Grid without filter control", t); }
            pause("Tombol Search/Set Filter Network Grid tidak ditemukan di slot 35.");
            return false;
        }

        // All pending fields are set and the key is marked issued before the click. A Search that
        // later fails is therefore never repeated in this job.
        gridSearchPendingItem = need.itemName;
        gridSearchPendingItemKey = need.itemKey;
        gridSearchPendingQuery = query;
        gridSearchPendingPlanKey = gridPlanKey != null ? gridPlanKey : "";
        gridSearchAppliedItemKey = "";
        // The pre-filter fingerprint is used only to log whether the filter changed the grid
        // contents.
        gridSearchPreFilterFingerprint = calculateGridFingerprint(grid);
        gridSearchEmptyConfirmTicks = 0;
        gridSearchTicks = 0;
        gridSearchRetries = 0;
        // The phase starts by waiting for the menu to close, because processGridSearchTransition
        // sends the query as chat only once no screen is open.
        gridSearchPhase = GridSearchPhase.WAITING_FOR_SCREEN_CLOSE;
        gridSearchIssuedThisJob.add(need.itemKey);

        chat("§b[TalrolixMod] 🔎 Search Network Grid: §f" + need.itemName);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Network Grid exact search begin: item='{}' query='{}' filterSlot={} plan={}",
                need.itemName, query, filterSlot, gridSearchPendingPlanKey);
        sendContainerClick(mc, grid.getMenu().containerId, filterSlot, 0, ContainerInput.PICKUP);
        markGridActionSent("open-search-input slot " + filterSlot, GRID_ACTION_SETTLE_TICKS);
        tickCooldown = 1;
        return true;
    }

    /** Sequential Search state machine; one action per its explicit phase. */
    @Override
    protected void processGridSearchTransition(Minecraft mc) {
        // Phases run in order: wait for close and send the query, wait and reopen, wait for the
        // filtered grid, then back to IDLE with gridSearchAppliedItemKey set. executeExtraction
        // then pulls from the filtered grid.
        if (gridSearchPhase == GridSearchPhase.IDLE) return;
        if (mc == null || mc.player == null || mc.player.connection == null) {
            pause("Koneksi player tidak tersedia saat menjalankan Search Network Grid.");
            return;
        }

        if (gridSearchPhase == GridSearchPhase.WAITING_FOR_SCREEN_CLOSE) {
            if (mc.screen == null) {
                modClosedScreen = true; // treat this close as mod-initiated
                // With no screen open, the query is sent only after GRID_SEARCH_CHAT_DELAY_TICKS
                // calls. It is sent once; a send failure pauses the job.
                if (++gridSearchTicks < GRID_SEARCH_CHAT_DELAY_TICKS) { tickCooldown = 1; return; }
                try { mc.player.connection.sendChat(gridSearchPendingQuery); }
                catch (Throwable t) {
                    TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed sending Grid search query '{}'", gridSearchPendingQuery, t);
                    pause("Gagal mengirim teks Search Network Grid untuk '" + gridSearchPendingItem + "'.");
                    return;
                }
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Network Grid search query sent once: '{}'.", gridSearchPendingQuery);
                gridSearchPhase = GridSearchPhase.WAITING_TO_REOPEN;
                // gridSearchTicks is reused as a countdown for the reopen delay in the next phase.
                gridSearchTicks = GRID_SEARCH_REOPEN_DELAY_TICKS;
                resetGridStabilityGuard("search-query-sent");
                return;
            }
            // If the confirmed grid stays open past GRID_SEARCH_CLOSE_TIMEOUT_TICKS, the filter
            // click is sent again, up to GRID_SEARCH_MAX_RETRIES times, and then the job pauses.
            if (mc.screen instanceof AbstractContainerScreen<?> grid && isConfirmedGridScreen(grid)) {
                if (++gridSearchTicks <= GRID_SEARCH_CLOSE_TIMEOUT_TICKS) { tickCooldown = 1; return; }
                if (gridSearchRetries >= GRID_SEARCH_MAX_RETRIES) {
                    pause("Network Grid tidak menutup setelah tombol Search diklik untuk '" + gridSearchPendingItem + "'.");
                    return;
                }
                int filterSlot = findNetworkGridFilterSlot(grid);
                if (filterSlot == -1) {
                    pause("Tombol Search Network Grid hilang saat retry.");
                    return;
                }
                ++gridSearchRetries;
                gridSearchTicks = 0;
                sendContainerClick(mc, grid.getMenu().containerId, filterSlot, 0, ContainerInput.PICKUP);
                markGridActionSent("retry-open-search-input slot " + filterSlot, GRID_ACTION_SETTLE_TICKS);
                tickCooldown = 2;
                return;
            }
            // Some other screen is open; close it before sending the query.
            closeScreenByMod(mc);
            tickCooldown = 1;
            return;
        }

        if (gridSearchPhase == GridSearchPhase.WAITING_TO_REOPEN) {
            if (mc.screen != null) { closeScreenByMod(mc); tickCooldown = 1; return; }
            // Post-decrement: a delay of N gives N waiting calls, and the grid opens on call N+1.
            if (gridSearchTicks-- > 0) { tickCooldown = 1; return; }
            // openNetworkGridForSearch also returns true while an interaction is busy. The phase
            // can therefore advance before an open was sent; the next phase's timeout retries the
            // open.
            if (!openNetworkGridForSearch(mc)) return;
            gridSearchPhase = GridSearchPhase.WAITING_FOR_FILTERED_GRID;
            gridSearchTicks = 0;
            return;
        }

        if (gridSearchPhase == GridSearchPhase.WAITING_FOR_FILTERED_GRID) {
            // While the open cooldown runs, it is counted down here and checkOpenedScreen is
            // called instead of inspecting the grid.
            if (interactCooldown > 0) { interactCooldown--; checkOpenedScreen(mc); return; }
            if (mc.screen instanceof AbstractContainerScreen<?> grid && isConfirmedGridScreen(grid)) {
                if (!waitForStableGrid(grid, "filtered-search-result")) return;
                int exactSlot = findItemSlotInGridFiltered(grid, gridSearchPendingItem,
                        networkGridResultSlotLimit(grid));
                // Give an empty filtered result a few more ticks to fill before accepting it.
                if (exactSlot == -1 && gridSearchEmptyConfirmTicks++ < GRID_SEARCH_EMPTY_CONFIRM_TICKS) {
                    tickCooldown = 1;
                    return;
                }
                // After settling, or once the empty-result window expires, the Search counts as
                // applied even with no exact slot. executeExtraction then decides between a pull
                // and a miss.
                String filteredFingerprint = calculateGridFingerprint(grid);
                gridSearchAppliedItemKey = gridSearchPendingItemKey;
                gridSearchPhase = GridSearchPhase.IDLE;
                gridSearchTicks = 0;
                gridSearchRetries = 0;
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Network Grid exact search ready: item='{}' exactSlot={} layout90={} filterChanged={}",
                        gridSearchPendingItem, exactSlot, isDumpCalibratedNetworkGridLayout(grid),
                        !filteredFingerprint.equals(gridSearchPreFilterFingerprint));
                tickCooldown = 0;
                return;
            }
            // Not the grid; close it before trying again.
            if (mc.screen != null) { closeScreenByMod(mc); tickCooldown = 1; return; }
            // With no screen, the open is retried after GRID_SEARCH_RESULT_TIMEOUT_TICKS.
            // gridSearchRetries was not reset since the close phase, so both phases share one
            // retry budget.
            if (++gridSearchTicks <= GRID_SEARCH_RESULT_TIMEOUT_TICKS) { tickCooldown = 1; return; }
            if (gridSearchRetries >= GRID_SEARCH_MAX_RETRIES) {
                pause("Network Grid gagal dibuka kembali setelah Search untuk '" + gridSearchPendingItem + "'.");
                return;
            }
            ++gridSearchRetries;
            gridSearchTicks = 0;
            openNetworkGridForSearch(mc);
        }
    }

    @Override
    protected boolean openNetworkGridForSearch(Minecraft mc) {
        // Reports true when busy so callers treat the open as pending. It reports false only when
        // no grid is cached or the open left the job paused.
        if (interactingBlockPos != null || interactCooldown > 0) return true;
        String bestGridKey = findBestCacheTitle(AutoCraftManager.CachedBlockRole.NETWORK_GRID, "grid", "network", "terminal");
        if (bestGridKey == null) {
            pause("Network Grid tidak ditemukan saat membuka hasil Search.");
            return false;
        }
        BlockPos pos = blockCache.get(bestGridKey).pos();
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Reopen Network Grid after exact search '{}' at {}.",
                gridSearchPendingQuery, pos.toShortString());
        openBlockWithVerification(mc, pos, bestGridKey, AutoCraftManager.CachedBlockRole.NETWORK_GRID);
        // openBlockWithVerification may pause the job; checking the phase afterwards turns that
        // into a false result.
        return phase != AutoCraftManager.Phase.PAUSED;
    }

    @Override
    protected void resetGridSearchTransition(boolean clearAppliedFilterKey) {
        // Pending Search state is always cleared. The applied key and workspace-resume key survive
        // unless clearAppliedFilterKey is true, so a reopened grid can keep using the active
        // filter.
        gridSearchPhase = GridSearchPhase.IDLE;
        gridSearchPendingItem = "";
        gridSearchPendingItemKey = "";
        gridSearchPendingQuery = "";
        gridSearchPendingPlanKey = "";
        gridSearchEmptyConfirmTicks = 0;
        gridSearchPreFilterFingerprint = "";
        gridSearchTicks = 0;
        gridSearchRetries = 0;
        if (clearAppliedFilterKey) {
            gridSearchAppliedItemKey = "";
            gridSearchResumeAfterWorkspaceKey = "";
        }
    }

    @Override
    protected GridSearchNeed firstPendingGridSearchNeed(Map<String, Integer> priorityPulls,
                                                        Map<String, Integer> missingRaw) {
        // Entries are taken in map iteration order. The first one with a positive amount that is
        // neither extracted this session nor finished this job becomes the need.
        if (priorityPulls == null || priorityPulls.isEmpty()) return null;
        for (Map.Entry<String, Integer> entry : priorityPulls.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0) continue;
            String itemName = clean(entry.getKey());
            String key = itemKey(itemName);
            if (key.isBlank() || extractedThisSession.contains(key) ||
                    gridSearchFinishedThisJob.contains(key)) continue;
            int minimumQty = entry.getValue();
            boolean requiredRaw = isRequiredRawKey(key, missingRaw);
            // An exact immediate raw is the only missing raw while returning to the active
            // machine. It is requested at exactly its minimum instead of a rounded amount.
            boolean exactImmediateRaw = returnToActiveMachineAfterGrid && missingRaw != null
                    && missingRaw.size() == 1 && requiredRaw;
            // An unstackable item other than the root target is fetched one at a time. Example: an
            // unstackable need of 3 becomes minimum 1 and request 1. Other items request
            // getGridRequestedQty of their minimum.
            boolean jitUnstackable = !key.equals(itemKey(targetItem))
                    && getKnownItemMaxStackSize(itemName) <= 1 && !exactImmediateRaw;
            if (jitUnstackable) minimumQty = 1;
            int requestedQty = exactImmediateRaw || jitUnstackable
                    ? minimumQty : getGridRequestedQty(minimumQty);
            return new GridSearchNeed(itemName, key, minimumQty, requestedQty, requiredRaw);
        }
        return null;
    }

    @Override
    protected boolean itemHasCraftRecipe(String itemName) {
        // Any exception from the recipe lookup counts as having no recipe, after a warning is
        // logged.
        try { return RecipeCalculator.findRecipeFor(itemName) != null; }
        catch (Throwable t) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Failed checking recipe availability for '{}'", itemName, t);
            return false;
        }
    }

    /** Exact one-shot miss/zero-stock policy. Backpack is checked only after Network Grid truly misses. */
    @Override
    protected void handleGridSearchMiss(Minecraft mc, AbstractContainerScreen<?> grid,
                                        GridSearchNeed need, String reason) {
        if (need == null) return;
        // Marking the key finished, but not extracted, keeps it out of later needs and filtered
        // pull plans for the rest of the job.
        gridSearchFinishedThisJob.add(need.itemKey);
        gridSearchAppliedItemKey = "";
        if (need.itemKey.equals(gridSearchResumeAfterWorkspaceKey)) {
            gridSearchResumeAfterWorkspaceKey = "";
        }
        boolean craftable = itemHasCraftRecipe(need.itemName);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid exact search miss/zero-stock: '{}' requiredRaw={} craftable={} reason={}",
                need.itemName, need.requiredRaw, craftable, reason);

        // Try the Backpack only when one is known to hold the item.
        if (isBackpackRetrieveEnabled() && findBackpackWithItem(need.itemName, 1, false) != null) {
            if (startBackpackRetrieve(mc, need.itemName, need.minimumQty,
                    "Network Grid exact Search miss", need.requiredRaw && !craftable)) {
                return;
            }
        }

        // A required raw without a recipe cannot be produced. The grid is dumped, the screen
        // closed and the job paused.
        if (need.requiredRaw && !craftable) {
            try { SlotDumpUtil.dumpToFile(grid, "grid-search-missing-" + clean(need.itemName).replace(" ", "_")); }
            catch (Throwable t) { TalrolixAutoMod.LOGGER.warn("[TalrolixMod-SLOTDUMP] Failed to dump missing raw search result", t); }
            closeScreenByMod(mc);
            pause("Bahan dasar '" + need.itemName + "' (" + need.minimumQty
                    + "x) tidak ditemukan melalui Search Network Grid dan tidak memiliki resep turunan.");
            return;
        }

        // Any other miss is marked negative. filterGridPullsForKnownMisses then drops it from
        // later plans unless it becomes a required raw.
        gridNegativeThisJob.add(need.itemKey);
        chat("§7[TalrolixMod] Grid stok 0 untuk §f" + need.itemName + "§7; lanjut ke resep/bahan turunannya tanpa Search ulang.");
        tickCooldown = 4;
    }

    // ─── Top-down grid resolver helpers ─────────────────────────────────────

    /**
     * Bahan antara yang boleh dicoba ditarik dari grid hanya item hasil step non-root.
     * Kuantitas disisakan dengan inventory player supaya tidak over-pull parent.
     */
    @Override
    protected Map<String, Integer> buildIntermediateGridPullCandidates(List<RecipeCalculator.CraftStep> steps) {
        // Steps producing the root target are skipped, and each step's need is reduced by what the
        // player already holds. Duplicate items are summed. Example: two steps needing 4 and 6 of
        // one item with 3 held give 1 and 3, so the candidate amount is 4.
        Map<String, Integer> candidates = new LinkedHashMap<>();
        if (steps == null || steps.isEmpty()) return candidates;
        String rootNorm = clean(targetItem).toLowerCase(Locale.ROOT).trim();
        for (RecipeCalculator.CraftStep step : steps) {
            if (step == null || step.getQuantity() <= 0) continue;
            String itemName = clean(step.getItemName());
            String norm = itemName.toLowerCase(Locale.ROOT).trim();
            if (norm.isBlank() || norm.equals(rootNorm)) continue;
            int alreadyInPlayer = getPlayerInventoryCount(itemName);
            int stillNeeded = Math.max(0, step.getQuantity() - alreadyInPlayer);
            if (stillNeeded <= 0) continue;
            candidates.merge(itemName, stillNeeded, Integer::sum);
        }
        return candidates;
    }

    /**
     * Key plan menyertakan target, sisa target, kebutuhan pull dan kuantitas raw yang kurang,
     * sehingga plan dengan kebutuhan berbeda menghasilkan key berbeda.
     */
    @Override
    protected String buildGridPlanKey(Map<String, Integer> topDownGridPulls,
                                      Map<String, Integer> missingRaw,
                                      int remainingTarget) {
        // The key follows the maps' iteration order. Example shape:
        // "target#2|pull=gear:4,|raw=ingot:8,". The same contents in a different order give a
        // different key.
        StringBuilder sb = new StringBuilder();
        sb.append(clean(targetItem).toLowerCase(Locale.ROOT).trim())
                .append("#").append(remainingTarget).append("|pull=");
        if (topDownGridPulls != null) {
            for (Map.Entry<String, Integer> entry : topDownGridPulls.entrySet()) {
                sb.append(clean(entry.getKey()).toLowerCase(Locale.ROOT).trim())
                        .append(":").append(entry.getValue()).append(",");
            }
        }
        sb.append("|raw=");
        if (missingRaw != null) {
            for (Map.Entry<String, Integer> entry : missingRaw.entrySet()) {
                sb.append(clean(entry.getKey()).toLowerCase(Locale.ROOT).trim())
                        .append(":").append(entry.getValue()).append(",");
            }
        }
        return sb.toString();
    }

    @Override
    protected String firstMissingRawName(Map<String, Integer> missingRaw) {
        // Returns the key of the first entry with a positive amount in iteration order, the same
        // entry firstMissingRawQty reads.
        if (missingRaw == null || missingRaw.isEmpty()) return null;
        for (Map.Entry<String, Integer> entry : missingRaw.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) return entry.getKey();
        }
        return null;
    }

    @Override
    protected int firstMissingRawQty(Map<String, Integer> missingRaw) {
        // Returns the amount of the first positive entry, so it pairs with the name from
        // firstMissingRawName.
        if (missingRaw == null || missingRaw.isEmpty()) return 0;
        for (Map.Entry<String, Integer> entry : missingRaw.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) return entry.getValue();
        }
        return 0;
    }

    @Override
    protected boolean isRequiredRawKey(String itemKey, Map<String, Integer> missingRaw) {
        // Map keys are normalised with itemKey before comparing, while the argument is expected to
        // be a key already.
        if (itemKey == null || itemKey.isBlank() || missingRaw == null || missingRaw.isEmpty()) return false;
        for (Map.Entry<String, Integer> entry : missingRaw.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0
                    && itemKey(entry.getKey()).equals(itemKey)) return true;
        }
        return false;
    }

    /**
     * Hilangkan item yang Search-nya sudah selesai di job ini, serta item optional yang
     * sudah terbukti 0. Required raw yang tercatat negatif tetap dipertahankan.
     */
    @Override
    protected Map<String, Integer> filterGridPullsForKnownMisses(Map<String, Integer> priorityPulls,
                                                                 Map<String, Integer> missingRaw) {
        // Items whose Search finished this job are always dropped. Negative items are dropped only
        // when they are not a required raw. Entries whose cleaned names coincide are summed.
        Map<String, Integer> filtered = new LinkedHashMap<>();
        if (priorityPulls == null || priorityPulls.isEmpty()) return filtered;
        for (Map.Entry<String, Integer> entry : priorityPulls.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0) continue;
            String key = itemKey(entry.getKey());
            if (key.isBlank() || gridSearchFinishedThisJob.contains(key)) continue;
            if (gridNegativeThisJob.contains(key) && !isRequiredRawKey(key, missingRaw)) continue;
            filtered.merge(clean(entry.getKey()), entry.getValue(), Integer::sum);
        }

        return filtered;
    }

    @Override
    protected void rememberOptionalGridMisses(Map<String, Integer> priorityPulls,
                                              Map<String, Integer> missingRaw) {
        // Every positive pull that is not a required raw is marked negative, whether or not it was
        // actually searched.
        if (priorityPulls == null || priorityPulls.isEmpty()) return;
        for (Map.Entry<String, Integer> entry : priorityPulls.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0) continue;
            String key = itemKey(entry.getKey());
            if (!key.isBlank() && !isRequiredRawKey(key, missingRaw)) {
                gridNegativeThisJob.add(key);
            }
        }
    }

    @Override
    protected void closeGridForResolveAfterPartialPull(Minecraft mc, String reason) {
        // extractedThisSession is logged before it is cleared. All scan and extraction state is
        // then reset, and postGridExtractionCooldown delays the next grid pass.
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid fallback: {}. Sudah menarik item: {}. Tutup Grid untuk re-solve.",
                reason, extractedThisSession);
        extractedThisSession.clear();
        visitedGridPages.clear();
        lastGridFingerprint = "";
        samePageTicks = 0;
        gridScanBackwardMode = false;
        gridForwardScanExhausted = false;
        extractState = null;
        gridScanExhaustedPlanKey = "";
        closeScreenByMod(mc);
        postGridExtractionCooldown = 10;
        tickCooldown = 10;
    }

    // ─── Single-item Grid extraction ──────────────

    /**
     * Overload for callers that only hold the missing raw map; pulls exactly those raws.
     */
    @Override
    protected void executeExtraction(Minecraft mc, Map<String, Integer> missingRaw) {
        // The missing raw map doubles as the pull plan, and the plan key is built with a remaining
        // target of 0.
        Map<String, Integer> topDown = new LinkedHashMap<>();
        if (missingRaw != null) topDown.putAll(missingRaw);
        executeExtraction(mc, topDown, missingRaw, buildGridPlanKey(topDown, missingRaw, 0));
    }

    /** Search-based Grid extraction: one item per Search, pulled from the filtered result. */
    @Override
    protected void executeExtraction(Minecraft mc, Map<String, Integer> topDownGridPulls,
                                     Map<String, Integer> missingRaw, String gridPlanKey) {
        Screen screen = mc.screen;
        // Non-positive amounts are dropped and names merged after clean before the known-miss
        // filter runs.
        Map<String, Integer> rawPriorityPulls = new LinkedHashMap<>();
        if (topDownGridPulls != null) {
            for (Map.Entry<String, Integer> entry : topDownGridPulls.entrySet()) {
                if (entry.getValue() == null || entry.getValue() <= 0) continue;
                rawPriorityPulls.merge(clean(entry.getKey()), entry.getValue(), Integer::sum);
            }
        }
        Map<String, Integer> priorityPulls = filterGridPullsForKnownMisses(rawPriorityPulls, missingRaw);
        TalrolixAutoMod.LOGGER.info(
                "[TalrolixMod] executeExtraction topDown={}, filtered={}, missingRaw={}, searched={}, finished={}",
                rawPriorityPulls, priorityPulls, missingRaw, gridSearchIssuedThisJob, gridSearchFinishedThisJob);
        if (priorityPulls.isEmpty()) {
            // Nothing left to pull from the Grid for this plan.
            gridScanExhaustedPlanKey = gridPlanKey != null ? gridPlanKey : "";
            resetGridSearchTransition(true);
            if (screen instanceof AbstractContainerScreen<?> openGrid && isConfirmedGridScreen(openGrid)) {
                closeScreenByMod(mc);
                tickCooldown = 4;
            } else {
                tickCooldown = 1;
            }
            // A required raw still missing once its Search has finished can't come from the Grid
            // again, so the job pauses instead of planning the same pull every tick.
            String rawName = firstMissingRawName(missingRaw);
            if (rawName != null) pause("Bahan dasar '" + rawName + "' masih kurang " + firstMissingRawQty(missingRaw)
                    + "x setelah Search Network Grid selesai.");
            return;
        }

        if (screen != null && !(screen instanceof AbstractContainerScreen<?> cs && isConfirmedGridScreen(cs))) {
            // Never start Search while another screen is open.
            closeScreenByMod(mc);
            resetGridStabilityGuard("closed-non-grid-before-exact-search");
            tickCooldown = 2;
            return;
        }

        // With no screen open, a fresh open resets session extraction, the pending Search and
        // stability tracking. The applied filter key is kept so the reopened grid can reuse it.
        if (screen == null) {
            extractedThisSession.clear();
            resetGridSearchTransition(false);
            resetGridStabilityGuard("open-network-grid-exact-search-resume-cache");

            // Keep the pending extraction only if it belongs to the applied Search filter.
            if (extractState != null && !itemKey(extractState.item).equals(gridSearchAppliedItemKey)) {
                extractState = null;
            }
            String bestGridKey = findBestCacheTitle(AutoCraftManager.CachedBlockRole.NETWORK_GRID, "grid", "network", "terminal");
            if (bestGridKey != null) {
                BlockPos pos = blockCache.get(bestGridKey).pos();
                // The chat message depends only on whether a Search filter is already applied.
                if (!gridSearchAppliedItemKey.isBlank()) {
                    chat("§e[TalrolixMod] 🔍 Membuka kembali Network Grid dengan cache Search aktif...");
                } else {
                    chat("§e[TalrolixMod] 🔍 Membuka Network Grid untuk Search...");
                }
                openBlockWithVerification(mc, pos, bestGridKey, AutoCraftManager.CachedBlockRole.NETWORK_GRID);
            } else {
                pause("Network Grid tidak ditemukan! Arahkan crosshair ke Network Grid lalu jalankan /sfsetgrid.");
            }
            return;
        }

        AbstractContainerScreen<?> grid = (AbstractContainerScreen<?>) screen;
        // Nothing is read from the grid until its contents have settled.
        if (!waitForStableGrid(grid, "exact-search-grid")) return;

        // A null need means every pull is extracted or finished. The Search state is reset and the
        // grid closed.
        GridSearchNeed need = firstPendingGridSearchNeed(priorityPulls, missingRaw);
        if (need == null) {
            resetGridSearchTransition(true);
            closeScreenByMod(mc);
            postGridExtractionCooldown = 6;
            tickCooldown = 6;
            return;
        }

        // When the workspace-resume marker matches both the need and the applied filter, the
        // filtered grid is reused without a new query. A marker for a different item is simply
        // discarded.
        if (need.itemKey.equals(gridSearchAppliedItemKey) && need.itemKey.equals(gridSearchResumeAfterWorkspaceKey)) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Resuming cached Grid Search after Backpack workspace deposit: item='{}' key='{}'. No query resent.",
                    need.itemName, need.itemKey);
            gridSearchResumeAfterWorkspaceKey = "";
        } else if (!gridSearchResumeAfterWorkspaceKey.isBlank() && !need.itemKey.equals(gridSearchResumeAfterWorkspaceKey)) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Cached Search resume key '{}' no longer matches current need '{}'; discarding resume marker without resending the old query.",
                    gridSearchResumeAfterWorkspaceKey, need.itemKey);
            gridSearchResumeAfterWorkspaceKey = "";
        }

        // A need that does not match the applied filter starts a Search, unless it was already
        // issued this job, in which case it is handled as a miss.
        if (!need.itemKey.equals(gridSearchAppliedItemKey)) {
            if (gridSearchIssuedThisJob.contains(need.itemKey)) {
                // Already searched once this job; treat it as a miss instead of searching again.
                handleGridSearchMiss(mc, grid, need, "duplicate query suppressed after prior Search");
                return;
            }
            beginGridSearch(mc, grid, need, gridPlanKey);
            return;
        }

        int slot = findItemSlotInGridFiltered(grid, need.itemName, networkGridResultSlotLimit(grid));
        if (slot == -1) {
            // The filtered results may span pages: each page is visited once before it is a miss.
            int nextPage = findScrollDownSlot(grid);
            // The visited key joins the item key and the page fingerprint. A repeated page makes
            // add return false, which ends paging and records a miss.
            if (nextPage != -1 && visitedGridPages.add(need.itemKey + "#" + calculateGridFingerprint(grid))) {
                sendContainerClick(mc, grid.getMenu().containerId, nextPage, 0, ContainerInput.PICKUP);
                markGridActionSent("filtered-next-page", GRID_PAGE_SETTLE_TICKS);
                return;
            }
            handleGridSearchMiss(mc, grid, need, "exact result absent after stable filtered Grid");
            return;
        }
        ItemStack gridStack = grid.getMenu().slots.get(slot).getItem();
        if (!ensurePlayerCanAcceptGridStack(mc, gridStack, need.itemName, "Grid exact Search pull")) return;

        // An ExtractState for the same item keeps its startCount and minimum, so progress counts
        // from the first pull. Only the slot, the delta flag and the last count are refreshed.
        int currentCount = getTotalOwnedCount(need.itemName);
        if (extractState != null && need.itemKey.equals(itemKey(extractState.item))) {
            extractState.clickedSlot = slot;
            extractState.waitingForDelta = true;
            extractState.waitTicks = 0;
            extractState.lastCount = currentCount;
        } else {
            extractState = new ExtractState(need.itemName, need.minimumQty, need.requestedQty, currentCount, slot, need.requiredRaw);
        }

        chat("§a[TalrolixMod] 📥 Hasil Search: §f" + need.itemName + " (target " + need.requestedQty + "x, min " + need.minimumQty + "x)");
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid exact-search pull '{}' min={} request={} slot={} requiredRaw={}",
                need.itemName, need.minimumQty, need.requestedQty, slot, need.requiredRaw);
        // After this click, processExtractWait takes over through extractState and checks the
        // owned count on later ticks.
        sendGridExtractClick(mc, grid.getMenu().containerId, slot);
        tickCooldown = GRID_CLICK_COOLDOWN;
    }

    @Override
    protected void handleGridScanExhausted(Minecraft mc, AbstractContainerScreen<?> grid,
                                           Map<String, Integer> priorityPulls, Map<String, Integer> missingRaw,
                                           String gridPlanKey, String reason) {
        // Handling runs in order: an optional Backpack retrieve, a re-solve after a partial pull,
        // required-raw handling, and finally marking the plan exhausted.
        String rawName = firstMissingRawName(missingRaw);
        int rawQty = firstMissingRawQty(missingRaw);

        // Try the Backpack for any still-needed item before giving up on the Grid.
        if (isBackpackRetrieveEnabled()) {
            // The first need from firstBackpackNeed is tried as optional. A retrieve that starts
            // ends the handling at once.
            BackpackNeed optionalNeed = firstBackpackNeed(priorityPulls, missingRaw, false);
            if (optionalNeed != null && startBackpackRetrieve(mc, optionalNeed.itemName, optionalNeed.qty,
                    "Grid top-down miss: " + reason, false)) {
                return;
            }
        }

        // Something was already pulled: close the Grid and re-solve the plan.
        if (rawName != null && rawQty > 0 && !extractedThisSession.isEmpty()) {
            closeGridForResolveAfterPartialPull(mc, reason);
            return;
        }

        // Optional pulls are marked negative before state is cleared, so later plans skip them.
        rememberOptionalGridMisses(priorityPulls, missingRaw);
        extractedThisSession.clear();
        visitedGridPages.clear();
        lastGridFingerprint = "";
        samePageTicks = 0;
        gridScanBackwardMode = false;
        gridForwardScanExhausted = false;
        extractState = null;

        // For a missing required raw, the Backpack is tried as a required retrieve. If that fails,
        // a Backpack that holds the item delays the job instead of pausing it.
        if (rawName != null && rawQty > 0) {
            // Required raw missing from the Grid: try the Backpack, otherwise pause.
            if (isBackpackRetrieveEnabled() && startBackpackRetrieve(mc, rawName, rawQty,
                    "Network Grid raw miss: " + reason, true)) return;
            if (isBackpackRetrieveEnabled() && findBackpackWithItem(rawName, 1, false) != null) {
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Raw '{}' ada di backpack tetapi belum bisa diambil (kemungkinan inventory penuh). Job tidak dipause; mencoba lagi setelah workspace tersedia.", clean(rawName));
                closeScreenByMod(mc);
                tickCooldown = 6;
                return;
            }
            try { SlotDumpUtil.dumpToFile(grid, "grid-missing-" + clean(rawName).replace(" ", "_")); }
            catch (Throwable t) { TalrolixAutoMod.LOGGER.warn("[TalrolixMod-SLOTDUMP] Failed to dump missing grid item screen", t); }
            closeScreenByMod(mc);
            pause("Bahan dasar '" + rawName + "' (" + rawQty + "x) tidak ditemukan di Network Grid setelah scan top-down. Jika item ini bisa dibuat, scrape/register resepnya; jika raw, stokkan ke Grid.");
            return;
        }

        // No required raw is missing, so the plan is marked exhausted and crafting continues after
        // the grid closes.
        gridScanExhaustedPlanKey = gridPlanKey != null ? gridPlanKey : "";
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid preflight selesai tanpa item yang bisa ditarik ({}) untuk plan {}. Lanjut craft.",
                reason, gridScanExhaustedPlanKey);
        closeScreenByMod(mc);
        postGridExtractionCooldown = 6;
        tickCooldown = 6;
    }

    @Override
    protected boolean tryResolvePlanFromBackpackFirst(Minecraft mc,
                                                      Map<String, Integer> topDownGridPulls,
                                                      Map<String, Integer> missingRaw,
                                                      List<RecipeCalculator.CraftStep> steps,
                                                      String reason) {
        // Nothing starts without Backpack retrieval enabled, a player and a non-empty Backpack
        // cache. It also waits while any Backpack transfer, grid extraction or block interaction
        // is in progress.
        if (!isBackpackRetrieveEnabled() || mc == null || mc.player == null || backpackCache.isEmpty()) return false;
        if (backpackTransferState != null || extractState != null || interactingBlockPos != null) return false;

        LinkedHashMap<String, Integer> candidates = new LinkedHashMap<>();
        String rootTargetKey = itemKey(targetItem);
        if (topDownGridPulls != null) {
            for (Map.Entry<String, Integer> entry : topDownGridPulls.entrySet()) {
                String candidateKey = itemKey(entry.getKey());
                // The root target is never prefetched. Items refused by
                // isBackpackPlanPrefetchAllowed are logged and skipped.
                if (!rootTargetKey.isBlank() && rootTargetKey.equals(candidateKey)) continue;
                if (!isBackpackPlanPrefetchAllowed(entry.getKey())) {
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack-first skip '{}' karena item ini harus just-in-time / high-risk, bukan bulk prefetch.",
                            clean(entry.getKey()));
                    continue;
                }
                mergeBackpackPlanCandidate(candidates, entry.getKey(), entry.getValue());
            }
        }
        if (candidates.isEmpty()) return false;

        // Only the first need from firstBackpackNeed is handled per call. It is skipped when the
        // player already holds enough.
        BackpackNeed need = firstBackpackNeed(candidates, missingRaw, false);
        if (need == null) return false;
        int already = getPlayerInventoryCount(need.itemName);
        int missingForPlayer = Math.max(0, need.qty - already);
        if (missingForPlayer <= 0) return false;

        // Only prefetch what fits without using reserved inventory space.
        int prefetchQty = getSafeBackpackPrefetchLimit(need.itemName, missingForPlayer);
        if (prefetchQty <= 0) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack-first skip '{}' because inventory space is reserved/full or item is just-in-time only. needed={} player={} missing={} emptySlots={}",
                    clean(need.itemName), need.qty, already, missingForPlayer, countEmptyPlayerInventorySlots());
            return false;
        }
        // The retrieve is given the held count plus the prefetch amount. Example: 5 held and a
        // safe prefetch of 12 give 17.
        int targetAfterPrefetch = already + prefetchQty;
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack-first resolver: '{}' needed={} player={} missing={} prefetch={} targetInv={} reason={}",
                need.itemName, need.qty, already, missingForPlayer, prefetchQty, targetAfterPrefetch, reason);
        return startBackpackRetrieve(mc, need.itemName, targetAfterPrefetch, reason, false);
    }

}
