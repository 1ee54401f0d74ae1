/*
 * Holds the shared state, tuning constants and abstract operation contract for a client-side
 * auto-craft engine. All behaviour except four static helpers is left to a subclass. The protected
 * fields carry one job across many calls: the phase and target, cooldown counters, network grid
 * paging and search progress, backpack cache and transfer state, and the learned block cache. The
 * constants fix pacing counts, the network grid slot layout, backpack limits and the cache file
 * paths under config. The static helpers parse enum names with a fallback, delegate name
 * normalisation to NameMatcher, and play a sound by building an Identifier through reflection and
 * looking it up in the built-in sound registry.
 */
package my.talrolix.mod.client.craft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.util.NameMatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * Package-private and abstract, so only a concrete subclass in this package can be created.
 * parseEnum, clean, itemKey and playSound are the only members with bodies; everything else a
 * subclass must supply, and all per-job state sits in the protected fields so the subclass and
 * this base share one copy.
 */
abstract class AutoCraftBase {
    /**
     * Begins at IDLE, so a new instance starts with no job phase until a subclass assigns another
     * value.
     */
    protected AutoCraftManager.Phase phase = AutoCraftManager.Phase.IDLE;

    /**
     * Starts as an empty string, not null, so string calls on it need no null check before a job
     * sets a real target.
     */
    protected String targetItem = "";

    /**
     * Zero until a job supplies a quantity.
     */
    protected int targetQuantity = 0;

    /**
     * Empty string until a pause records a reason.
     */
    protected String pauseReason = "";

    /**
     * Grid pacing counts; each is a plain int that a subclass counts down or up. The post-sync,
     * page, reopen, next-item and settle values are all 4 to 6, at least double the 2 used between
     * grid clicks.
     */
    protected static final int GRID_CLICK_COOLDOWN = 2;
    protected static final int GRID_POST_SYNC_COOLDOWN = 4;
    protected static final int GRID_SYNC_WAIT_TICKS = 10;
    protected static final int GRID_PAGE_COOLDOWN = 4;
    protected static final int GRID_REOPEN_COOLDOWN = 4;
    protected static final int GRID_NEXT_ITEM_COOLDOWN = 4;
    protected static final int GRID_OPEN_SETTLE_TICKS = 4;
    protected static final int GRID_PAGE_SETTLE_TICKS = 6;
    protected static final int GRID_ACTION_SETTLE_TICKS = 4;
    /**
     * Three consecutive matching observations are required. Every settle count above is larger
     * than this, so a settle wait always outlasts the stability check.
     */
    protected static final int GRID_STABLE_REQUIRED_TICKS = 3;
    /** Slot inventori hotbar (indeks item 0-8). Slot active ada di indeks 0-8 PlayerInventory. */
    protected static final int HOTBAR_SLOT_COUNT = 9;
    /** Indeks item awal main inventory (setelah hotbar). */
    protected static final int MAIN_INVENTORY_FIRST_INDEX = 9;
    /** Indeks item akhir main inventory. */
    protected static final int MAIN_INVENTORY_LAST_INDEX = 35;

    /**
     * Layout grid network: 90 slot total; blok slot 0-53
     * adalah control/result/page. Pagination memakai tombol 44 & 53.
     */
    protected static final int NETWORK_GRID_EXPECTED_TOTAL_SLOTS = 90;
    /**
     * 54 is six rows of nine. Together with the 36 player slots (27 main plus 9 hotbar) this gives
     * the 90 in NETWORK_GRID_EXPECTED_TOTAL_SLOTS: 54 + 36 = 90.
     */
    protected static final int NETWORK_GRID_GUI_SLOT_COUNT = 54;
    /**
     * Equal to NETWORK_GRID_NEXT_SLOT, so a result scan bounded by this limit reaches index 53
     * only if the bound is inclusive.
     */
    protected static final int NETWORK_GRID_RESULT_SLOT_LIMIT = 53;
    /**
     * The four control slots all sit in the rightmost column of the 9-wide grid. Each one is row *
     * 9 + 8: 26 = 2*9+8, 35 = 3*9+8, 44 = 4*9+8, 53 = 5*9+8.
     */
    protected static final int NETWORK_GRID_SORT_SLOT = 26;
    protected static final int NETWORK_GRID_FILTER_SLOT = 35;
    protected static final int NETWORK_GRID_PREVIOUS_SLOT = 44;
    protected static final int NETWORK_GRID_NEXT_SLOT = 53;

    /**
     * Limits for filtered grid searches. The result timeout of 60 is well above the close timeout
     * of 24, and the retry cap of 2 bounds how many times one search may be repeated.
     */
    protected static final int GRID_SEARCH_CLOSE_TIMEOUT_TICKS = 24;
    protected static final int GRID_SEARCH_CHAT_DELAY_TICKS = 2;
    protected static final int GRID_SEARCH_REOPEN_DELAY_TICKS = 3;
    protected static final int GRID_SEARCH_RESULT_TIMEOUT_TICKS = 60;
    protected static final int GRID_SEARCH_MAX_RETRIES = 2;
    /**
     * Count of observations a search result must stay empty before it is taken as a real miss
     * rather than a page still loading.
     */
    protected static final int GRID_SEARCH_EMPTY_CONFIRM_TICKS = 8;

    /**
     * Shared countdown gate, zero when no wait is pending.
     */
    protected int tickCooldown = 0;

    /**
     * Counts from zero at the start of each run.
     */
    protected int startupTicks = 0;

    /**
     * Default modes before any setter runs: 64-stack grid batches, the X64 fast machine batch and
     * the FULL backpack mode.
     */
    protected GridBatchMode gridBatchMode = GridBatchMode.STACK_64;
    protected FastMachineBatchMode fastMachineBatchMode = FastMachineBatchMode.X64;
    protected BackpackMode backpackMode = BackpackMode.FULL;
    /**
     * Defaults to true; toggleGridClickMode and getGridClickModeLabel are the abstract hooks that
     * switch and report it.
     */
    protected boolean gridPreferShiftRightQuickMove = true;

    /**
     * Null while no craft step is active; activeCraftMode, activeStepInputStarted and
     * activeCraftStepKey describe the same step and need resetting together with it.
     */
    protected RecipeCalculator.CraftStep activeCraftStep = null;

    protected AutoCraftManager.MachineExecutionMode activeCraftMode = null;

    protected boolean activeStepInputStarted = false;

    /**
     * LinkedHashMap keeps insertion order, so iteration yields missing raw items in the order they
     * were recorded and a first-missing lookup is repeatable.
     */
    protected final Map<String, Integer> activeMachineMissingRaw = new LinkedHashMap<>();

    /**
     * ArrayDeque rejects null elements with a NullPointerException, so neither queue can hold a
     * null step. Both are final and must be cleared in place rather than replaced.
     */
    protected final ArrayDeque<RecipeCalculator.CraftStep> suspendedCraftSteps = new ArrayDeque<>();
    protected final ArrayDeque<RecipeCalculator.CraftStep> prerequisiteCraftQueue = new ArrayDeque<>();

    /**
     * False by default, meaning nothing requests a return to the machine after a grid visit.
     */
    protected boolean returnToActiveMachineAfterGrid = false;

    protected String activeCraftStepKey = "";

    /**
     * Output count recorded when the active step began. The amount made so far is the later count
     * minus this, so 70 now against a start of 64 means 6 made.
     */
    protected int activeCraftOutputStartCount = 0;

    protected int activeCraftTargetQuantity = 0;

    /**
     * This position, the expected title and the expected role are all null while no block
     * interaction is pending.
     */
    protected BlockPos interactingBlockPos = null;

    protected String expectedContainerTitle = null;

    protected AutoCraftManager.CachedBlockRole expectedRole = null;

    /**
     * Cooldown before another interaction attempt, paired with the retry counter below; both start
     * at zero.
     */
    protected int interactCooldown = 0;

    protected int interactRetries = 0;

    /**
     * Last fingerprint seen for the open grid. Empty string is the starting value, so the first
     * real fingerprint always differs from it.
     */
    protected String lastGridFingerprint = "";

    /**
     * Counts observations in which the fingerprint stayed the same.
     */
    protected int samePageTicks = 0;

    /**
     * Set when the mod itself closed a screen; the grace counter below gives that close a short
     * window, distinguishing it from a close by the player.
     */
    protected boolean modClosedScreen = false;

    protected int modScreenCloseGraceTicks = 0;

    /**
     * Holds the previous key state so a pause fires once per press, not on every tick the key is
     * held.
     */
    protected boolean manualPauseKeyWasDown = false;

    /**
     * Inventory slot indices where automatic backpack opening failed. Being a set, a slot that
     * fails twice is stored once.
     */
    protected final Set<Integer> backpackFailedAutoOpenSlots = new HashSet<>();

    /**
     * Page identities already visited during a grid scan; a repeat add returns false, which can
     * flag a loop through pages.
     */
    protected final Set<String> visitedGridPages = new HashSet<>();

    protected int initialInventoryCount = 0;

    /**
     * -1 means no craft has been triggered yet.
     */
    protected int lastCraftTriggeredContainerId = -1;

    protected RecipeCalculator.CraftStep lastCraftStep = null;

    /**
     * Short cooldowns after taking output and after leaving grid extraction, both zero at rest.
     */
    protected int outputTakenCooldown = 0;

    protected int postGridExtractionCooldown = 0;

    /**
     * Items already pulled in this session; set semantics keep each name once.
     */
    protected final Set<String> extractedThisSession = new HashSet<>();

    /**
     * Plan key for which the grid scan ran out; empty means none.
     */
    protected String gridScanExhaustedPlanKey = "";

    /** Target/fallback/opsional part yang sudah terbukti tidak ada di grid pada job ini. */
    protected final Set<String> gridNegativeThisJob = new HashSet<>();

    /**
     * Scan direction flags: backward mode begins false, and the forward-exhausted flag marks that
     * paging forward found nothing more.
     */
    protected boolean gridScanBackwardMode = false;

    protected boolean gridForwardScanExhausted = false;

    /**
     * A page click waiting to be confirmed. Slot -1 lies outside every grid index 0 to 89, so it
     * means no click is pending, and the boolean records which direction was pressed.
     */
    protected int gridAutoPageClickPendingTicks = 0;
    protected int gridAutoPageClickSlot = -1;
    protected boolean gridAutoPageClickWasNext = false;

    /**
     * Stability guard state: the container id and fingerprint being watched, how many ticks they
     * have held, and a grace count. A container id of -1 matches no container id, so the first
     * check always starts fresh.
     */
    protected int gridStableContainerId = -1;
    protected String gridStableFingerprint = "";
    protected int gridStableTicks = 0;
    protected int gridSettleGraceTicks = 0;

    /**
     * Grid search starts IDLE with every pending item, key, query, plan key and fingerprint field
     * empty and all counters zero.
     */
    protected GridSearchPhase gridSearchPhase = GridSearchPhase.IDLE;
    protected String gridSearchPendingItem = "";
    protected String gridSearchPendingItemKey = "";
    protected String gridSearchPendingQuery = "";
    protected String gridSearchAppliedItemKey = "";
    protected String gridSearchPendingPlanKey = "";
    protected int gridSearchEmptyConfirmTicks = 0;
    protected String gridSearchPreFilterFingerprint = "";
    protected int gridSearchTicks = 0;
    protected int gridSearchRetries = 0;
    /**
     * Per-job sets recording which searches were started and which completed, so one item is not
     * searched twice in a job.
     */
    protected final Set<String> gridSearchIssuedThisJob = new HashSet<>();
    protected final Set<String> gridSearchFinishedThisJob = new HashSet<>();
    /**
     * Workspace key after which a search resumes; empty means no resume is pending.
     */
    protected String gridSearchResumeAfterWorkspaceKey = "";
    protected boolean backpackPreflightCompletedThisJob = false;

    /**
     * Null while no extraction is in progress.
     */
    protected ExtractState extractState = null;

    /**
     * Splits a title ending in a size tag into a base name and a slot count. For "My Bag [Size
     * 18]", group 1 is "My Bag" and group 2 is "18". The lazy .+? plus \s* drop the spaces before
     * the bracket, CASE_INSENSITIVE also accepts "[size 18]", and $ requires the tag to end the
     * title.
     */
    protected static final Pattern BACKPACK_TITLE_PATTERN = Pattern.compile("^(.+?)\\s*\\[Size\\s+(\\d+)\\]$", Pattern.CASE_INSENSITIVE);
    /**
     * Open attempts allowed per backpack before it is given up.
     */
    protected static final int BACKPACK_MAX_OPEN_RETRIES = 4;

    /**
     * Upper bound on the length of one backpack transfer.
     */
    protected static final int BACKPACK_TRANSFER_MAX_TICKS = 80;

    /**
     * 36 is the 9 hotbar indices plus the 27 main indices, matching indices 0 to 35 where
     * MAIN_INVENTORY_LAST_INDEX is 35.
     */
    protected static final int BACKPACK_PLAYER_INVENTORY_LIMIT = 36;
    /**
     * 30 * 1000 = 30000; read as milliseconds, as the name states, a scan counts as fresh for 30
     * seconds.
     */
    protected static final int BACKPACK_SCAN_FRESH_MS = 30 * 1000;

    /** Simulasi prefetch menyisakan minimal slot bebas ini (selain slot workspace shulker). */
    protected static final int BACKPACK_PREFETCH_FREE_SLOT_RESERVE = 10;
    /** Tumpukan pool stackable nama sama di backpack selalu pakai cap vanilla 64. */
    protected static final int BACKPACK_PREFETCH_STACKABLE_CAP = 64;

    /**
     * Slot main inventory yang selalu dipertahankan sebagai workspace pasif
     * untuk shulker/backpack. Ini bukan cadangan hotbar action; hand tetap safe
     * (hotbar) dan screen grid cukup 1 slot ini untuk drain satu tipe sekaligus.
     */
    protected static final int RESERVED_WORKSPACE_EMPTY_SLOTS = 1;

    /**
     * Lowercase names excluded from backpack detection. Set.of is immutable and contains is exact,
     * so a key must already be lowercased to match.
     */
    protected static final Set<String> BACKPACK_HEURISTIC_DENY_NAMES = Set.of(
            "battery", "magnet", "power crystal",
            "advanced nanobot", "android memory core", "android interface (items)",
            "programmable android (standard)", "advanced programmable android (standard)",
            "authorized programmable android (standard)",
            "iron golem", "combustion reactor", "coal generator", "electric motor",
            "electromagnet", "network configurator", "network crayon", "ai core"
    );

    /**
     * Backpack cache keyed by string and kept in insertion order, so iteration follows the order
     * in which entries were added.
     */
    protected final Map<String, BackpackCacheEntry> backpackCache = new LinkedHashMap<>();

    /**
     * Null whenever no backpack transfer is running.
     */
    protected BackpackTransferState backpackTransferState = null;

    /**
     * Both false at rest: the first resumes machine work after a retrieve, the second marks that
     * the end-of-job deposit has begun.
     */
    protected boolean resumeMachineAfterBackpackRetrieve = false;
    protected boolean backpackFinalDepositStarted = false;

    /**
     * Item keys protected from deposit, and items whose backpack retrieval is blocked for this
     * job.
     */
    protected final Set<String> backpackProtectedKeys = new HashSet<>();

    protected final Set<String> backpackRetrieveBlockedThisJob = new HashSet<>();

    /**
     * Per-item retrieve failure counts for the job; a missing key means zero failures.
     */
    protected final Map<String, Integer> backpackRetrieveFailureCountThisJob = new HashMap<>();

    /**
     * Pending and started are separate flags, so a preflight can be requested before it actually
     * begins.
     */
    protected boolean backpackPreflightPending = false;

    protected boolean backpackPreflightStarted = false;

    /**
     * Inventory slots already scanned during preflight.
     */
    protected final Set<Integer> backpackPreflightScannedSlots = new HashSet<>();

    /**
     * Counts output waits up to MAX_OUTPUT_WAIT_TICKS of 100; craftOutputBeforeCount is the count
     * taken before the craft, against which new output is measured.
     */
    protected int outputWaitTicks = 0;
    protected int craftOutputBeforeCount = 0;
    protected static final int MAX_OUTPUT_WAIT_TICKS = 100;

    /**
     * Last block right-clicked and the tick of that click, null and 0 before any click.
     */
    protected BlockPos lastRightClickedBlock = null;
    protected long lastRightClickedTick = 0;

    /**
     * Learned blocks in insertion order, so saving it writes entries in a stable order.
     */
    protected final Map<String, AutoCraftManager.CachedBlock> blockCache = new LinkedHashMap<>();
    /**
     * Relative Paths resolve against the process working directory, so both caches live in a
     * config folder there, each with a .tmp sibling in the same folder.
     */
    protected static final Path CACHE_PATH = Paths.get("config", "bapelmod-blocks.json");
    protected static final Path CACHE_TEMP_PATH = Paths.get("config", "bapelmod-blocks.json.tmp");
    protected static final Path BACKPACK_CACHE_PATH = Paths.get("config", "bapelmod-backpacks.json");
    protected static final Path BACKPACK_CACHE_TEMP_PATH = Paths.get("config", "bapelmod-backpacks.json.tmp");
    /**
     * One shared Gson instance. Pretty printing writes indented JSON, and Gson instances are
     * thread-safe, so sharing the static is allowed.
     */
    protected static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Lowercase keywords; a title containing one of these words qualifies a block for learning.
     */
    protected static final Set<String> LEARN_WHITELIST = Set.of(
            "grid", "network", "storage", "terminal",
            "workbench", "table", "smeltery", "press",
            "forge", "alloy", "assembler", "compressor", "refinery", "printer", "extractor", "generator",
            "reactor", "grinder", "mixer", "enchanter", "charger", "condenser",
            "furnace", "chamber", "crucible", "washer", "drier", "freezer",
            "crystallizer", "distillery", "centrifuge",
            "cargo", "kargo", "penyimpanan", "fast");
    /**
     * Empty immutable set, so a contains check on it always returns false.
     */
    protected static final Set<String> LEARN_DENYLIST = Set.of(
    );

    /**
     * A 3x3 block listed row by row: columns 3 to 5 of rows 0 to 2 in a 9-wide layout, e.g. 12 =
     * 1*9+3 and 23 = 2*9+5.
     */
    protected static final int[] CRAFT_SLOTS = {3, 4, 5, 12, 13, 14, 21, 22, 23};
    /**
     * Same value as NETWORK_GRID_GUI_SLOT_COUNT: the six-row block above the player inventory.
     */
    protected static final int GRID_PAGE_SLOTS = 54;

    /**
     * Mode setters take plain booleans or strings, so each subclass decides how text maps onto
     * GridBatchMode, FastMachineBatchMode and BackpackMode; parseEnum fits that mapping.
     */
    public abstract void setGridBatchMode64(boolean enabled);

    public abstract String getGridBatchModeLabel();

    public abstract boolean isGridBatch64Enabled();

    public abstract void toggleGridBatchMode();

    public abstract void setFastMachineBatchMode(String mode);

    public abstract String getFastMachineBatchModeLabel();

    public abstract void cycleFastMachineBatchMode();

    public abstract void setBackpackMode(String mode);

    public abstract void cycleBackpackMode();

    public abstract String getBackpackModeLabel();

    /**
     * Per-mode capability checks for cache, retrieve and deposit, supplied by the subclass from
     * backpackMode.
     */
    protected abstract boolean isBackpackCacheEnabled();

    protected abstract boolean isBackpackRetrieveEnabled();

    protected abstract boolean isBackpackDepositEnabled();

    public abstract String getGridClickModeLabel();

    public abstract void toggleGridClickMode();

    public abstract String getAutomationSettingsText();

    /**
     * Quantity helpers whose rounding and overflow rules belong to the subclass.
     */
    protected abstract int roundUpToStack64(int qty);

    protected abstract int getGridRequestedQty(int qtyNeeded);

    protected abstract int getFastPlacePacketLimit();

    protected abstract int safeMultiply(int a, int b);

    public abstract Map<String, BlockPos> getTitlePosCache();

    public abstract BlockPos getInteractingBlockPos();

    /**
     * Maps a string to an enum constant, never throwing for bad text. Null, empty or
     * all-whitespace input returns fallback at once. Otherwise the trimmed text must match a
     * constant name exactly, case included: " X64 " gives X64, while "x64" throws inside valueOf
     * and is caught, giving fallback. A null type is not guarded.
     */
    protected static <E extends Enum<E>> E parseEnum(String raw, Class<E> type, E fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Enum.valueOf(type, raw.trim());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Job lifecycle and cache management entry points, all implemented by the subclass.
     */
    public abstract void register();

    public abstract void startJob(String item, int qty);

    public abstract void stopJob();

    public abstract void clearBlockCache();

    public abstract int compactBlockCache();

    public abstract void clearBackpackCache();

    public abstract void requestBackpackRescan();

    public abstract String getBackpackCacheInfo();

    public abstract String getCacheInfo();

    public abstract int getCacheSize();

    public abstract AutoCraftManager.Phase getPhase();

    public abstract String getTargetItem();

    /**
     * Returns a window handle as a long for the given client.
     */
    protected abstract long getMinecraftWindowHandle(Minecraft mc);

    protected abstract boolean handleManualPauseKey(Minecraft mc);

    protected abstract void tick(Minecraft mc);

    protected abstract AutoCraftManager.CachedBlock findBlockAt(BlockPos pos);

    public abstract boolean isCurrentlyOpenScreenMachine();

    /**
     * Title classification predicates used to tell a usable network grid from a rejected component
     * or another screen.
     */
    protected abstract boolean isConfirmedGridScreen(AbstractContainerScreen<?> screen);
    protected abstract boolean isLikelyGridTitle(String title);
    protected abstract boolean isUsableNetworkGridTitle(String title);
    protected abstract boolean isRejectedNetworkComponentTitle(String title);

    protected abstract void checkOpenedScreen(Minecraft mc);

    /**
     * Public pass-through, so callers outside this hierarchy normalise text the same way as
     * NameMatcher.
     */
    public static String clean(String text) {
        return NameMatcher.clean(text);
    }

    /**
     * Pass-through to NameMatcher.itemKey; keys produced here are what the string sets and maps
     * above store.
     */
    protected static String itemKey(String text) {
        return NameMatcher.itemKey(text);
    }

    /**
     * Inventory is passed as Object, so the subclass must cast or reflect to read or change the
     * selected hotbar slot.
     */
    protected abstract int getSelectedSlot(Object inventory);
    protected abstract void setSelectedSlot(Object inventory, int slot);
    protected abstract boolean isUnsafeHandStack(ItemStack stack);
    /**
     * Overload adding a slot index, so the same stack can be judged differently depending on where
     * it sits.
     */
    protected abstract boolean isUnsafeHandStack(ItemStack stack, int slot);
    protected abstract boolean ensureSafeHandItem(Minecraft mc);

    /**
     * Block interaction: a direct click, and an open that carries the expected title and role for
     * later checking.
     */
    protected abstract boolean clickBlockDirectly(Minecraft mc, BlockPos pos);

    protected abstract void openBlockWithVerification(Minecraft mc, BlockPos pos, String title, AutoCraftManager.CachedBlockRole role);

    /**
     * Counting helpers for the player inventory, validated backpacks and the combined total.
     */
    protected abstract int getPlayerInventoryCount(String item);

    protected abstract int getValidatedBackpackCount(String item);

    protected abstract int getTotalOwnedCount(String item);

    protected abstract int getMovablePlayerInventoryCount(String item);

    /**
     * Backpack cache maintenance: presence, identity, relocation, pruning and invalidation of
     * entries.
     */
    protected abstract boolean isBackpackCacheEntryPresent(BackpackCacheEntry entry);

    protected abstract boolean isSameBackpackCarrierStack(BackpackCacheEntry entry, ItemStack stack, int slot);

    protected abstract boolean relocateBackpackCacheEntry(Minecraft mc, BackpackCacheEntry entry);

    protected abstract boolean isSameBackpackIdentity(BackpackCacheEntry expected, BackpackCacheEntry actual);

    protected abstract void pruneBackpackCacheForSlot(int slot, String keepKey);

    protected abstract void pruneStaleBackpackCacheAgainstInventory();

    protected abstract void invalidateBackpackCacheEntry(BackpackCacheEntry entry, String reason);

    protected abstract void markBackpackItemUnavailable(BackpackCacheEntry entry, String item, String reason);

    public abstract Map<String, Integer> getBackpackVirtualInventorySnapshot();

    protected abstract void updateBackpackProtectedKeys(Map<String, Integer> gridPulls, Map<String, Integer> missingRaw, List<RecipeCalculator.CraftStep> steps);

    /**
     * Inventory capacity checks, including the workspace slot that RESERVED_WORKSPACE_EMPTY_SLOTS
     * keeps free.
     */
    protected abstract boolean canPlayerAcceptStack(ItemStack stack);

    protected abstract boolean hasEmptyPlayerInventorySlot();

    protected abstract int countEmptyPlayerInventorySlots();

    protected abstract boolean hasReservedWorkspaceSlot();

    protected abstract Set<String> buildWorkspaceDenyKeys(String item);

    protected abstract boolean freeWorkspaceSlotForRetrieve(Minecraft mc, String item, int quantity, String reason, boolean required);

    protected abstract int getPlayerAcceptCapacityForItem(String item);

    protected abstract boolean isBackpackPlanPrefetchAllowed(String item);

    protected abstract int getSafeBackpackPrefetchLimit(String item, int required);

    protected abstract void markGridWorkspaceDepositForResume();

    protected abstract boolean ensurePlayerCanAcceptGridStack(Minecraft mc, ItemStack gridStack, String item, String label);

    /**
     * Grid stability and extraction hooks: reset and mark the guard, wait for a stable grid,
     * locate and click an item, then finish or complete the extraction with the amount acquired.
     */
    protected abstract void resetGridStabilityGuard(String reason);
    protected abstract void markGridActionSent(String reason, int settleTicks);
    protected abstract boolean waitForStableGrid(AbstractContainerScreen<?> grid, String purpose);
    protected abstract int findItemSlotInGridFiltered(AbstractContainerScreen<?> grid, String itemName, int maxSlots);
    protected abstract void sendGridExtractClick(Minecraft mc, int containerId, int slot);
    protected abstract void sendFastMachineBatchCraftClick(Minecraft mc, int containerId, int slot);
    protected abstract void processExtractWait(Minecraft mc);
    protected abstract void finishUnavailableGridExtraction(Minecraft mc, AbstractContainerScreen<?> grid, int acquired, String reason);
    protected abstract void completeCurrentGridExtraction(int acquired, String reason);

    /**
     * Active craft step lifecycle: open the grid or machine, begin, check, complete and clear a
     * step, and start prerequisites.
     */
    protected abstract void openNetworkGridForExtraction(Minecraft mc);
    protected abstract void openMachineForActiveStep(Minecraft mc);
    protected abstract void clearActiveCraftStep();
    protected abstract void beginActiveCraftStep(RecipeCalculator.CraftStep step);
    protected abstract boolean isActiveCraftStepSatisfied(String itemName);
    protected abstract void completeActiveCraftStepAndResumeIfNeeded(String reason);
    protected abstract boolean isCraftableItem(String itemName);
    protected abstract boolean isStepAlreadySuspended(RecipeCalculator.CraftStep step);
    protected abstract boolean startCraftablePrerequisite(Minecraft mc, String missingItemName, int missingQty, String reason);

    /**
     * Output tracking for the active step and for visible output slots in a container, split by a
     * fastMachine flag.
     */
    protected abstract int getActiveCraftStepMade(String itemName);
    protected abstract int getActiveCraftStepRemaining(String itemName);
    protected abstract int getFastMachineOutputBatchQty(RecipeCalculator.CraftStep step);
    protected abstract boolean isSingleCraftOnlyOutput(String itemName);
    protected abstract boolean sameCraftStep(RecipeCalculator.CraftStep a, RecipeCalculator.CraftStep b);
    protected abstract boolean isWaitingForCraftOutput(int containerId, RecipeCalculator.CraftStep step);
    protected abstract boolean isFastMachineControlOrSelectionSlot(int slot);
    protected abstract int findVisibleOutputSlot(AbstractContainerScreen<?> container, String outTargetName, int inventoryStartSlot, boolean fastMachine);
    protected abstract int countVisibleOutputSlots(AbstractContainerScreen<?> container, String outTargetName, int inventoryStartSlot, boolean fastMachine);
    protected abstract boolean drainOneVisibleOutputStack(Minecraft mc, AbstractContainerScreen<?> container, String outTargetName, int inventoryStartSlot, boolean fastMachine, String sourceLabel);
    protected abstract void onCraftAttemptOutputAccepted(RecipeCalculator.CraftStep step);

    public abstract AutoCraftManager.MachineExecutionMode getCurrentOpenMachineMode();

    /**
     * Network grid layout and search hooks; the constants above give the calibrated slot numbers
     * these can compare against.
     */
    protected abstract boolean isNetworkGridControlSlot(AbstractContainerScreen<?> grid, int slot);
    protected abstract boolean isDumpCalibratedNetworkGridLayout(AbstractContainerScreen<?> grid);
    protected abstract int networkGridResultSlotLimit(AbstractContainerScreen<?> grid);
    protected abstract boolean isNetworkGridFilterControl(ItemStack stack);
    protected abstract int findNetworkGridFilterSlot(AbstractContainerScreen<?> grid);
    protected abstract String sanitizeGridSearchQuery(String itemName);
    protected abstract boolean beginGridSearch(Minecraft mc, AbstractContainerScreen<?> grid, GridSearchNeed need, String gridPlanKey);
    protected abstract void processGridSearchTransition(Minecraft mc);
    protected abstract boolean openNetworkGridForSearch(Minecraft mc);
    protected abstract void resetGridSearchTransition(boolean clearAppliedFilterKey);
    /**
     * Returns the next item still needing a grid search from the priority pulls and missing raws.
     */
    protected abstract GridSearchNeed firstPendingGridSearchNeed(Map<String, Integer> priorityPulls, Map<String, Integer> missingRaw);
    protected abstract boolean itemHasCraftRecipe(String itemName);
    protected abstract void handleGridSearchMiss(Minecraft mc, AbstractContainerScreen<?> grid, GridSearchNeed need, String reason);
    protected abstract Map<String, Integer> buildIntermediateGridPullCandidates(List<RecipeCalculator.CraftStep> steps);
    protected abstract String buildGridPlanKey(Map<String, Integer> topDownGridPulls, Map<String, Integer> missingRaw, int remainingTarget);
    protected abstract String firstMissingRawName(Map<String, Integer> missingRaw);
    protected abstract int firstMissingRawQty(Map<String, Integer> missingRaw);
    protected abstract boolean isRequiredRawKey(String itemKey, Map<String, Integer> missingRaw);
    protected abstract Map<String, Integer> filterGridPullsForKnownMisses(Map<String, Integer> priorityPulls, Map<String, Integer> missingRaw);
    protected abstract void rememberOptionalGridMisses(Map<String, Integer> priorityPulls, Map<String, Integer> missingRaw);
    protected abstract void closeGridForResolveAfterPartialPull(Minecraft mc, String reason);
    /**
     * Two extraction overloads: one takes only the missing raws, the other adds top-down pulls and
     * the plan key.
     */
    protected abstract void executeExtraction(Minecraft mc, Map<String, Integer> missingRaw);
    protected abstract void executeExtraction(Minecraft mc, Map<String, Integer> topDownGridPulls, Map<String, Integer> missingRaw, String gridPlanKey);
    protected abstract void handleGridScanExhausted(Minecraft mc, AbstractContainerScreen<?> grid, Map<String, Integer> priorityPulls, Map<String, Integer> missingRaw, String gridPlanKey, String reason);
    /**
     * Backpack-first resolution and candidate merging for a plan.
     */
    protected abstract boolean tryResolvePlanFromBackpackFirst(Minecraft mc, Map<String, Integer> topDownGridPulls, Map<String, Integer> missingRaw, List<RecipeCalculator.CraftStep> steps, String reason);
    protected abstract void mergeBackpackPlanCandidate(Map<String, Integer> candidates, String itemName, Integer qty);
    /**
     * Backpack screen recognition, carrier lookup and inventory index mapping.
     */
    protected abstract boolean isBackpackScreen(AbstractContainerScreen<?> screen);
    protected abstract int playerInventoryLimit(Minecraft mc);
    protected abstract String itemIdOf(ItemStack stack);
    protected abstract boolean isBackpackHeuristicDeniedName(String nameKey);
    protected abstract String buildBackpackIdentityKey(String titleBase, int size, String carrierItemId);
    protected abstract void hydrateBackpackCarrierMetadata(BackpackCacheEntry entry, ItemStack stack);
    protected abstract String[] parseBackpackTitle(String title);
    protected abstract BackpackCacheEntry scanBackpackScreenIfValid(AbstractContainerScreen<?> screen);
    protected abstract String backpackCacheKey(BackpackCacheEntry entry);
    protected abstract String backpackCacheFingerprint(BackpackCacheEntry entry);
    protected abstract int findBackpackCarrierSlot(AbstractContainerScreen<?> screen, String titleBase, int playerStart, int slotCount);
    protected abstract boolean isBackpackLikeItem(ItemStack stack, String key, String id);
    protected abstract boolean isBackpackLikeItem(ItemStack stack, String key, String id, int inventoryIndex, boolean known);
    protected abstract boolean isNumericPlayerHeadBackpackCandidate(String key, String id);
    protected abstract boolean isExplicitBackpackName(String key, String id);
    protected abstract boolean isKnownBackpackInventoryIndex(int inventoryIndex);
    protected abstract BackpackCacheEntry findKnownBackpackAtInventoryIndex(int inventoryIndex);
    /**
     * Translates between container slot numbers and player inventory indices given where the
     * player section starts.
     */
    protected abstract int containerPlayerSlotToInventoryIndex(int slotIndex, int playerStartSlot, int totalSlots);
    protected abstract int inventoryIndexToInventoryScreenSlot(int inventoryIndex);
    protected abstract int findTemporaryHotbarSlotForBackpack(Minecraft mc, int excludeInventoryIndex);
    protected abstract boolean isGuideLikeStack(ItemStack stack);
    protected abstract BackpackCacheEntry createBackpackCandidateFromInventory(Minecraft mc, int inventoryIndex);
    protected abstract List<BackpackInventoryCandidate> findBackpackInventoryCandidates(Minecraft mc);
    protected abstract String backpackCandidateSummary(Minecraft mc);
    protected abstract int findNextBackpackCandidateInventoryIndex(Minecraft mc);
    protected abstract boolean hasUnscannedBackpackCandidate(Minecraft mc);
    /**
     * Preflight scan of backpack candidates before a job.
     */
    protected abstract void prepareBackpackPreflight();
    protected abstract boolean startNextBackpackPreflightScan(Minecraft mc);
    protected abstract boolean isBackpackRetrieveBlockedForJob(String itemName);
    protected abstract void blockBackpackRetrieveForJob(String itemName, String reason);
    protected abstract boolean isBackpackRetrieveCapacityFailure(String reason);
    protected abstract boolean shouldMarkBackpackItemUnavailable(String reason);
    /**
     * Backpack need selection and lookup by item and minimum quantity.
     */
    protected abstract BackpackNeed firstBackpackNeed(Map<String, Integer> pulls, Map<String, Integer> missingRaw, boolean requiredRawOnly);
    protected abstract BackpackCacheEntry findBackpackWithItem(String itemName, int minQty, boolean requireOpenable);
    /**
     * Deposit candidate search and start, in overloads with and without a set of excluded backpack
     * keys.
     */
    protected abstract InventoryDepositCandidate findSafeInventoryDepositCandidate(Set<String> excludeKeys, boolean allowProtectedFallback);
    protected abstract boolean startBackpackWorkspaceDeposit(Minecraft mc, String reason, Set<String> excludeKeys);
    protected abstract boolean startBackpackWorkspaceDeposit(Minecraft mc, String reason, Set<String> excludeKeys, Set<String> excludeBackpackKeys);
    protected abstract InventoryDepositCandidate findExactMainInventoryDepositCandidate(String itemName);
    protected abstract boolean startBackpackWorkspaceDepositExactItem(Minecraft mc, String itemName, String reason);
    protected abstract boolean beginBackpackWorkspaceDepositCandidate(Minecraft mc, InventoryDepositCandidate candidate, String reason, Set<String> excludeBackpackKeys, boolean protectedOutputStaging);
    protected abstract BackpackTransferState createBackpackDepositState(InventoryDepositCandidate candidate, BackpackCacheEntry entry, String reason, boolean finishJobAfter);
    /**
     * Retrieve start; requiredForJob separates a required pull from an optional one.
     */
    protected abstract boolean startBackpackRetrieve(Minecraft mc, String itemName, int qty, String reason, boolean requiredForJob);
    protected abstract boolean canStartFinalBackpackDeposit(Minecraft mc);
    /**
     * Estimates of used slots, free slots and how much of an item a backpack will accept.
     */
    protected abstract int estimateBackpackUsedSlots(BackpackCacheEntry entry);
    protected abstract int estimateBackpackFreeSlots(BackpackCacheEntry entry);
    protected abstract int estimateBackpackAccepts(BackpackCacheEntry entry, String itemName, int qty);
    protected abstract int getKnownItemMaxStackSize(String itemName);
    protected abstract String safeBackpackKey(BackpackCacheEntry entry);
    protected abstract BackpackCacheEntry findBestBackpackForDeposit(String itemName, int qty, Set<String> excludeCacheKeys);
    protected abstract BackpackCacheEntry findBestOpenableBackpack();
    /**
     * Transfer processing across open, swap, restore, retrieve and deposit screens.
     */
    protected abstract void processBackpackTransfer(Minecraft mc);
    protected abstract boolean openPreferredBackpack(Minecraft mc, BackpackTransferState state);
    protected abstract void processBackpackInventorySwapOpen(Minecraft mc, InventoryScreen screen, BackpackTransferState state);
    protected abstract void continueDepositAfterBackpackRestore(Minecraft mc, BackpackTransferState state);
    protected abstract void processBackpackRestore(Minecraft mc, BackpackTransferState state);
    protected abstract void processBackpackRetrieveInOpenScreen(Minecraft mc, AbstractContainerScreen<?> screen, BackpackTransferState state);
    protected abstract int findSafePlayerContainerSlotForBackpackDeposit(AbstractContainerScreen<?> screen, Set<String> denyKeys, boolean allowRequiredPulls);
    protected abstract boolean switchDepositToNextBackpack(Minecraft mc, BackpackTransferState state, String reason);
    protected abstract void processBackpackDepositInOpenScreen(Minecraft mc, AbstractContainerScreen<?> screen, BackpackTransferState state);
    protected abstract int findItemInBackpackStorage(AbstractContainerScreen<?> screen, String itemName);
    protected abstract void finishBackpackTransfer(Minecraft mc, boolean success, String reason);
    /**
     * Two finalize overloads; the longer one also carries a success flag and a reason.
     */
    protected abstract void finalizeBackpackTransferAfterRestore(Minecraft mc, BackpackTransferState state);
    protected abstract void restoreSafeHandAfterBackpackTransfer(Minecraft mc, BackpackTransferState state);
    protected abstract void finalizeBackpackTransferAfterRestore(Minecraft mc, BackpackTransferState state, boolean success, String reason);
    protected abstract void finishJobAfterDeposit(Minecraft mc, String reason);

    /**
     * Crafting execution: choose a step, then run it plainly, positionally or as a fast machine
     * batch.
     */
    protected abstract RecipeCalculator.CraftStep selectJitCraftStep(List<RecipeCalculator.CraftStep> steps);

    protected abstract void executeCrafting(Minecraft mc, List<RecipeCalculator.CraftStep> steps);

    protected abstract void doCraftStep(Minecraft mc, AbstractContainerScreen<?> container, RecipeCalculator.CraftStep step);

    protected abstract AutoCraftManager.MachineExecutionMode getOpenMachineMode(String machineKey);

    protected abstract void doPositionalCraftStep(Minecraft mc, AbstractContainerScreen<?> container, RecipeCalculator.CraftStep step);

    /**
     * Fast machine screen inspection: item selection slot, selection check, craft slot and buffer
     * destination.
     */
    protected abstract boolean isSelectionBlacklist(ItemStack stack, String name);
    protected abstract int findFastMachineItemSelectionSlot(AbstractContainerScreen<?> screen, String targetItem);
    protected abstract boolean isFastMachineItemSelectionCorrect(AbstractContainerScreen<?> screen, String targetItem);
    protected abstract int findFastMachineCraftSlot(AbstractContainerScreen<?> screen);
    protected abstract int findFastMachineBufferDestinationSlot(AbstractContainerScreen<?> container, String itemName, int inventoryStartSlot);
    protected abstract void doFastMachineBatchStep(Minecraft mc, AbstractContainerScreen<?> container, RecipeCalculator.CraftStep step);

    /**
     * Returns the cache title best fitting a role and keywords.
     */
    protected abstract String findBestCacheTitle(AutoCraftManager.CachedBlockRole expectedRole, String... keywords);

    /**
     * Machine and grid title matching against an expected machine key.
     */
    protected abstract boolean isMachineMatch(AbstractContainerScreen<?> container, String expectedMachineKey);
    protected abstract boolean isMachineTitleCompatible(String screenTitle, String expectedMachineKey);
    protected abstract boolean isGridScreen(String title);

    /**
     * Public registration of blocks by position, and learning from an opened screen.
     */
    public abstract void registerNetworkGrid(BlockPos pos);

    public abstract void registerMachine(String name, BlockPos pos);
    public abstract void registerFastMachine(String name, BlockPos pos);

    protected abstract void learnBlockFromScreen(Minecraft client, Screen screen);

    /**
     * Two cache update overloads; one also records a MachineExecutionMode.
     */
    protected abstract void updateCache(String title, BlockPos pos, AutoCraftManager.CachedBlockRole role, AutoCraftManager.MachineExecutionMode mode, AutoCraftManager.CacheConfidence confidence);

    protected abstract void updateCache(String title, BlockPos pos, AutoCraftManager.CachedBlockRole role, AutoCraftManager.CacheConfidence confidence);

    /**
     * Load and save for both JSON caches at the config paths above.
     */
    public abstract void loadBackpackCache();

    public abstract void saveBackpackCache();

    public abstract void loadBlockCache();

    public abstract void saveBlockCache();

    /**
     * Reset and finalize of runtime and job state, and pausing with a reason.
     */
    protected abstract void resetRuntimeState();

    protected abstract void finalizeJob(Minecraft mc);

    protected abstract void pause(String reason);

    /**
     * Single click sender taking container id, slot, button and ContainerInput mode.
     */
    protected abstract void sendContainerClick(Minecraft mc, int containerId, int slot, int button, ContainerInput mode);

    /**
     * Slot finders for the craft trigger, scrolling and grid page buttons.
     */
    protected abstract int findCraftTriggerSlot(AbstractContainerScreen<?> screen, List<String> ingredients);
    protected abstract boolean isCraftingSlot(int slot);

    protected abstract int findScrollDownSlot(AbstractContainerScreen<?> screen);

    protected abstract int findScrollUpSlot(AbstractContainerScreen<?> screen);

    protected abstract int findNetworkGridPageButton(AbstractContainerScreen<?> screen, boolean next);

    protected abstract boolean isExactNetworkGridPageButton(AbstractContainerScreen<?> screen, int slot, boolean next);

    /**
     * Produces a string identity for grid contents, compared against lastGridFingerprint and
     * gridStableFingerprint.
     */
    protected abstract String calculateGridFingerprint(AbstractContainerScreen<?> screen);

    /**
     * Finds a target item within a slot range of the player section.
     */
    protected abstract int findItemInPlayerInventory(AbstractContainerScreen<?> screen, String targetName, int start, int end);

    protected abstract void logCacheState();

    /**
     * Plays a sound on the local player, logging and never rethrowing any failure. Without a
     * player or level it returns silently. The method scan keeps the last static method named of,
     * fromNamespaceAndPath, parse or tryParse. getDeclaredMethods returns no fixed order, so which
     * of several matches wins is not fixed.
     */
    protected static void playSound(Minecraft mc, String id) {
        try {
            if (mc.player == null || mc.level == null) return;
            Class<?> identifierClass = Class.forName("net.minecraft.resources.Identifier");
            Method ofMethod = null;
            for (Method m : identifierClass.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())) {
                    String nm = m.getName();
                    if (nm.equals("of") || nm.equals("fromNamespaceAndPath") || nm.equals("parse") || nm.equals("tryParse")) {
                        ofMethod = m;
                    }
                }
            }
            // No matching factory found: return without sound.
            if (ofMethod == null) return;

            Object identifier;
            // A two-argument factory needs namespace and path. "mymod:ding" splits into "mymod"
            // and "ding", limit 2 keeps "a:b:c" as "a" and "b:c", and a bare "ding" gets namespace
            // "minecraft".
            if (ofMethod.getParameterCount() == 2) {
                String[] parts = id.contains(":") ? id.split(":", 2) : new String[]{"minecraft", id};
                identifier = ofMethod.invoke(null, parts[0], parts[1]);
            } else {
                // A one-argument factory gets the whole id. Any argument type that doesn't fit
                // makes invoke throw, which ends in the catch below.
                identifier = ofMethod.invoke(null, id);
            }

            Registry<SoundEvent> registry = BuiltInRegistries.SOUND_EVENT;
            // Lookup in the built-in sound registry; an unregistered id yields an empty Optional
            // and no sound.
            Optional<Holder.Reference<SoundEvent>> optSe = registry.get((Identifier) identifier);
            if (optSe.isPresent()) {
                // Plays at the player's block position in the PLAYERS category with volume and
                // pitch both 1.0.
                mc.level.playSound(mc.player, mc.player.blockPosition(), optSe.get().value(), SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        } catch (Exception e) {
            // Logs the id and the exception message only, so the stack trace is dropped.
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Error memutar suara {}: {}", id, e.getMessage());
        }
    }

    /**
     * Text for the HUD overlay, plus chat output and an inventory screen button.
     */
    protected abstract String hudText();

    protected abstract void chat(String msg);

    protected abstract void addInventoryButton(Screen screen);

    /**
     * Public close hook; modClosedScreen and modScreenCloseGraceTicks exist to tell such closes
     * apart from player closes.
     */
    public abstract void closeScreenByMod(Minecraft mc);
}
