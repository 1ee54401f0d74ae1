/*
 * Runs the auto-craft job at runtime: clearing per-job state, finishing or pausing a job, sending
 * container clicks, scanning open menus for a craft trigger, grid page buttons and a grid page
 * fingerprint, finding named items in a slot range, and chat, HUD text and an inventory button.
 * The trigger, page-button and fingerprint scans treat the last 36 menu slots as the player
 * inventory and read only slots below that point. finalizeJob and pause both call
 * resetRuntimeState, except when finalizeJob hands off once to a Backpack deposit, which keeps the
 * state and switches to DEPOSITING.
 */
package my.talrolix.mod.client.craft;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.gui.AutoCraftSearchScreen;
import my.talrolix.mod.client.util.ReflectionUtil;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Every field used here is inherited, so this layer only supplies bodies for methods declared in
 * its superclasses.
 */
abstract class AutoCraftRuntimeModule extends AutoCraftLifecycleModule {

    /**
     * Reset semua state runtime job: interaksi blok, scan grid, ekstraksi, backpack,
     * dan langkah craft aktif.
     */
    @Override
    protected void resetRuntimeState() {
        resetGridStabilityGuard("runtime-reset");
        interactingBlockPos = null; expectedContainerTitle = null; expectedRole = null;
        interactCooldown = 0; interactRetries = 0;
        // Clearing the visited page set and the last fingerprint lets the next grid scan treat
        // every page as unseen.
        lastGridFingerprint = ""; samePageTicks = 0; modScreenCloseGraceTicks = 0; visitedGridPages.clear();
        gridScanBackwardMode = false; gridForwardScanExhausted = false; gridAutoPageClickPendingTicks = 0; gridAutoPageClickSlot = -1; gridAutoPageClickWasNext = false;
        lastCraftTriggeredContainerId = -1; lastCraftStep = null; outputWaitTicks = 0; craftOutputBeforeCount = 0; outputTakenCooldown = 0; postGridExtractionCooldown = 0;
        extractState = null;
        // resetGridSearchTransition(true) runs before the per-job search sets are cleared, so the
        // next job starts with no item marked as searched, finished or extracted.
        resetGridSearchTransition(true); gridSearchIssuedThisJob.clear(); gridSearchFinishedThisJob.clear(); extractedThisSession.clear();
        gridScanExhaustedPlanKey = ""; gridNegativeThisJob.clear();
        backpackTransferState = null; resumeMachineAfterBackpackRetrieve = false; backpackFinalDepositStarted = false;
        // All backpack preflight flags and the per-job block and failure records are cleared, so
        // the next job starts with no backpack slot scanned and no retrieve blocked.
        backpackPreflightPending = false; backpackPreflightStarted = false; backpackPreflightCompletedThisJob = false; backpackPreflightScannedSlots.clear(); backpackProtectedKeys.clear(); backpackRetrieveBlockedThisJob.clear(); backpackRetrieveFailureCountThisJob.clear();
        activeCraftStep = null; activeCraftMode = null;
        activeStepInputStarted = false; activeMachineMissingRaw.clear();
        // Suspended steps and queued prerequisite steps are dropped, not resumed.
        suspendedCraftSteps.clear(); prerequisiteCraftQueue.clear();
        returnToActiveMachineAfterGrid = false;
        activeCraftStepKey = ""; activeCraftOutputStartCount = 0; activeCraftTargetQuantity = 0;
    }

    /**
     * Finalisasi job: kalau Backpack mode deposit aktif, simpan hasil terakhir dulu;
     * kalau tidak, kembali ke idle dan beri notifikasi sukses.
     */
    @Override
    protected void finalizeJob(Minecraft mc) {
        // Only the first qualifying call takes this branch. The flag set below stays true because
        // this branch skips resetRuntimeState, so the next call falls through to the idle path,
        // which resets it.
        if (isBackpackDepositEnabled() && !backpackFinalDepositStarted && canStartFinalBackpackDeposit(mc)) {
            backpackFinalDepositStarted = true;
            phase = AutoCraftManager.Phase.DEPOSITING;
            // Any open screen other than a Backpack container screen is closed and the next tick
            // delayed by 8; an already open Backpack screen stays open for the deposit.
            if (mc.screen != null && !(mc.screen instanceof AbstractContainerScreen<?> containerScreen && isBackpackScreen(containerScreen))) {
                closeScreenByMod(mc);
                tickCooldown = 8;
            }
            chat("§b[TalrolixMod] 🎒 Target selesai. Menyimpan hasil akhir ke Backpack...");
            // Returning here keeps the job's runtime state for the deposit phase.
            return;
        }
        phase = AutoCraftManager.Phase.IDLE;
        // State is cleared before the screen closes, so the success message and sound come after
        // the job is already idle.
        resetRuntimeState();
        if (mc.screen != null) closeScreenByMod(mc);
        chat("§a[TalrolixMod] 🏆 Selesai! §f" + clean(targetItem) + " §aberhasil dibuat!");
        playSound(mc, "ui.toast.challenge_complete");
    }

    /**
     * Pause job dengan alasan yang ditampilkan ke user dan dicatat di log.
     */
    @Override
    protected void pause(String reason) {
        // Unlike finalizeJob, this always resets runtime state; pauseReason is not touched by the
        // reset and is what hudText shows in the PAUSED phase.
        phase = AutoCraftManager.Phase.PAUSED;
        pauseReason = reason;
        resetRuntimeState();
        chat("§c[TalrolixMod] ✖ " + reason);
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Job di-pause: {}", reason);
        playSound(Minecraft.getInstance(), "block.anvil.land");
    }

    /**
     * Wrapper untuk mengirim klik container lewat gameMode.
     */
    @Override
    protected void sendContainerClick(Minecraft mc, int containerId, int slot, int button, ContainerInput mode) {
        // With no game mode or player the click is dropped without error.
        if (mc.gameMode == null || mc.player == null) return;
        mc.gameMode.handleContainerInput(containerId, slot, button, mode, mc.player);
    }

    // ─── Container Interaction ────────────────────────────────────────────────

    /**
     * Mencari slot trigger craft berdasarkan nama tombol di area container (di luar inventory player).
     */
    @Override
    protected int findCraftTriggerSlot(AbstractContainerScreen<?> screen, List<String> ingredients) {
        int total = screen.getMenu().slots.size();
        // The last 36 slots are the player's main inventory and hotbar. For a 90-slot menu
        // invStart is 54, so only slots 0 to 53 are checked; with fewer than 36 slots invStart is
        // negative and the method returns -1.
        int invStart = total - 36;

        for (int i = 0; i < invStart; i++) {
            // Crafting grid slots are never picked as a trigger.
            if (isCraftingSlot(i)) continue;
            Slot s = screen.getMenu().slots.get(i);
            ItemStack stack = s.getItem();
            if (stack.isEmpty()) continue;

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Filler items are dropped by substring match on the registry id, for example
            // minecraft:gray_stained_glass_pane.
            if (itemId.contains("glass_pane") || itemId.contains("barrier") || itemId.contains("air")) continue;

            String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);

            // Info labels are rejected before trigger words are tested, so a name like "energy
            // craft buffer" is skipped although it contains "craft".
            if (name.isBlank() || name.contains("energy") || name.contains("daya") || name.contains("charge")
                    || name.contains("volt") || name.contains("guide") || name.contains("panduan")
                    || name.contains("recipe") || name.contains("resep") || name.contains("status")
                    || name.contains("info") || name.contains("kapasitas") || name.contains("buffer")) {
                continue;
            }

            // The first slot in ascending order whose name holds a trigger word wins, so an
            // earlier match shadows later ones.
            if (name.contains("craft") || name.contains("buat") || name.contains("start") || name.contains("mulai")
                    || name.contains("click to") || name.contains("klik untuk") || name.contains("create")
                    || name.contains("construct") || name.contains("assemble") || name.contains("rakit")
                    || name.contains("perakitan") || name.contains("pembuatan") || name.contains("process")
                    || name.contains("proses")) {
                return i;
            }

            // Fallback for anvil items whose name mentions work, forge, hammer or anvil words but
            // no trigger word.
            if (itemId.contains("anvil") && (name.contains("work") || name.contains("mesin")
                    || name.contains("forge") || name.contains("palu") || name.contains("anvil"))) {
                return i;
            }
        }

        // -1 means no slot passed the filters.
        return -1;
    }

    /** Cek apakah slot termasuk CRAFT_SLOTS agar tidak dipakai sebagai trigger. */
    @Override
    protected boolean isCraftingSlot(int slot) {
        // Linear scan; any slot listed in CRAFT_SLOTS returns true.
        for (int cs : CRAFT_SLOTS) if (cs == slot) return true;
        return false;
    }

    /** Slot tombol Next Page Network Grid, atau -1. */
    @Override
    protected int findScrollDownSlot(AbstractContainerScreen<?> screen) {
        return findNetworkGridPageButton(screen, true);
    }

    /** Slot tombol Previous Page Network Grid, atau -1. */
    @Override
    protected int findScrollUpSlot(AbstractContainerScreen<?> screen) {
        return findNetworkGridPageButton(screen, false);
    }

    /**
     * Tombol halaman hanya dicari di slot 53 untuk Next Page dan slot 44 untuk Previous Page.
     */
    @Override
    protected int findNetworkGridPageButton(AbstractContainerScreen<?> screen, boolean next) {
        // A null screen or menu yields -1 instead of throwing.
        if (screen == null || screen.getMenu() == null) return -1;

        int total = screen.getMenu().slots.size();
        // Clamped at 0, so a menu smaller than 36 slots leaves no container slots and the lookup
        // returns -1.
        int inventoryStart = Math.max(0, total - 36);
        int preferred = next ? NETWORK_GRID_NEXT_SLOT : NETWORK_GRID_PREVIOUS_SLOT;
        // The configured slot must lie in the container part of the menu and pass the exact-label
        // check; no other slot is examined.
        if (preferred >= 0 && preferred < inventoryStart && isExactNetworkGridPageButton(screen, preferred, next)) {
            return preferred;
        }
        // Sengaja tanpa pencarian fuzzy di slot lain.
        return -1;
    }

    /** @return true jika nama item di slot persis label tombol halaman dan item-nya berupa ikon tombol. */
    @Override
    protected boolean isExactNetworkGridPageButton(AbstractContainerScreen<?> screen, int slot, boolean next) {
        if (slot < 0 || slot >= screen.getMenu().slots.size()) return false;
        ItemStack stack = screen.getMenu().slots.get(slot).getItem();
        if (stack.isEmpty()) return false;
        // Name is cleaned, lowercased and trimmed and then compared with equals, so " Next Page "
        // matches but "Next Page (2/5)" does not.
        String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        boolean exactName = next
                ? (name.equals("next page") || name.equals("halaman berikutnya") || name.equals("selanjutnya"))
                : (name.equals("previous page") || name.equals("prev page") || name.equals("halaman sebelumnya") || name.equals("sebelumnya"));
        if (!exactName) return false;
        // A matching label on an item that is not a pane, arrow, button or player head still
        // returns false.
        return itemId.contains("glass_pane")
                || itemId.contains("stained_glass")
                || itemId.contains("arrow")
                || itemId.contains("button")
                || itemId.contains("player_head");
    }

    /**
     * Fingerprint slot Network Grid. Slot kontrol grid dikecualikan agar tidak dianggap
     * sebagai isi halaman.
     */
    @Override
    protected String calculateGridFingerprint(AbstractContainerScreen<?> screen) {
        StringBuilder sb = new StringBuilder();
        int inventoryStart = Math.max(0, screen.getMenu().slots.size() - 36);
        // Only slots below both the grid slot count and the inventory start are read.
        int limit = Math.min(NETWORK_GRID_GUI_SLOT_COUNT, inventoryStart);
        for (int i = 0; i < limit; i++) {
            ItemStack s = screen.getMenu().slots.get(i).getItem();
            // Control slots are skipped, so a change in those alone does not change the
            // fingerprint.
            if (!s.isEmpty() && !isNetworkGridControlSlot(screen, i)) {
                // Registry ID plus nama tampilan membedakan item berbeda dengan ID sama.
                String itemId = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
                String displayName = clean(s.getHoverName().getString());
                // Each entry is index|id|name|count; a stack of 32 iron ingots in slot 3 adds
                // 3|minecraft:iron_ingot|<cleaned name>|32; so a moved stack or a changed count
                // gives a different fingerprint.
                sb.append(i).append('|').append(itemId).append('|').append(displayName).append('|').append(s.getCount()).append(';');
            }
        }
        return sb.toString();
    }

    // ─── Cari Item di Inventory Player ────────────────────────────────────────

    /**
     * Cari slot dalam rentang [start, end) yang berisi item dengan nama spesifik.
     */
    @Override
    protected int findItemInPlayerInventory(AbstractContainerScreen<?> screen, String targetName, int start, int end) {
        // Both names go through itemKey before comparison, so matching follows its normalisation.
        // start and end must lie inside the menu's slot list, as indices are not checked; the
        // first match in ascending order is returned.
        for (int i = start; i < end; i++) {
            ItemStack s = screen.getMenu().slots.get(i).getItem();
            if (!s.isEmpty() && itemKey(s.getHoverName().getString()).equals(itemKey(targetName))) return i;
        }
        return -1;
    }

    // ─── Cache & Debug ───────────────────────────────────────────────────────

    /** Tampilkan isi cache posisi blok ke chat. */
    @Override
    protected void logCacheState() {
        // An empty cache gives a warning instead of an empty list.
        if (blockCache.isEmpty()) {
            chat("§e[TalrolixMod] ⚠ Cache posisi blok kosong! Buka Network Grid dan mesin Slimefun Anda terlebih dahulu.");
        } else {
            StringBuilder sb = new StringBuilder("§6[TalrolixMod] 📦 Blok Dikenal (").append(blockCache.size()).append("): ");
            // Each entry shows the cache key and the block position in short form, in the map's
            // iteration order.
            for (Map.Entry<String, AutoCraftManager.CachedBlock> e : blockCache.entrySet())
                sb.append("§f").append(e.getKey()).append("§7@").append(e.getValue().pos().toShortString()).append("§6, ");
            chat(sb.toString());
        }
    }

    /** Teks status HUD sesuai fase job. */
    @Override
    protected String hudText() {
        return switch (phase) {
            case STARTING    -> "§b⚒ §eBersiap... (" + startupTicks + "t)";
            // In RUNNING the text follows a fixed priority: a pending block interaction, then an
            // active Backpack transfer, then a grid search, and only then the plain crafting line.
            case RUNNING     -> interactingBlockPos != null
                    ? "§b⚒ §eMembuka: §f" + expectedContainerTitle + " §7(" + interactCooldown + "t)"
                    : backpackTransferState != null
                    ? "§b🎒 §eBackpack " + backpackTransferState.type + " §f" + clean(backpackTransferState.itemName)
                    : gridSearchPhase != GridSearchPhase.IDLE
                    ? "§b🔎 §eSearch Grid: §f" + clean(gridSearchPendingItem)
                    : "§b⚒ §aMerakit §f" + clean(targetItem);
            case DEPOSITING  -> "§b🎒 §aMenyimpan hasil ke Backpack";
            case PAUSED      -> "§b⚒ §cPAUSED: " + pauseReason;
            // Covers IDLE and any phase not listed above.
            default          -> "§b⚒ §8IDLE";
        };
    }

    /** Kirim pesan sistem ke chat pemain. */
    @Override
    protected void chat(String msg) {
        // Dropped silently when no player exists.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.sendSystemMessage(Component.literal(msg));
    }

    // ─── Inventory Button ─────────────────────────────────────────────────────

    @Override
    protected void addInventoryButton(Screen screen) {
        // Only the player inventory screen gets the button.
        if (!(screen instanceof InventoryScreen inv)) return;
        // Left and top come through ReflectionUtil; the button sits at offset 150,6 from them and
        // is 20 by 20.
        int left = ReflectionUtil.getLeftPos(inv);
        int top  = ReflectionUtil.getTopPos(inv);
        // Clicking opens AutoCraftSearchScreen, passing the inventory screen into it.
        Button btn = Button.builder(Component.literal("⚒"), b ->
                Minecraft.getInstance().setScreen(new AutoCraftSearchScreen(inv))
        ).bounds(left + 150, top + 6, 20, 20).build();
        // Added through Fabric's Screens widget list for this screen.
        Screens.getWidgets(inv).add(btn);
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Tutup layar dari sisi mod dan tandai masa tenggang penutupan.
     */
    @Override
    public void closeScreenByMod(Minecraft mc) {
        // The flag and a grace window of at least 20 ticks are set before anything closes;
        // Math.max keeps a longer window already pending.
        modClosedScreen = true;
        modScreenCloseGraceTicks = Math.max(modScreenCloseGraceTicks, 20);
        if (mc.player != null) {
            // closeContainer runs only when a player exists, while setScreen(null) clears the
            // screen in every case.
            mc.player.closeContainer();
        }
        mc.setScreen(null);
    }


}
