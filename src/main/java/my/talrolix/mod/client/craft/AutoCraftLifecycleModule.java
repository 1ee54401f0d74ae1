/*
 * Runs the auto-craft job lifecycle on the client: it registers the tick, block-use and
 * screen-init hooks, starts and stops jobs, maintains the block-position and backpack caches, and
 * drives a per-tick state machine. Each client tick goes through tick, which handles the P key
 * first and then a fixed chain of gates: backpack transfer, deposit, pending interaction, grid
 * search, extraction wait, startup delay, cooldowns and backpack preflight. Only after those gates
 * does it re-plan with RecipeCalculator and choose among extraction, crafting or finalizing. The
 * state is held in fields shared with the other manager modules. startJob must set phase STARTING
 * and reset the runtime state before tick does any work.
 */
package my.talrolix.mod.client.craft;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.craft.AutoCraftManager.CacheConfidence;
import my.talrolix.mod.client.craft.AutoCraftManager.CachedBlock;
import my.talrolix.mod.client.craft.AutoCraftManager.CachedBlockRole;
import my.talrolix.mod.client.craft.AutoCraftManager.MachineExecutionMode;
import my.talrolix.mod.client.craft.AutoCraftManager.Phase;
import my.talrolix.mod.client.scraper.SfGuideScraperManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

import org.lwjgl.glfw.GLFW;

/**
 * Adds the lifecycle, public API and tick logic on top of the cache layer; every field read or
 * written here belongs to the inherited modules.
 */
abstract class AutoCraftLifecycleModule extends AutoCraftCacheModule {

    @Override
    public Map<String, BlockPos> getTitlePosCache() {
        // Builds a fresh title-to-position map on each call, in the cache's insertion order, so
        // changes made to the returned map never reach blockCache.
        Map<String, BlockPos> legacy = new LinkedHashMap<>();
        for (Map.Entry<String, CachedBlock> entry : blockCache.entrySet()) {
            legacy.put(entry.getKey(), entry.getValue().pos());
        }
        return legacy;
    }

    @Override
    public BlockPos getInteractingBlockPos() {
        // Holds the block the job is waiting to open; the pause path sets it to null, and tick
        // treats null as having no pending interaction.
        return interactingBlockPos;
    }

    // ===========================================================
    //  REGISTRATION
    // ===========================================================

    @Override
    public void register() {
        // Both caches are loaded before any hook is registered, so the first tick already sees the
        // saved positions.
        loadBlockCache();
        loadBackpackCache();

        // ── Main game tick loop ───────────────────────────────
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);

        // ── Deteksi blok yang di-klik ─────────────────────────
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Only client-side main-hand uses are recorded; the hook never changes how the click
            // is handled.
            if (world.isClientSide() && hand == InteractionHand.MAIN_HAND) {
                lastRightClickedBlock = hitResult.getBlockPos();
                // The click is stamped with the world's game time so its age can be compared
                // against later ticks.
                lastRightClickedTick = world.getGameTime();

            }
            // PASS lets vanilla handling and other listeners continue as if this hook were absent.
            return InteractionResult.PASS;
        });

        // ── Scan layar yang dibuka ────────────────────────────
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Runs on every screen init, so reopening a container screen adds the button again and
            // lets the block be learned again.
            addInventoryButton(screen);
            learnBlockFromScreen(client, screen);
        });

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] AutoCraftManager (World Class) telah diregistrasi.");
    }

    // ===========================================================
    //  PUBLIC API
    // ===========================================================

    @Override
    public void startJob(String item, int qty) {
        // The scraper is stopped before validation, so even a request that is rejected ends a
        // running scrape.
        if (SfGuideScraperManager.INSTANCE.isActive()) {
            SfGuideScraperManager.INSTANCE.stopScraping();
        }

        String requestedItem = clean(item);
        // An invalid request returns without touching the phase or any job fields, so a job
        // already running continues.
        if (requestedItem.isBlank() || qty <= 0) {
            chat("§c[TalrolixMod] Target Auto-Craft tidak valid.");
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Rejected invalid Auto-Craft request item='{}' qty={}", item, qty);
            return;
        }

        // Auto-enable Full backpack mode for this job.
        if (backpackMode != BackpackMode.FULL) {
            // The mode stays FULL after the job ends, because nothing in this class sets it back.
            backpackMode = BackpackMode.FULL;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack mode auto-enabled: FULL for this job.");
            chat("§a[TalrolixMod] Backpack mode otomatis: §fFull");
        }

        targetItem = requestedItem;
        // qty is already at least 1 at this point, so the value is kept as given.
        targetQuantity = Math.max(1, qty);
        phase = Phase.STARTING;
        pauseReason = "";
        tickCooldown = 0;
        // STARTING counts this down in tick; at the standard 20 ticks per second, 30 ticks is
        // about 1.5 seconds without an open screen.
        startupTicks = 30;
        modClosedScreen = false;
        modScreenCloseGraceTicks = 0;
        manualPauseKeyWasDown = false;
        resetRuntimeState();
        prepareBackpackPreflight();

        // Cache inventory count saat job dimulai untuk delta-based tracking
        initialInventoryCount = RecipeCalculator.getInventoryCount(targetItem);
        TalrolixAutoMod.LOGGER.info(
                "[TalrolixMod] Job dimulai. '{}' sudah ada di inventory: {} (target: {}), backpackMode={}",
                targetItem, initialInventoryCount, targetQuantity, getBackpackModeLabel());

        chat("§a[TalrolixMod] ▶ Memulai misi Auto-Crafting untuk: §f" + targetQuantity + "x §e" + targetItem);
        logCacheState();
    }

    @Override
    public void stopJob() {
        // Stopping while IDLE is a silent no-op; a PAUSED job goes to IDLE here and its runtime
        // state is reset.
        if (phase == Phase.IDLE) return;
        phase = Phase.IDLE;
        resetRuntimeState();
        chat("§c[TalrolixMod] ■ Auto-Crafting dihentikan secara manual.");
    }

    @Override
    public void clearBlockCache() {
        // The size is taken before clearing so the message can report it; the save then writes the
        // empty cache.
        int size = blockCache.size();
        blockCache.clear();
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Block cache dibersihkan ({} entri).", size);
        chat("§6[TalrolixMod] 🗑 Cache posisi blok dibersihkan (§f" + size + "§6 entri).");
        saveBlockCache();
    }

    @Override
    public synchronized int compactBlockCache() {
        int before = blockCache.size();
        LinkedHashMap<String, CachedBlock> cleaned = new LinkedHashMap<>();

        for (Map.Entry<String, CachedBlock> entry : blockCache.entrySet()) {
            CachedBlock block = entry.getValue();
            // Entries with no block, position or title are dropped and count as removed.
            if (block == null || block.pos() == null || block.title() == null) continue;

            // The key is the cleaned title lowercased with Locale.ROOT and trimmed, so titles that
            // differ only in case or surrounding spaces merge into one key.
            String key = clean(block.title()).toLowerCase(Locale.ROOT).trim();
            if (key.isBlank()) continue;

            // Network grid entries collapse into the single canonical "network grid" key;
            // a user-confirmed entry replaces one that is already there.
            if (block.role() == CachedBlockRole.NETWORK_GRID) {
                // Grid entries whose title fails the usability check are dropped rather than kept
                // under their own key.
                if (!isUsableNetworkGridTitle(key)) continue;
                key = "network grid";

                CachedBlock existing = cleaned.get(key);
                // The first grid entry is kept unless a later one is USER_CONFIRMED. The stored
                // entry always gets the canonical title and the POSITIONAL_3X3 mode, whatever its
                // original mode was.
                if (existing == null || block.confidence() == CacheConfidence.USER_CONFIRMED) {
                    cleaned.put(key, new CachedBlock("network grid", block.pos(),
                            CachedBlockRole.NETWORK_GRID, MachineExecutionMode.POSITIONAL_3X3, block.confidence()));
                }
                continue;
            }

            // By key: when several titles normalize to one key the last one is kept, unless that
            // would put a passive entry over a user-confirmed one. Checked before the position
            // rule below, so a skipped entry removes no other entry.
            CachedBlock sameKey = cleaned.get(key);
            if (sameKey != null && sameKey.confidence() == CacheConfidence.USER_CONFIRMED
                    && block.confidence() == CacheConfidence.PASSIVE) {
                continue;
            }

            String posConflict = null;
            // Finds the first entry already collected at the same block position; this linear scan
            // runs once for each surviving input entry.
            for (Map.Entry<String, CachedBlock> c : cleaned.entrySet()) {
                if (c.getValue().pos().equals(block.pos())) {
                    posConflict = c.getKey();
                    break;
                }
            }

            if (posConflict != null) {
                CachedBlock existing = cleaned.get(posConflict);
                // At a shared position, a confirmed entry is kept against a passive newcomer. In
                // every other pairing the older entry is removed. For example, a passive "furnace"
                // at A followed by any "smeltery" at A leaves only "smeltery".
                if (existing.confidence() == CacheConfidence.USER_CONFIRMED
                        && block.confidence() == CacheConfidence.PASSIVE) {
                    continue;
                }
                cleaned.remove(posConflict);
            }

            // The stored title is the normalized key, and this put overwrites any entry already
            // held under the same key.
            cleaned.put(key, new CachedBlock(key, block.pos(), block.role(), block.mode(), block.confidence()));
        }

        // The cache is refilled in place rather than replaced, so anything already holding a
        // reference to blockCache sees the compacted contents.
        blockCache.clear();
        blockCache.putAll(cleaned);

        int removed = before - blockCache.size();
        if (removed != 0) {
            saveBlockCache();
        }

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Block cache compacted: before={}, after={}, removed={}",
                before, blockCache.size(), removed);
        return removed;
    }

    @Override
    public void clearBackpackCache() {
        int size = backpackCache.size();
        backpackCache.clear();
        // The scanned and failed slot sets are cleared too; otherwise those slots would be skipped
        // on the next preflight.
        backpackPreflightScannedSlots.clear();
        backpackFailedAutoOpenSlots.clear();
        // The preflight is queued only when the backpack cache is enabled; tick runs it in the
        // RUNNING phase.
        backpackPreflightPending = isBackpackCacheEnabled();
        saveBackpackCache();
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Backpack cache dibersihkan ({} entri).", size);
        chat("§6[TalrolixMod] 🗑 Cache Backpack dibersihkan (§f" + size + "§6 entri). Jalankan ulang job untuk rescan penuh.");
    }

    @Override
    public void requestBackpackRescan() {
        prepareBackpackPreflight();
        backpackPreflightPending = isBackpackCacheEnabled();
        chat("§b[TalrolixMod] 🎒 Backpack rescan dijadwalkan. Kandidat: §f" + backpackCandidateSummary(Minecraft.getInstance()));
    }

    @Override
    public String getBackpackCacheInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("§6Mode=§f").append(getBackpackModeLabel())
                .append(" §6Cache=§f").append(backpackCache.size())
                .append(" §6Candidates=§f").append(backpackCandidateSummary(Minecraft.getInstance()));
        if (!backpackCache.isEmpty()) {
            sb.append("\n");
            for (BackpackCacheEntry entry : backpackCache.values()) {
                if (entry == null) continue;
                sb.append("§a● §f").append(entry.debugName())
                        .append(" §7slot=").append(entry.playerInventoryIndex)
                        .append(" hotbar=").append(entry.containerHotbarIndex)
                        .append(" free=").append(estimateBackpackFreeSlots(entry))
                        .append(" items=").append(entry.items)
                        .append("\n");
            }
        }
        // trim removes the newline left after the last entry and any leading space.
        return sb.toString().trim();
    }

    @Override
    public String getCacheInfo() {
        if (blockCache.isEmpty()) {
            // An empty cache returns a hint telling the player which screens to open, instead of
            // an empty string.
            return "§c(Belum ada cache — silakan buka Network Grid dan mesin Slimefun terlebih dahulu)";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, CachedBlock> e : blockCache.entrySet()) {
            sb.append("§a● §f").append(e.getKey())
                    .append(" §7@ ").append(e.getValue().pos().toShortString())
                    .append("\n");
        }
        return sb.toString().trim();
    }

    @Override
    public int getCacheSize() {
        return blockCache.size();
    }

    @Override
    public Phase getPhase() {
        return phase;
    }

    @Override
    public String getTargetItem() {
        return targetItem;
    }

    @Override
    protected long getMinecraftWindowHandle(Minecraft mc) {
        // Looks up the GLFW handle by reflection, trying getWindow and then handle; the first
        // numeric result wins. Any exception moves on to the next name, and 0 means no handle was
        // found.
        if (mc == null || mc.getWindow() == null) return 0L;
        Object windowObject = mc.getWindow();
        for (String methodName : new String[]{"getWindow", "handle"}) {
            try {
                Method method = windowObject.getClass().getMethod(methodName);
                Object value = method.invoke(windowObject);
                if (value instanceof Number number) return number.longValue();
            } catch (Throwable ignored) {
            }
        }
        return 0L;
    }

    @Override
    protected boolean handleManualPauseKey(Minecraft mc) {
        if (mc == null || mc.getWindow() == null) return false;

        // P is only read while a container screen is open; leaving one clears the edge state, so a
        // key still held on entering the next container counts as a new press.
        if (!(mc.screen instanceof AbstractContainerScreen)) {
            manualPauseKeyWasDown = false;
            return false;
        }

        long windowHandle = getMinecraftWindowHandle(mc);
        if (windowHandle == 0L) {
            return false;
        }

        boolean down = GLFW.glfwGetKey(windowHandle, GLFW.GLFW_KEY_P) == GLFW.GLFW_PRESS;
        // Edge detection: only the up-to-down transition counts, so holding P fires once rather
        // than on every tick.
        boolean pressed = down && !manualPauseKeyWasDown;
        manualPauseKeyWasDown = down;

        if (!pressed) return false;

        // When idle, P only closes the open screen. When paused, it also only closes the screen,
        // and nothing here resumes the job.
        if (phase == Phase.IDLE) {
            if (mc.screen != null) {
                closeScreenByMod(mc);
                chat("§e[TalrolixMod] P: screen ditutup.");
                return true;
            }
            return false;
        }

        if (phase == Phase.PAUSED) {
            if (mc.screen != null) {
                closeScreenByMod(mc);
                return true;
            }
            return false;
        }

        String reason = "Job di-pause manual dengan tombol P.";
        // The pause clears every in-flight interaction, grid, extraction and transfer state but
        // leaves the target item, quantity and inventory baseline unchanged.
        phase = Phase.PAUSED;
        pauseReason = reason;
        tickCooldown = 0;
        interactCooldown = 0;
        interactingBlockPos = null;
        expectedContainerTitle = null;
        expectedRole = null;
        extractState = null;
        resetGridSearchTransition(true);
        backpackTransferState = null;
        returnToActiveMachineAfterGrid = false;
        activeMachineMissingRaw.clear();
        lastCraftTriggeredContainerId = -1;
        outputWaitTicks = 0;

        if (mc.screen != null) {
            closeScreenByMod(mc);
        }

        chat("§c[TalrolixMod] ■ " + reason);
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] {}", reason);
        return true;
    }

    @Override
    protected void tick(Minecraft mc) {
        // The key is checked before the phase test, so P also works while idle or paused; a true
        // result ends the tick.
        if (handleManualPauseKey(mc)) return;

        if (phase == Phase.IDLE || phase == Phase.PAUSED) return;
        if (mc.player == null || mc.level == null) return;

        // A backpack screen the player has open is scanned only when no transfer or block
        // interaction is in progress, so the scan never overlaps the job's own screen handling.
        if (isBackpackCacheEnabled()
                && backpackTransferState == null
                && interactingBlockPos == null
                && mc.screen instanceof AbstractContainerScreen<?> maybeBackpack
                && isBackpackScreen(maybeBackpack)) {
            scanBackpackScreenIfValid(maybeBackpack);
        }

        if (backpackTransferState != null) {
            // An active backpack transfer takes priority over every other step, paced by
            // tickCooldown.
            if (tickCooldown-- > 0) return;
            processBackpackTransfer(mc);
            return;
        }
        // DEPOSITING with no transfer left means the deposit is finished, so the job is finalized.
        if (phase == Phase.DEPOSITING) {
            finishJobAfterDeposit(mc, "tidak ada transfer backpack aktif");
            return;
        }

        mc.player.sendOverlayMessage(Component.literal(hudText()));

        // Setelah interact, jangan lari terlalu cepat. Tunggu screen/layout/item population stabil.
        if (phase == Phase.RUNNING && interactingBlockPos != null) {
            // While waiting for a clicked block's screen, the cooldown runs down and the screen is
            // checked every tick, and all later steps are skipped.
            if (interactCooldown > 0) interactCooldown--;
            checkOpenedScreen(mc);
            return;
        }

        if (phase == Phase.RUNNING && gridSearchPhase != GridSearchPhase.IDLE) {
            if (tickCooldown-- > 0) return;
            processGridSearchTransition(mc);
            return;
        }

        if (phase == Phase.RUNNING && extractState != null) {
            if (tickCooldown-- > 0) return;
            processExtractWait(mc);
            return;
        }

        // Any open screen is closed and the timer restarts. With startupTicks at 30, the phase
        // becomes RUNNING on the 31st tick in a row with no screen, and modClosedScreen keeps that
        // first RUNNING tick from logging a manual close.
        if (phase == Phase.STARTING) {
            if (mc.screen != null) {
                closeScreenByMod(mc);
                startupTicks = 30;
                return;
            }
            if (startupTicks-- > 0) return;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Fase STARTING selesai. Memasuki fase RUNNING.");
            phase = Phase.RUNNING;
            modClosedScreen = true;
            tickCooldown = 0;
            return;
        }

        // This path is reached when no interaction target is set, but the screen is still checked
        // until the cooldown runs out.
        if (interactCooldown > 0) {
            interactCooldown--;
            checkOpenedScreen(mc);
            return;
        }
        // The post-decrement waits exactly tickCooldown ticks: 3 returns at 3, 2 and 1 and
        // proceeds at 0. This leaves -1, which keeps passing until the value is set again.
        if (tickCooldown-- > 0) return;

        // The backpack preflight runs once per job, before any planning. While
        // startNextBackpackPreflightScan keeps starting scans, this gate returns early; once it
        // returns false, the job is marked preflight-complete and the planner waits one more tick.
        if (phase == Phase.RUNNING && isBackpackCacheEnabled() && !backpackPreflightCompletedThisJob) {
            if (backpackPreflightPending) {
                if (startNextBackpackPreflightScan(mc)) return;
                backpackPreflightPending = false;
                backpackPreflightStarted = false;
            }
            backpackPreflightCompletedThisJob = true;
            Map<String, Integer> backpackSnapshotForLog = getBackpackVirtualInventorySnapshot();
            TalrolixAutoMod.LOGGER.info(
                    "[TalrolixMod] Backpack preflight selesai sebelum planner. Cache entries={} scannedSlots={} virtualItems={}",
                    backpackCache.size(), backpackPreflightScannedSlots, backpackSnapshotForLog);
            chat("§a[TalrolixMod] 🎒 Backpack siap untuk planner: §f" + backpackCache.size()
                    + " cache, " + backpackSnapshotForLog.size() + " jenis item.");
            tickCooldown = 1;
            return;
        }

        // Each unit costs two ticks, because tickCooldown = 1 makes the next tick return. A value
        // of 3 therefore holds planning for about 6 ticks.
        if (postGridExtractionCooldown > 0) {
            postGridExtractionCooldown--;
            modClosedScreen = true;
            tickCooldown = 1;
            return;
        }

        // Uses the same two-ticks-per-unit pacing after an output is taken, and marks any screen
        // closing as done by the mod.
        if (outputTakenCooldown > 0) {
            outputTakenCooldown--;
            modClosedScreen = true;
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Post-output sync cooldown: {} tick tersisa", outputTakenCooldown);
            tickCooldown = 1;
            return;
        }

        if (modScreenCloseGraceTicks > 0) {
            modScreenCloseGraceTicks--;
        }

        // A screen closed by the mod clears the flag once. A close the mod did not cause is only
        // logged, and the job carries on after at least 3 ticks.
        if (phase == Phase.RUNNING && interactCooldown <= 0 && interactingBlockPos == null && mc.screen == null) {
            if (modClosedScreen || modScreenCloseGraceTicks > 0) {
                modClosedScreen = false;
            } else {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Screen tertutup; job tetap berjalan. Tekan P untuk pause dan menutup GUI.");
                tickCooldown = Math.max(tickCooldown, 3);
            }
        }

        // Cek gap penuh
        int currentCount = RecipeCalculator.getInventoryCount(targetItem);
        // Clamped at zero, so using the target item as an ingredient and falling below the
        // baseline counts as no progress instead of negative progress.
        int craftedSoFar = Math.max(0, currentCount - initialInventoryCount);
        if (craftedSoFar >= targetQuantity) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Target '{}' selesai: dibuat {}/{} (total di inv: {}). Finalize!",
                    targetItem, craftedSoFar, targetQuantity, currentCount);
            finalizeJob(mc);
            return;
        }

        // Active crafting step lock.
        // If a machine step is already chosen, go back to it after a Grid pull.
        if (returnToActiveMachineAfterGrid && !activeMachineMissingRaw.isEmpty()) {
            executeExtraction(mc, activeMachineMissingRaw);
            return;
        }

        // Once nothing is missing and no screen is open, the locked step's machine is reopened.
        if (returnToActiveMachineAfterGrid && activeCraftStep != null && mc.screen == null && extractState == null) {
            openMachineForActiveStep(mc);
            return;
        }

        // Craft sudah dipicu tetapi output belum diambil.
        // Tetap di mesin aktif: buka mesin itu, atau tutup screen lain lalu kembali.
        if (phase == Phase.RUNNING
                && activeCraftStep != null
                && lastCraftTriggeredContainerId != -1
                && extractState == null) {
            // A triggered craft whose output has not been taken pins the job to that machine; a
            // foreign screen is closed and the machine reopened 6 ticks later.
            if (mc.screen == null) {
                openMachineForActiveStep(mc);
                return;
            }
            if (mc.screen instanceof AbstractContainerScreen<?> pendingOutputScreen) {
                String pendingMachineKey = clean(activeCraftStep.getMachineName()).toLowerCase(Locale.ROOT);
                if (!isMachineMatch(pendingOutputScreen, pendingMachineKey)) {
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] Output pending '{}': menutup screen '{}' dan kembali ke mesin '{}'.",
                            activeCraftStep.getItemName(), pendingOutputScreen.getTitle().getString(), activeCraftStep.getMachineName());
                    closeScreenByMod(mc);
                    tickCooldown = 6;
                    return;
                }
            }
        }

        // Fast-path: active step locked and the current screen already matches the active machine.
        if (phase == Phase.RUNNING
                && activeCraftStep != null
                && mc.screen instanceof AbstractContainerScreen<?> activeMachine
                && isCurrentlyOpenScreenMachine()) {
            String machineKey = clean(activeCraftStep.getMachineName()).toLowerCase(Locale.ROOT);
            // A matching screen continues the locked step directly. Any other screen is closed so
            // the machine can be reopened after the cooldown.
            if (isMachineMatch(activeMachine, machineKey)) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Active machine step lock: lanjutkan {}x {} @ {}",
                        activeCraftStep.getQuantity(), activeCraftStep.getItemName(), activeCraftStep.getMachineName());
                doCraftStep(mc, activeMachine, activeCraftStep);
                return;
            }
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Active step '{}' masih terkunci, tetapi screen '{}' bukan mesin '{}'. Tutup dan reopen mesin aktif.",
                    activeCraftStep.getItemName(), activeMachine.getTitle().getString(), activeCraftStep.getMachineName());
            closeScreenByMod(mc);
            tickCooldown = 6;
            return;
        }

        if (phase == Phase.RUNNING && activeCraftStep != null) {
            // The lock is released only when the inventory delta shows the step's item has been
            // produced.
            if (isActiveCraftStepSatisfied(activeCraftStep.getItemName())) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Active step '{}' satisfied by inventory delta. Clearing lock.", activeCraftStep.getItemName());
                completeActiveCraftStepAndResumeIfNeeded("inventory delta satisfied");
                return;
            }

            // Global active-step lock: do not plan/use the Grid again while an active machine step is still unsatisfied.
            if (extractState == null && backpackTransferState == null) {
                if (mc.screen == null) {
                    openMachineForActiveStep(mc);
                    return;
                }
                if (mc.screen instanceof AbstractContainerScreen<?> lockedScreen) {
                    String lockedMachineKey = clean(activeCraftStep.getMachineName()).toLowerCase(Locale.ROOT);
                    if (isMachineMatch(lockedScreen, lockedMachineKey)) {
                        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Global active step lock: lanjutkan {}x {} @ {}",
                                activeCraftStep.getQuantity(), activeCraftStep.getItemName(), activeCraftStep.getMachineName());
                        doCraftStep(mc, lockedScreen, activeCraftStep);
                        return;
                    }
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] Global active step lock: screen '{}' bukan mesin '{}', tutup dan reopen.",
                            lockedScreen.getTitle().getString(), activeCraftStep.getMachineName());
                    closeScreenByMod(mc);
                    tickCooldown = 6;
                    return;
                }
            }
        }

        // Evaluasi recipe tree untuk remaining
        int remainingTarget = Math.max(0, targetQuantity - craftedSoFar);
        CraftNode tree = RecipeCalculator.solve(targetItem, remainingTarget);
        Map<String, Integer> missingRaw = RecipeCalculator.getMissingRawMaterials(tree);
        List<RecipeCalculator.CraftStep> steps = RecipeCalculator.getCraftingSteps(tree);
        Map<String, Integer> topDownGridPulls = RecipeCalculator.getTopDownGridPullMap(tree, true);
        // The plan key is compared with gridScanExhaustedPlanKey so that a plan whose Grid pulls
        // were already searched without success is not searched again.
        String gridPlanKey = buildGridPlanKey(topDownGridPulls, missingRaw, remainingTarget);
        updateBackpackProtectedKeys(topDownGridPulls, missingRaw, steps);

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Plan target='{}', remaining={}, topDownGrid={}, missingRaw={}, steps={}",
                targetItem, remainingTarget, topDownGridPulls, missingRaw, steps);

        // Try to resolve the plan from the backpacks before using the Grid or crafting.
        if (tryResolvePlanFromBackpackFirst(mc, topDownGridPulls, missingRaw, steps,
                "plan backpack-first before Grid/craft")) {
            return;
        }

        // ── Jika Grid sudah terbuka, eksekusi extraction langsung ─────
        // Kalau plan sudah exhausted atau tidak ada top-down pull, tutup Grid dan lanjut craft.
        if (mc.screen instanceof AbstractContainerScreen<?> cs && isConfirmedGridScreen(cs)) {
            // With the Grid already open, pulls are made unless there are none or this exact plan
            // was already exhausted; otherwise the Grid is closed so crafting can go ahead.
            boolean exhausted = gridPlanKey != null && gridPlanKey.equals(gridScanExhaustedPlanKey);
            if (!topDownGridPulls.isEmpty() && !exhausted) {
                executeExtraction(mc, topDownGridPulls, missingRaw, gridPlanKey);
                return;
            }
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Grid sudah terbuka tetapi plan sudah exhausted / tidak ada kandidat. Menutup Grid dan lanjut craft.");
            closeScreenByMod(mc);
            tickCooldown = 6;
            return;
        }

        // ── Jika masih ada top-down pull yang kemungkinan tersedia, buka Grid ──
        if (!topDownGridPulls.isEmpty() && (!missingRaw.isEmpty() || !gridPlanKey.equals(gridScanExhaustedPlanKey))) {
            executeExtraction(mc, topDownGridPulls, missingRaw, gridPlanKey);
            return;
        }

        // The fallback order is crafting steps, then raw-material extraction from the top-down
        // pulls or else the missing raw map, and finalizing only when both are empty.
        if (!steps.isEmpty()) {
            executeCrafting(mc, steps);
        } else if (!missingRaw.isEmpty()) {
            executeExtraction(mc, topDownGridPulls.isEmpty() ? missingRaw : topDownGridPulls, missingRaw, gridPlanKey);
        } else {
            finalizeJob(mc);
        }
    }
}
