/*
 * Holds the automation settings: Network Grid batch mode, FastMachine batch mode, Backpack mode
 * and grid click mode, each with a setter or toggle that confirms the new value in chat and a
 * label getter. Text setters normalise their input and accept several aliases; unknown text sends
 * an error and leaves the mode unchanged. The remaining helpers turn the modes into numbers: grid
 * request size, per-machine packet limit, and a multiply that saturates at Integer.MAX_VALUE.
 */
package my.talrolix.mod.client.craft;

import java.util.Locale;

abstract class AutoCraftSettingsModule extends AutoCraftBase {

    /** Mode batch Network Grid: 64-stack atau jumlah persis. */
    @Override
    public void setGridBatchMode64(boolean enabled) {
        // true selects STACK_64 and false selects EXACT; the chat line reads the new label.
        gridBatchMode = enabled ? GridBatchMode.STACK_64 : GridBatchMode.EXACT;
        chat("§a[TalrolixMod] Network Grid batch: §f" + getGridBatchModeLabel());
    }

    /** Label mode batch Network Grid. */
    @Override
    public String getGridBatchModeLabel() {
        return gridBatchMode == GridBatchMode.STACK_64 ? "64-stack" : "Exact";
    }

    /** @return true jika Grid memakai batch 64-stack. */
    @Override
    public boolean isGridBatch64Enabled() {
        return gridBatchMode == GridBatchMode.STACK_64;
    }

    /** Toggle Grid batch. */
    @Override
    public void toggleGridBatchMode() {
        gridBatchMode = gridBatchMode == GridBatchMode.STACK_64 ? GridBatchMode.EXACT : GridBatchMode.STACK_64;
        chat("§a[TalrolixMod] Network Grid batch: §f" + getGridBatchModeLabel());
    }

    /** Set mode FastMachine: 1, 16, 32, 64, atau max. */
    @Override
    public void setFastMachineBatchMode(String mode) {
        // Input is cleaned, lowercased and trimmed before matching, so " 16X " becomes "16x" and
        // selects X16.
        String m = clean(mode).toLowerCase(Locale.ROOT).trim();
        switch (m) {
            case "1", "1x" -> fastMachineBatchMode = FastMachineBatchMode.X1;
            case "16", "16x" -> fastMachineBatchMode = FastMachineBatchMode.X16;
            case "32", "32x" -> fastMachineBatchMode = FastMachineBatchMode.X32;
            case "64", "64x" -> fastMachineBatchMode = FastMachineBatchMode.X64;
            case "max", "all", "sebanyak mungkin", "semua" -> fastMachineBatchMode = FastMachineBatchMode.MAX;
            // Unknown input returns before the confirmation, keeping the current mode.
            default -> {
                chat("§c[TalrolixMod] Mode FastMachine tidak valid. Pakai: 1, 16, 32, 64, max");
                return;
            }
        }
        chat("§a[TalrolixMod] FastMachine batch: §f" + getFastMachineBatchModeLabel());
    }

    /** Label mode FastMachine. */
    @Override
    public String getFastMachineBatchModeLabel() {
        // No default branch: the switch covers every constant, so a new FastMachineBatchMode
        // constant stops this from compiling until it is handled here.
        return switch (fastMachineBatchMode) {
            case X1 -> "1x";
            case X16 -> "16x";
            case X32 -> "32x";
            case X64 -> "64x";
            case MAX -> "MAX";
        };
    }

    /** Siklus mode FastMachine. */
    @Override
    public void cycleFastMachineBatchMode() {
        // Order is X1, X16, X32, X64, MAX, then back to X1.
        fastMachineBatchMode = switch (fastMachineBatchMode) {
            case X1 -> FastMachineBatchMode.X16;
            case X16 -> FastMachineBatchMode.X32;
            case X32 -> FastMachineBatchMode.X64;
            case X64 -> FastMachineBatchMode.MAX;
            case MAX -> FastMachineBatchMode.X1;
        };
        chat("§a[TalrolixMod] FastMachine batch: §f" + getFastMachineBatchModeLabel());
    }

    // ─── Backpack ─────────────────────────────────────────────────────────────
    /** Set mode Backpack: off/cache/retrieve/deposit/full. */
    @Override
    public void setBackpackMode(String mode) {
        String m = clean(mode).toLowerCase(Locale.ROOT).trim();
        switch (m) {
            case "off", "false", "0", "mati" -> backpackMode = BackpackMode.OFF;
            case "cache", "scan", "info" -> backpackMode = BackpackMode.CACHE;
            case "retrieve", "pull", "ambil" -> backpackMode = BackpackMode.RETRIEVE;
            case "deposit", "store", "simpan" -> backpackMode = BackpackMode.DEPOSIT;
            // The same text means different things per setting: "1" and "all" select FULL here but
            // X1 and MAX for FastMachine.
            case "full", "on", "true", "1", "all" -> backpackMode = BackpackMode.FULL;
            // Unknown input keeps the current mode.
            default -> {
                chat("§c[TalrolixMod] Mode Backpack tidak valid. Pakai: off, cache, retrieve, deposit, full");
                return;
            }
        }
        chat("§a[TalrolixMod] Backpack mode: §f" + getBackpackModeLabel());
    }

    /** Siklus mode Backpack. */
    @Override
    public void cycleBackpackMode() {
        // Follows the declaration order of BackpackMode and wraps from FULL to OFF.
        backpackMode = switch (backpackMode) {
            case OFF -> BackpackMode.CACHE;
            case CACHE -> BackpackMode.RETRIEVE;
            case RETRIEVE -> BackpackMode.DEPOSIT;
            case DEPOSIT -> BackpackMode.FULL;
            case FULL -> BackpackMode.OFF;
        };
        chat("§a[TalrolixMod] Backpack mode: §f" + getBackpackModeLabel());
    }

    /** Label mode Backpack. */
    @Override
    public String getBackpackModeLabel() {
        return switch (backpackMode) {
            case OFF -> "OFF";
            case CACHE -> "Cache";
            case RETRIEVE -> "Retrieve";
            case DEPOSIT -> "Deposit";
            case FULL -> "Full";
        };
    }

    /** Apakah mode backpack membutuhkan cache. */
    @Override
    protected boolean isBackpackCacheEnabled() {
        // Every mode except OFF turns caching on, including RETRIEVE and DEPOSIT.
        return backpackMode != BackpackMode.OFF;
    }

    /** Apakah backpack boleh mengambil kekurangan item. */
    @Override
    protected boolean isBackpackRetrieveEnabled() {
        // FULL counts as both retrieve and deposit, so it enables this and
        // isBackpackDepositEnabled together.
        return backpackMode == BackpackMode.RETRIEVE || backpackMode == BackpackMode.FULL;
    }

    /** Apakah backpack boleh menyimpan hasil akhir. */
    @Override
    protected boolean isBackpackDepositEnabled() {
        return backpackMode == BackpackMode.DEPOSIT || backpackMode == BackpackMode.FULL;
    }

    @Override
    public String getGridClickModeLabel() {
        // true shows Shift+Right, false Shift+Left.
        return gridPreferShiftRightQuickMove ? "Shift+Right" : "Shift+Left";
    }

    /** Toggle antara Shift+Right dan Shift+Left untuk klik grid. */
    @Override
    public void toggleGridClickMode() {
        gridPreferShiftRightQuickMove = !gridPreferShiftRightQuickMove;
        chat("§a[TalrolixMod] Grid click mode: §f" + getGridClickModeLabel());
    }

    /** Ringkasan setting otomasi. */
    @Override
    public String getAutomationSettingsText() {
        // Joins the four labels with " | ", for example Grid=64-stack | Fast=MAX |
        // Click=Shift+Left | Backpack=Full.
        return "Grid=" + getGridBatchModeLabel()
                + " | Fast=" + getFastMachineBatchModeLabel()
                + " | Click=" + getGridClickModeLabel()
                + " | Backpack=" + getBackpackModeLabel();
    }

    /** Pembulatan ke atas ke kelipatan 64. */
    @Override
    protected int roundUpToStack64(int qty) {
        // Non-positive quantities give 0. Otherwise integer division rounds up: 1 gives 64, 64
        // stays 64, and 65 gives (65+63)/64 = 2 stacks, so 128.
        if (qty <= 0) return 0;
        return ((qty + 63) / 64) * 64;
    }

    /**
     * Jumlah yang diminta dari grid: dibulatkan ke kelipatan 64 pada mode {@link GridBatchMode#STACK_64},
     * selain itu jumlah persis.
     */
    @Override
    protected int getGridRequestedQty(int qtyNeeded) {
        // With STACK_64 a need of 100 is requested as 128; EXACT passes the value through
        // unchanged, even 0 or a negative.
        if (gridBatchMode == GridBatchMode.STACK_64) return roundUpToStack64(qtyNeeded);
        return qtyNeeded;
    }

    /** Batas packet per mesin sesuai mode FastMachine. */
    @Override
    protected int getFastPlacePacketLimit() {
        // MAX shares the 64-packet limit with X64, so the two modes give the same number here.
        return switch (fastMachineBatchMode) {
            case X1 -> 1;
            case X16 -> 16;
            case X32 -> 32;
            case X64, MAX -> 64;
        };
    }

    /** Perkalian yang dibatasi ke Integer.MAX_VALUE; input non-positif menghasilkan 0. */
    @Override
    protected int safeMultiply(int a, int b) {
        if (a <= 0 || b <= 0) return 0;
        // The product is formed in long so it cannot wrap; 70000 × 70000 = 4,900,000,000 exceeds
        // Integer.MAX_VALUE and returns that limit.
        long result = (long) a * (long) b;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

}
