/*
 * Walks a Slimefun Guide container GUI on the client, one click at a time, and stores each recipe
 * page it reaches in RecipeRepository. Each client tick runs a small state machine. WAIT_STABLE
 * waits for the GuiStabilizer and confirms the last click by a change of page fingerprint. SCAN
 * classifies the page and sends at most one click: open an entry, next page or Back. A stack of
 * NavigationFrame records per-listing progress as action keys, and its root and first category
 * frames are written to a JSON checkpoint, which lets resumeLastCategory find that category again
 * later. register must run once before anything else works; it also hooks screen init to add the
 * toolbar buttons.
 */
package my.talrolix.mod.client.scraper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.craft.AutoCraftManager;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.data.RecipeRepository;
import my.talrolix.mod.client.gui.AutoCraftSearchScreen;
import my.talrolix.mod.client.util.NameMatcher;
import my.talrolix.mod.client.util.ReflectionUtil;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * Slimefun Guide scraper.
 *
 * <p>A click is sent only when:</p>
 *
 * <ol>
 *     <li>the current screen is a recognized Slimefun Guide layout,</li>
 *     <li>the clicked slot lies inside the container GUI region,</li>
 *     <li>the cursor is empty.</li>
 * </ol>
 *
 * <p>An action counts as done only after the page has stabilized and its
 * fingerprint differs from the one seen before the click. Unconfirmed actions
 * are retried a limited number of times; otherwise the container is dumped and
 * the action is skipped or the session stops.</p>
 */
public final class SfGuideScraperManager {

    /**
     * Single shared instance; the private constructor stops other instances being made, so all
     * session state lives here.
     */
    public static final SfGuideScraperManager INSTANCE = new SfGuideScraperManager();

    /**
     * Number of active ticks skipped after each click before the stabilizer looks at the page
     * again. The watchdog still counts during these ticks.
     */
    private static final int POST_CLICK_TICKS = 3;
    /**
     * Measured in sessionTick from PendingAction.sentAtTick, and checked only once the page reads
     * as stable. With 45 ticks and two retries, a click that never changes the page fails about
     * 135 ticks after the first send.
     */
    private static final int ACTION_ACK_TIMEOUT_TICKS = 45;
    /**
     * With 2 retries a click is sent at most three times: the first send plus two resends.
     */
    private static final int MAX_ACTION_RETRIES = 2;
    /**
     * Consecutive ticks with no container screen that the session tolerates; the counter returns
     * to 0 as soon as any container is open again.
     */
    private static final int MAX_SCREEN_ABSENCE_TICKS = 120;
    /**
     * With 10, progress chat appears for the 1st recipe and then at totals 10, 20, 30 and so on.
     */
    private static final int CHAT_PROGRESS_EVERY = 10;
    /**
     * Shared by failed actions and caught exceptions. A verified action resets the count to 0, so
     * only an unbroken run of 4 failures stops the session.
     */
    private static final int MAX_CONSECUTIVE_ERRORS = 4;
    /**
     * navigation.size() at or above this value makes a listing send Back with a pop instead of
     * opening content, and it also bars pushing a new child frame.
     */
    private static final int MAX_NAVIGATION_DEPTH = 6;
    /**
     * Ticks the Guide toolbar context survives with no container open, for example between closing
     * one Guide container and the next one opening.
     */
    private static final int GUIDE_UI_CONTEXT_GRACE_TICKS = 6;

    /**
     * The checkpoint is first written to the .tmp path beside it and then moved over this file, so
     * a half-written file does not replace a good one.
     */
    private static final Path CHECKPOINT_PATH = Paths.get("config", "bapelmod-scraper-checkpoint.json");
    private static final Path CHECKPOINT_TEMP_PATH = Paths.get("config", "bapelmod-scraper-checkpoint.json.tmp");
    private static final Gson CHECKPOINT_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Only IDLE, WAIT_STABLE and SCAN are used here; any state other than IDLE counts as an active
     * session.
     */
    private ScraperState state = ScraperState.IDLE;
    private boolean registered = false;

    /**
     * Reset whenever the container changes or a click is sent, so stability is always judged on
     * the page as it is after that event.
     */
    private final GuiStabilizer stabilizer = new GuiStabilizer();
    /**
     * Counted up every active tick; markProgress is called after each verified action, recipe or
     * recovered failure, and a trigger sends tick into handleWatchdogRecovery.
     */
    private final WatchdogTimer watchdog = new WatchdogTimer();
    /**
     * push/peek work at the head, so the top is the listing currently being scanned and the last
     * element is the root listing.
     */
    private final Deque<NavigationFrame> navigation = new ArrayDeque<>();
    /**
     * Fingerprints of unknown pages already dumped, so a page that comes up again is skipped
     * without writing a second dump file.
     */
    private final Set<String> dumpedUnknownPages = new HashSet<>();
    /**
     * Fingerprints of pages that look like listings but were opened from content that failed
     * isTrustedChildListing. handleScan treats them as non-recipe details, and
     * handleNoRecipeDetail removes the entry once it has backed out.
     */
    private final Set<String> terminalDetailOverrides = new HashSet<>();

    /**
     * At most one click is in flight. issueAction does nothing while this is set, and WAIT_STABLE
     * clears it on confirmation or failure.
     */
    private PendingAction pendingAction;
    /**
     * Set to 1 when a session starts and increased on every active tick; all timeouts and log
     * throttling are measured against it.
     */
    private long sessionTick = 0L;
    /**
     * Starts at Integer.MIN_VALUE so the first container seen in a session always counts as a
     * transition.
     */
    private int lastContainerId = Integer.MIN_VALUE;
    private int postClickCooldown = 0;
    private int screenAbsenceTicks = 0;
    private int consecutiveErrors = 0;
    /**
     * Long.MIN_VALUE makes the first missing-screen tick log at once: sessionTick - 40 is at least
     * -39, which is above the minimum.
     */
    private long lastNoScreenLogTick = Long.MIN_VALUE;
    /**
     * True while the player is in Guide screens; containers that only inherit the toolbar need
     * this flag to get it.
     */
    private boolean guideUiSessionActive = false;
    private int guideUiContextGraceTicks = 0;

    /**
     * Loaded from disk in register and rewritten after each navigation change. It holds only the
     * root frame and the first category frame.
     */
    private ResumeCheckpoint resumeCheckpoint;
    private boolean resumeMode = false;
    /**
     * Only meaningful while resumeMode is true; it decides whether handleResumeScan walks Back or
     * searches the root pages for the saved category.
     */
    private ResumePhase resumePhase = ResumePhase.NONE;
    private ResumeSearchDirection resumeSearchDirection = ResumeSearchDirection.FORWARD;
    /**
     * Root page fingerprints reached during the resume search. Landing on one of them again
     * through Next Page flips the search to backward.
     */
    private final Set<String> resumeVisitedRootPages = new HashSet<>();
    /**
     * Root pages whose Next button was already clicked in the forward search; Set.add returning
     * false stops a second attempt from the same page.
     */
    private final Set<String> resumeForwardAttemptedPages = new HashSet<>();
    private final Set<String> resumeBackwardAttemptedPages = new HashSet<>();

    private SfGuideScraperManager() {}

    /**
     * Runs its body only once because of the flag. The checkpoint is loaded before the event hooks
     * are added, so the first toolbar built already knows whether a resume is possible.
     */
    public synchronized void register() {
        if (registered) return;
        registered = true;
        loadResumeCheckpoint();
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> onScreenInit(screen));
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] SfGuideScraperManager registered.");
    }

    /**
     * Starts a fresh session. This needs an idle scraper, an idle Auto-Craft and an open container
     * classified as root or category listing. Any other page type is dumped and refused.
     */
    public boolean startScraping() {
        if (state != ScraperState.IDLE) {
            sendChat("§e[TalrolixMod] Scraper sudah berjalan.", false);
            return false;
        }
        if (AutoCraftManager.INSTANCE.getPhase() != AutoCraftManager.Phase.IDLE) {
            sendChat("§c[TalrolixMod] Hentikan Auto-Craft sebelum memulai scraper.", false);
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) {
            sendChat("§c[TalrolixMod] Buka halaman kategori Slimefun Guide terlebih dahulu.", false);
            return false;
        }

        RecipeParser.PageType type = RecipeParser.classifyPage(screen);
        if (type != RecipeParser.PageType.ROOT_LISTING && type != RecipeParser.PageType.CATEGORY_LISTING) {
            sendChat("§c[TalrolixMod] Mulai scraper hanya dari halaman kategori/listing Slimefun Guide yang valid.", false);
            safeDump(screen, "start-rejected-" + type.name().toLowerCase(Locale.ROOT));
            return false;
        }

        // Order matters here: a fresh start deletes any old checkpoint, and resetSessionState sets
        // sessionTick to 0, so it must run before sessionTick is set to 1. The root frame is
        // pushed with no pending action, so the first stable reading moves straight to SCAN.
        clearResumeCheckpointInternal(false);
        resetSessionState();
        sessionTick = 1L;
        NavigationFrame root = createFrame(screen, "root");
        navigation.push(root);
        transitionTo(ScraperState.WAIT_STABLE);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Scrape session started at title='{}', type={}, fingerprint={}",
                RecipeParser.getScreenTitle(screen), type, RecipeParser.pageFingerprint(screen));
        sendChat("§a[TalrolixMod] ▶ Scraping aman dimulai dari: §f" + RecipeParser.getScreenTitle(screen), false);
        return true;
    }

    public void stopScraping() {
        stopScrapingInternal(true, "dihentikan manual");
    }

    /**
     * Starts a session that navigates back to the saved category before any scraping. No frames
     * are pushed here; activateResumeCheckpoint builds them from the checkpoint once the category
     * page is found. Any Guide page type is accepted as a starting point.
     */
    public boolean resumeLastCategory() {
        if (state != ScraperState.IDLE) {
            sendChat("§e[TalrolixMod] Scraper masih berjalan.", false);
            return false;
        }
        if (AutoCraftManager.INSTANCE.getPhase() != AutoCraftManager.Phase.IDLE) {
            sendChat("§c[TalrolixMod] Hentikan Auto-Craft sebelum resume scraper.", false);
            return false;
        }
        if (resumeCheckpoint == null || !resumeCheckpoint.isUsable()) {
            sendChat("§e[TalrolixMod] Tidak ada checkpoint kategori yang dapat di-resume.", false);
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) {
            sendChat("§c[TalrolixMod] Buka Slimefun Guide terlebih dahulu, lalu gunakan /sfresume.", false);
            return false;
        }

        RecipeParser.PageType type = RecipeParser.classifyPage(screen);
        if (type == RecipeParser.PageType.NON_GUIDE) {
            sendChat("§c[TalrolixMod] Screen aktif bukan Slimefun Guide.", false);
            return false;
        }

        // resetSessionState clears resumeMode and resumePhase, so they have to be set after it. A
        // root page starts the category search at once; any other page walks Back first, although
        // handleResumeScan can still match the category directly on the way.
        resetSessionState();
        resumeMode = true;
        resumePhase = type == RecipeParser.PageType.ROOT_LISTING
                ? ResumePhase.FIND_CATEGORY
                : ResumePhase.RETURN_TO_CATEGORY_OR_ROOT;
        sessionTick = 1L;
        transitionTo(ScraperState.WAIT_STABLE);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Resume requested for category='{}' phase={} screenType={}",
                resumeCheckpoint.categoryLabel, resumePhase, type);
        sendChat("§b[TalrolixMod] ↻ Resume kategori terakhir: §f" + resumeCheckpoint.categoryLabel, false);
        return true;
    }

    public boolean hasResumeCheckpoint() {
        return resumeCheckpoint != null && resumeCheckpoint.isUsable();
    }

    public String getResumeCategoryLabel() {
        return hasResumeCheckpoint() ? resumeCheckpoint.categoryLabel : "";
    }

    /**
     * Gives the text shown for the checkpoint: the category label, then " @ ", then the saved
     * time. It gives the fixed text "tidak ada" when no usable checkpoint exists.
     */
    public String getResumeStatusText() {
        if (!hasResumeCheckpoint()) return "tidak ada";
        return resumeCheckpoint.categoryLabel + " @ " + resumeCheckpoint.savedAt;
    }

    public void clearResumeCheckpoint() {
        clearResumeCheckpointInternal(true);
    }

    public boolean isActive() {
        return state != ScraperState.IDLE;
    }

    public ScraperState getState() {
        return state;
    }

    /**
     * The Guide UI context is updated even while idle so the toolbar can be inherited outside a
     * session. After that, the watchdog is checked before the post-click cooldown, so a stuck
     * session is still recovered during cooldown ticks. Any Throwable from page handling is caught
     * so it cannot reach the client tick loop.
     */
    private void tick(Minecraft client) {
        updateGuideUiContext(client);

        if (state == ScraperState.IDLE) {
            return;
        }

        sessionTick++;
        watchdog.tick();

        try {
            if (watchdog.isTriggered()) {
                handleWatchdogRecovery(client);
                return;
            }

            if (postClickCooldown > 0) {
                postClickCooldown--;
                return;
            }

            Screen current = client.screen;
            if (!(current instanceof AbstractContainerScreen<?> screen)) {
                handleMissingScreen();
                return;
            }

            screenAbsenceTicks = 0;
            // A new container id means the server opened a different window. The stabilizer starts
            // over, and a SCAN in progress goes back to WAIT_STABLE so the new page is measured
            // before it is read.
            int containerId = screen.getMenu().containerId;
            if (containerId != lastContainerId) {
                TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Scraper container transition {} -> {} title='{}'",
                        lastContainerId, containerId, RecipeParser.getScreenTitle(screen));
                lastContainerId = containerId;
                stabilizer.reset();
                if (state == ScraperState.SCAN) {
                    transitionTo(ScraperState.WAIT_STABLE);
                }
            }

            switch (state) {
                case WAIT_STABLE -> handleWaitStable(screen);
                case SCAN -> handleScan(screen);
                default -> {}
            }
        } catch (Throwable t) {
            handleSessionException(client, t);
        }
    }


    /**
     * Tracks whether Guide toolbar buttons should be offered. A known non-Guide container ends the
     * context at once. A Guide container, or one that may inherit controls while the context is
     * active, refreshes the 6-tick grace period. Other containers leave the context unchanged.
     * With no container, the grace ticks count down first.
     */
    private void updateGuideUiContext(Minecraft client) {
        Screen current = client != null ? client.screen : null;
        if (current instanceof AbstractContainerScreen<?> container) {
            if (RecipeParser.isKnownNonGuideScreen(container)) {
                guideUiSessionActive = false;
                guideUiContextGraceTicks = 0;
                return;
            }

            if (RecipeParser.shouldShowGuideControls(container)
                    || (guideUiSessionActive && RecipeParser.canInheritGuideControls(container))) {
                guideUiSessionActive = true;
                guideUiContextGraceTicks = GUIDE_UI_CONTEXT_GRACE_TICKS;
            }
            return;
        }

        if (guideUiContextGraceTicks > 0) {
            guideUiContextGraceTicks--;
            return;
        }

        // No container for longer than the grace period: the Guide toolbar context ends.
        guideUiSessionActive = false;
    }

    /**
     * Example: the first absent tick logs and sets lastNoScreenLogTick, the next log comes 40
     * ticks later, and at 120 straight absent ticks the session stops and leaves a checkpoint.
     */
    private void handleMissingScreen() {
        screenAbsenceTicks++;
        if (sessionTick - 40L >= lastNoScreenLogTick) {
            lastNoScreenLogTick = sessionTick;
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Scraper waiting for container screen ({} ticks).",
                    screenAbsenceTicks);
        }
        if (screenAbsenceTicks >= MAX_SCREEN_ABSENCE_TICKS) {
            stopScrapingInternal(true, "screen Guide tertutup terlalu lama");
        }
    }

    /**
     * Confirms or retries the pending click once the page reads as stable. With no pending action,
     * a stable page simply moves on to SCAN.
     */
    private void handleWaitStable(AbstractContainerScreen<?> screen) {
        stabilizer.tick(screen);
        if (!stabilizer.isStable()) {
            return;
        }

        String currentFingerprint = RecipeParser.pageFingerprint(screen);
        if (pendingAction == null) {
            stabilizer.reset();
            watchdog.markProgress();
            transitionTo(ScraperState.SCAN);
            return;
        }

        // A changed fingerprint is the only proof that a click worked. processVerifiedAction may
        // stop the session itself, for example when a non-Guide container opened, and then the
        // state is IDLE and must not be switched back to SCAN.
        if (!currentFingerprint.equals(pendingAction.beforeFingerprint)) {
            PendingAction completed = pendingAction;
            pendingAction = null;
            stabilizer.reset();
            processVerifiedAction(completed, screen, currentFingerprint);
            if (state == ScraperState.IDLE) {
                return;
            }
            watchdog.markProgress();
            consecutiveErrors = 0;
            transitionTo(ScraperState.SCAN);
            return;
        }

        // An unchanged page still within the timeout clears the stabilizer, so the page must read
        // as stable again before the next check; a page that never settles is left to the
        // watchdog.
        long age = sessionTick - pendingAction.sentAtTick;
        if (age < ACTION_ACK_TIMEOUT_TICKS) {
            stabilizer.reset();
            return;
        }

        // The resend uses the same slot on the current screen and restarts the timeout from this
        // tick; beforeFingerprint stays the same, so the resent click is confirmed the same way.
        if (pendingAction.retries < MAX_ACTION_RETRIES) {
            pendingAction.retries++;
            pendingAction.sentAtTick = sessionTick;
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Retrying unacknowledged scraper action type={} slot={} retry={}/{}",
                    pendingAction.type, pendingAction.slot, pendingAction.retries, MAX_ACTION_RETRIES);
            if (!sendContainerClick(screen, pendingAction.slot)) {
                failPendingAction("retry could not be sent", screen);
                return;
            }
            postClickCooldown = POST_CLICK_TICKS;
            stabilizer.reset();
            return;
        }

        failPendingAction("page did not change after retries", screen);
    }

    /**
     * Chooses one handler for the page. While resuming, resume navigation replaces normal
     * scanning.
     */
    private void handleScan(AbstractContainerScreen<?> screen) {
        if (resumeMode) {
            handleResumeScan(screen);
            return;
        }

        String fingerprint = RecipeParser.pageFingerprint(screen);
        RecipeParser.PageType type = RecipeParser.classifyPage(screen);
        // Overrides only pages whose fingerprint was marked earlier and that still classify as
        // listing or unknown; a real recipe detail is still parsed.
        if (terminalDetailOverrides.contains(fingerprint)
                && (type == RecipeParser.PageType.ROOT_LISTING
                || type == RecipeParser.PageType.CATEGORY_LISTING
                || type == RecipeParser.PageType.UNKNOWN)) {
            type = RecipeParser.PageType.NON_RECIPE_DETAIL;
        }
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Scraper scan title='{}' type={} depth={} fingerprint={}",
                RecipeParser.getScreenTitle(screen), type, navigation.size(), fingerprint);

        switch (type) {
            case RECIPE_DETAIL -> handleRecipeScreen(screen);
            case NON_RECIPE_DETAIL -> handleNoRecipeDetail(screen);
            case ROOT_LISTING, CATEGORY_LISTING -> handleListingScreen(screen);
            case UNKNOWN -> handleUnknownPage(screen);
            case NON_GUIDE -> {
                safeDump(screen, "non-guide-screen-during-scrape");
                stopScrapingInternal(true, "container aktif bukan Slimefun Guide");
            }
            default -> {}
        }
    }

    /**
     * Moves toward the saved category one click at a time. A category listing whose fingerprint
     * was seen in the saved category frame activates the checkpoint at once, in either phase.
     */
    private void handleResumeScan(AbstractContainerScreen<?> screen) {
        if (resumeCheckpoint == null || !resumeCheckpoint.isUsable()) {
            stopScrapingInternal(true, "checkpoint resume tidak valid");
            return;
        }

        RecipeParser.PageType type = RecipeParser.classifyPage(screen);
        String fingerprint = RecipeParser.pageFingerprint(screen);

        if (type == RecipeParser.PageType.CATEGORY_LISTING
                && resumeCheckpoint.categoryFrame.seenPageFingerprints.contains(fingerprint)) {
            activateResumeCheckpoint(screen);
            return;
        }

        // On reaching the root, the phase switches to searching, the search sets are cleared and
        // the same page is scanned again at once through the recursive call. A non-Guide container
        // or a missing Back button ends the session.
        if (resumePhase == ResumePhase.RETURN_TO_CATEGORY_OR_ROOT) {
            if (type == RecipeParser.PageType.ROOT_LISTING) {
                resumePhase = ResumePhase.FIND_CATEGORY;
                resetResumeRootSearch();
                handleResumeScan(screen);
                return;
            }
            if (type == RecipeParser.PageType.NON_GUIDE) {
                stopScrapingInternal(true, "resume berpindah ke container non-Guide");
                return;
            }
            int backSlot = RecipeParser.findBackButton(screen);
            if (backSlot < 0) {
                safeDump(screen, "resume-back-not-found");
                stopScrapingInternal(true, "resume tidak menemukan tombol Back yang valid");
                return;
            }
            issueAction(screen, ActionType.RESUME_BACK, backSlot,
                    "resume-back|" + fingerprint, null, false, "return to saved category/root");
            return;
        }

        if (resumePhase != ResumePhase.FIND_CATEGORY) {
            stopScrapingInternal(true, "state resume tidak valid");
            return;
        }

        // FIND_CATEGORY expects the root. Any other page sends one corrective Back and returns to
        // the Back-walking phase; with no Back button the page is dumped and the session stops.
        if (type != RecipeParser.PageType.ROOT_LISTING) {
            int backSlot = RecipeParser.findBackButton(screen);
            if (backSlot >= 0) {
                resumePhase = ResumePhase.RETURN_TO_CATEGORY_OR_ROOT;
                issueAction(screen, ActionType.RESUME_BACK, backSlot,
                        "resume-corrective-back|" + fingerprint, null, false, "corrective return to root");
            } else {
                safeDump(screen, "resume-expected-root");
                stopScrapingInternal(true, "resume mengharapkan root Slimefun Guide");
            }
            return;
        }

        // Every clickable content slot on this root page is checked first; the first stack that
        // matches the saved category is clicked.
        resumeVisitedRootPages.add(fingerprint);
        for (int slot : RecipeParser.getClickableContentSlots(screen)) {
            ItemStack stack = RecipeParser.getStack(screen, slot);
            if (matchesResumeCategory(stack)) {
                issueAction(screen, ActionType.RESUME_OPEN_CATEGORY, slot,
                        "resume-open|" + fingerprint + "|" + RecipeParser.stackIdentity(stack),
                        null, false, RecipeParser.getDisplayName(stack));
                return;
            }
        }

        // The search goes forward first, then backward, and each page is tried at most once per
        // direction. Example with root pages A, B and C, starting on B: Next from B to C; C has no
        // Next, so the search turns; Previous from C to B, then B to A; A has no Previous, so the
        // session stops as not found.
        if (resumeSearchDirection == ResumeSearchDirection.FORWARD) {
            int nextSlot = RecipeParser.findNextPageButton(screen);
            if (nextSlot >= 0 && resumeForwardAttemptedPages.add(fingerprint)) {
                issueAction(screen, ActionType.RESUME_NEXT_PAGE, nextSlot,
                        "resume-next|" + fingerprint, null, false, "find saved category forward");
                return;
            }
            resumeSearchDirection = ResumeSearchDirection.BACKWARD;
        }

        int previousSlot = RecipeParser.findPreviousPageButton(screen);
        if (previousSlot >= 0 && resumeBackwardAttemptedPages.add(fingerprint)) {
            issueAction(screen, ActionType.RESUME_PREVIOUS_PAGE, previousSlot,
                    "resume-previous|" + fingerprint, null, false, "find saved category backward");
            return;
        }

        safeDump(screen, "resume-category-not-found");
        stopScrapingInternal(true, "kategori checkpoint '" + resumeCheckpoint.categoryLabel + "' tidak ditemukan di root Guide");
    }

    /**
     * A saved stack identity, when it is not blank, must match exactly. When it does not match, or
     * when none was saved, NameMatcher compares the display name with the saved label.
     */
    private boolean matchesResumeCategory(ItemStack stack) {
        if (stack == null || stack.isEmpty() || resumeCheckpoint == null) return false;
        String identity = RecipeParser.stackIdentity(stack);
        if (!resumeCheckpoint.categoryStackIdentity.isBlank()
                && resumeCheckpoint.categoryStackIdentity.equals(identity)) {
            return true;
        }
        return NameMatcher.equalsItem(RecipeParser.getDisplayName(stack), resumeCheckpoint.categoryLabel);
    }

    /**
     * Rebuilds the navigation stack as root plus category from the checkpoint and leaves resume
     * mode. The category copy rolls back its active child, so the entry open when the checkpoint
     * was saved is tried again. The root copy only drops its active key. Seen pages and pagination
     * state start empty, then the current page is recorded and the checkpoint is saved again.
     */
    private void activateResumeCheckpoint(AbstractContainerScreen<?> screen) {
        RecipeParser.PageType type = RecipeParser.classifyPage(screen);
        if (type != RecipeParser.PageType.CATEGORY_LISTING) {
            safeDump(screen, "resume-opened-non-category");
            stopScrapingInternal(true, "checkpoint membuka halaman yang bukan category listing");
            return;
        }

        NavigationFrame root = resumeCheckpoint.rootFrame.copyForResume(false);
        NavigationFrame category = resumeCheckpoint.categoryFrame.copyForResume(true);
        category.title = RecipeParser.getScreenTitle(screen);
        category.seenPageFingerprints.add(RecipeParser.pageFingerprint(screen));
        navigation.clear();
        navigation.push(root);
        navigation.push(category);
        resumeMode = false;
        resumePhase = ResumePhase.NONE;
        resetResumeRootSearch();
        pendingAction = null;
        stabilizer.reset();
        watchdog.markProgress();
        refreshResumeCheckpointFromNavigation(false);
        transitionTo(ScraperState.SCAN);

        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Resume activated at category='{}' completed={} failed={}",
                resumeCheckpoint.categoryLabel, category.completedActions.size(), category.failedActions.size());
        sendChat("§a[TalrolixMod] ↻ Resume aktif di category: §f" + resumeCheckpoint.categoryLabel, false);
    }

    private void resetResumeRootSearch() {
        resumeSearchDirection = ResumeSearchDirection.FORWARD;
        resumeVisitedRootPages.clear();
        resumeForwardAttemptedPages.clear();
        resumeBackwardAttemptedPages.clear();
    }

    /**
     * Parses the detail page, using the top frame's machine name as the fallback. Entries with a
     * blank or "Unknown" output or machine are dumped and skipped. Both valid and rejected recipes
     * back out without popping a frame, because detail pages never get a frame of their own.
     */
    private void handleRecipeScreen(AbstractContainerScreen<?> screen) {
        String machineFallback = navigation.isEmpty() ? "" : navigation.peek().machineName;
        RecipeEntry entry = RecipeParser.parseRecipe(screen, machineFallback);

        if (entry.getOutputItem().isBlank()
                || entry.getOutputItem().equalsIgnoreCase("Unknown")
                || entry.getMachineName().isBlank()
                || entry.getMachineName().equalsIgnoreCase("Unknown")) {
            Path dump = safeDump(screen, "recipe-invalid-output-or-machine");
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Recipe rejected: output='{}' machine='{}' dump={}",
                    entry.getOutputItem(), entry.getMachineName(), dump);
            sendChat("§e[TalrolixMod] Recipe tidak valid dilewati. Slot dump: §f" + printablePath(dump), false);
            doBack(screen, false, "invalid recipe");
            return;
        }

        // addRecipe's result decides whether chat and log report a save; when it is false the page
        // is treated as a duplicate, though the watchdog still counts progress.
        boolean saved = RecipeRepository.INSTANCE.addRecipe(entry);
        if (saved) {
            int total = RecipeRepository.INSTANCE.size();
            if (total == 1 || total % CHAT_PROGRESS_EVERY == 0) {
                sendChat(String.format(Locale.ROOT,
                        "§a[Scraper] ✔ §f%d §7resep. Terakhir: §e%s §7@ §b%s",
                        total, entry.getOutputItem(), entry.getMachineName()), false);
            }
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Saved recipe #{}: {}", total, entry);
        }

        watchdog.markProgress();
        doBack(screen, false, saved ? "recipe saved" : "duplicate recipe");
    }

    /**
     * Removes the override first, so the same fingerprint is classified normally if it turns up
     * again later in the session.
     */
    private void handleNoRecipeDetail(AbstractContainerScreen<?> screen) {
        terminalDetailOverrides.remove(RecipeParser.pageFingerprint(screen));
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Non-craftable item detail skipped safely: title='{}'",
                RecipeParser.getScreenTitle(screen));
        watchdog.markProgress();
        doBack(screen, false, "non-recipe detail");
    }

    /**
     * Handles listings. The depth limit is checked before the frame is touched. Otherwise the
     * first content slot not yet completed or failed is opened, with one click per scan. When none
     * is left, Next Page is tried once per page fingerprint, then the listing returns to its
     * parent, and at the root the scrape finishes.
     */
    private void handleListingScreen(AbstractContainerScreen<?> screen) {
        if (navigation.size() >= MAX_NAVIGATION_DEPTH) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Navigation depth {} reached safe category limit {}. Returning to parent.",
                    navigation.size(), MAX_NAVIGATION_DEPTH);
            safeDump(screen, "navigation-depth-limit");
            doBack(screen, true, "navigation depth limit");
            return;
        }

        NavigationFrame frame = ensureCurrentFrame(screen);
        String pageFingerprint = RecipeParser.pageFingerprint(screen);
        frame.seenPageFingerprints.add(pageFingerprint);

        for (int slot : RecipeParser.getClickableContentSlots(screen)) {
            ItemStack stack = RecipeParser.getStack(screen, slot);
            // Example key: "fp|slot=10|<identity>". A stack that moves to another slot or page
            // gets a new key and is opened again, while the same stack in the same place is never
            // clicked twice.
            String actionKey = contentActionKey(pageFingerprint, slot, stack);
            if (frame.completedActions.contains(actionKey) || frame.failedActions.contains(actionKey)) {
                continue;
            }
            // Empty or unnamed slots are marked failed without a click, so the loop goes past them
            // on this scan and on every later scan of the page.
            if (stack.isEmpty() || RecipeParser.getDisplayName(stack).isBlank()) {
                frame.failedActions.add(actionKey);
                continue;
            }
            issueAction(screen, ActionType.OPEN_CONTENT, slot, actionKey, frame, false,
                    RecipeParser.getDisplayName(stack));
            return;
        }

        int nextSlot = RecipeParser.findNextPageButton(screen);
        // nextAttemptedPages.add is evaluated last, so a page is recorded only when its Next
        // button really exists and pagination is not already exhausted.
        if (!frame.paginationExhausted && nextSlot >= 0 && frame.nextAttemptedPages.add(pageFingerprint)) {
            issueAction(screen, ActionType.NEXT_PAGE, nextSlot,
                    "next|" + pageFingerprint, frame, false, "Next Page");
            return;
        }

        if (navigation.size() > 1) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Listing exhausted at depth {}. Returning to parent.", navigation.size());
            doBack(screen, true, "listing exhausted");
        } else {
            finishScraping();
        }
    }

    /**
     * Unknown pages are never clicked into. They are dumped once per fingerprint, left through
     * Back when a frame exists, and otherwise the session stops.
     */
    private void handleUnknownPage(AbstractContainerScreen<?> screen) {
        String fingerprint = RecipeParser.pageFingerprint(screen);
        Path dump = null;
        if (dumpedUnknownPages.add(fingerprint)) {
            dump = safeDump(screen, "unknown-guide-page");
        }
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Unknown Guide page encountered; content will not be clicked. title='{}' dump={}",
                RecipeParser.getScreenTitle(screen), dump);

        int backSlot = RecipeParser.findBackButton(screen);
        if (backSlot >= 0 && !navigation.isEmpty()) {
            sendChat("§e[TalrolixMod] Halaman Guide tidak dikenal dilewati secara aman: §f"
                    + RecipeParser.getScreenTitle(screen), false);
            doBack(screen, false, "unknown page");
        } else {
            stopScrapingInternal(true, "halaman Guide tidak dikenal dan tombol Back valid tidak ditemukan");
        }
    }

    /**
     * Returns the top frame, or creates and pushes a "recovered-root" frame when the stack is
     * empty. A blank title, and a blank machine name when the title is not generic, are filled
     * from the current screen on first sight.
     */
    private NavigationFrame ensureCurrentFrame(AbstractContainerScreen<?> screen) {
        if (navigation.isEmpty()) {
            NavigationFrame frame = createFrame(screen, "recovered-root");
            navigation.push(frame);
            return frame;
        }
        NavigationFrame frame = navigation.peek();
        String title = RecipeParser.getScreenTitle(screen);
        if (frame.title.isBlank() && !title.isBlank()) frame.title = title;
        if (frame.machineName.isBlank() && !title.isBlank() && !isGenericGuideTitle(title)) {
            frame.machineName = title;
        }
        return frame;
    }

    /**
     * Sends one click and records it for confirmation. A send that fails marks the key failed on
     * the source frame, when one is given, so the listing loop does not pick the same slot again.
     * The before-fingerprint and the clicked stack's identity are taken now, before the page can
     * change.
     */
    private void issueAction(AbstractContainerScreen<?> screen,
                             ActionType type,
                             int slot,
                             String actionKey,
                             NavigationFrame sourceFrame,
                             boolean popFrameAfter,
                             String label) {
        if (pendingAction != null) return;
        if (!sendContainerClick(screen, slot)) {
            if (sourceFrame != null) sourceFrame.failedActions.add(actionKey);
            return;
        }

        pendingAction = new PendingAction(
                type,
                slot,
                RecipeParser.pageFingerprint(screen),
                actionKey,
                sourceFrame,
                popFrameAfter,
                label,
                slot >= 0 ? RecipeParser.stackIdentity(RecipeParser.getStack(screen, slot)) : "",
                sessionTick);
        postClickCooldown = POST_CLICK_TICKS;
        stabilizer.reset();
        transitionTo(ScraperState.WAIT_STABLE);
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Sent scraper action type={} slot={} label='{}' key={}",
                type, slot, label, actionKey);
    }

    /**
     * Refuses to click when the player, game mode or screen has changed, or when the slot is
     * outside the container's own slots. A cursor holding an item stops the whole session before
     * any click.
     */
    private boolean sendContainerClick(AbstractContainerScreen<?> screen, int slot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gameMode == null || mc.screen != screen) return false;

        int guiSlots = RecipeParser.getGuiSlotCount(screen);
        if (slot < 0 || slot >= guiSlots) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Refused scraper click outside GUI region: slot={} guiSlots={}", slot, guiSlots);
            safeDump(screen, "refused-out-of-gui-click-" + slot);
            return false;
        }

        ItemStack carried = screen.getMenu().getCarried();
        if (carried != null && !carried.isEmpty()) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Refused scraper click because cursor carries '{}'.",
                    RecipeParser.getDisplayName(carried));
            safeDump(screen, "cursor-not-empty");
            stopScrapingInternal(true, "cursor tidak kosong; klik dihentikan untuk mencegah item rusak");
            return false;
        }

        // Button 0 with PICKUP is a plain left click on the slot of the current container id.
        mc.gameMode.handleContainerInput(
                screen.getMenu().containerId,
                slot,
                0,
                ContainerInput.PICKUP,
                mc.player);
        return true;
    }

    /**
     * Applies the effect of a confirmed click to the navigation state.
     */
    private void processVerifiedAction(PendingAction action,
                                       AbstractContainerScreen<?> currentScreen,
                                       String newFingerprint) {
        switch (action.type) {
            case OPEN_CONTENT -> {
                if (action.sourceFrame == null) {
                    throw new IllegalStateException("OPEN_CONTENT action without source frame");
                }
                RecipeParser.PageType type = RecipeParser.classifyPage(currentScreen);
                if (type == RecipeParser.PageType.NON_GUIDE) {
                    safeDump(currentScreen, "content-opened-non-guide");
                    stopScrapingInternal(true, "slot Guide membuka container non-Guide");
                    return;
                }
                // The key is marked completed before deciding about a child frame, so whatever the
                // opened page turns out to be, the same entry is not opened again.
                // activeChildActionKey lets a stop roll this entry back for the next resume.
                action.sourceFrame.completedActions.add(action.actionKey);
                action.sourceFrame.activeChildActionKey = action.actionKey;

                // Only listing pages that pass isTrustedChildListing get a child frame, with a
                // path built from the parent path and the sanitized label. Other listings are
                // marked to be handled as detail pages, and detail pages get no frame.
                if (type == RecipeParser.PageType.ROOT_LISTING || type == RecipeParser.PageType.CATEGORY_LISTING) {
                    if (isTrustedChildListing(action, currentScreen)) {
                        String childPath = action.sourceFrame.pathId + "/" + sanitizePathPart(action.label);
                        NavigationFrame child = createFrame(currentScreen, childPath, action.label,
                                action.openedStackIdentity, action.actionKey);
                        navigation.push(child);
                    } else {
                        terminalDetailOverrides.add(newFingerprint);
                        TalrolixAutoMod.LOGGER.warn(
                                "[TalrolixMod] Ambiguous clickable page forced terminal: label='{}' depth={} backSlot={} recipeViewer={}",
                                action.label,
                                navigation.size(),
                                RecipeParser.findBackButton(currentScreen),
                                RecipeParser.isRecipeViewerPage(currentScreen));
                    }
                }
                refreshResumeCheckpointFromNavigation(false);
            }
            case NEXT_PAGE -> {
                if (action.sourceFrame == null) {
                    throw new IllegalStateException("NEXT_PAGE action without source frame");
                }
                // Set.add returning false means the Next click led back to a page already seen,
                // for example a last page wrapping to the first, so no further Next clicks are
                // made for this frame.
                boolean seenBefore = !action.sourceFrame.seenPageFingerprints.add(newFingerprint);
                if (seenBefore) {
                    action.sourceFrame.paginationExhausted = true;
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] Pagination cycle detected for frame '{}'.",
                            action.sourceFrame.pathId);
                }
                refreshResumeCheckpointFromNavigation(false);
            }
            // A frame is popped only when the Back asked for it, more than one frame remains and
            // the source is still on top; this stops a late confirmation from popping the wrong
            // frame. Either way the frame left in charge has its active child cleared.
            case BACK -> {
                if (action.sourceFrame != null) {
                    if (action.popFrameAfter && navigation.size() > 1 && navigation.peek() == action.sourceFrame) {
                        navigation.pop();
                        NavigationFrame parent = navigation.peek();
                        if (parent != null) parent.activeChildActionKey = "";
                    } else {
                        action.sourceFrame.activeChildActionKey = "";
                    }
                }
                refreshResumeCheckpointFromNavigation(false);
            }
            // Reaching an already visited root page while going forward ends the forward search,
            // and the next scan searches backward.
            case RESUME_NEXT_PAGE -> {
                boolean alreadySeen = !resumeVisitedRootPages.add(newFingerprint);
                if (alreadySeen) {
                    resumeSearchDirection = ResumeSearchDirection.BACKWARD;
                }
            }
            case RESUME_PREVIOUS_PAGE -> resumeVisitedRootPages.add(newFingerprint);
            case RESUME_OPEN_CATEGORY -> activateResumeCheckpoint(currentScreen);
            default -> {}
        }
    }

    /**
     * A listing is trusted as a child only when depth allows it and none of the detail or
     * recipe-viewer checks match. It also needs a Back button at a slot above 0 and at least one
     * clickable content slot.
     */
    private boolean isTrustedChildListing(PendingAction action, AbstractContainerScreen<?> screen) {
        if (action == null || screen == null) return false;
        if (navigation.size() >= MAX_NAVIGATION_DEPTH) return false;
        if (RecipeParser.hasPrimaryDetailBackControl(screen)) return false;
        if (RecipeParser.isRecipeViewerPage(screen)) return false;
        if (RecipeParser.isRecipeViewerControlName(action.label)) return false;

        int backSlot = RecipeParser.findBackButton(screen);
        return backSlot > 0 && !RecipeParser.getClickableContentSlots(screen).isEmpty();
    }

    /**
     * Drops the pending click and counts the failure. Failed entries and failed page turns are
     * recorded so scanning goes on with the next option. A failed Back or any resume action other
     * than Next Page ends the session, because the position is no longer known.
     */
    private void failPendingAction(String reason, AbstractContainerScreen<?> screen) {
        PendingAction failed = pendingAction;
        pendingAction = null;
        stabilizer.reset();
        consecutiveErrors++;

        if (failed == null) {
            // A refused click may have stopped the session, which also clears pendingAction; a
            // stopped scraper stays stopped.
            if (state != ScraperState.IDLE) transitionTo(ScraperState.SCAN);
            return;
        }

        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Scraper action failed: type={} slot={} label='{}' reason={}",
                failed.type, failed.slot, failed.label, reason);
        safeDump(screen, "action-failed-" + failed.type.name().toLowerCase(Locale.ROOT));

        switch (failed.type) {
            case OPEN_CONTENT -> {
                if (failed.sourceFrame != null) failed.sourceFrame.failedActions.add(failed.actionKey);
            }
            case NEXT_PAGE -> {
                if (failed.sourceFrame != null) failed.sourceFrame.paginationExhausted = true;
            }
            case BACK -> {
                stopScrapingInternal(true, "gagal kembali dari halaman Guide");
                return;
            }
            case RESUME_BACK -> {
                stopScrapingInternal(true, "resume gagal kembali menuju category/root");
                return;
            }
            case RESUME_NEXT_PAGE -> {
                resumeSearchDirection = ResumeSearchDirection.BACKWARD;
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Resume forward edge reached; trying backward search.");
            }
            case RESUME_PREVIOUS_PAGE -> {
                stopScrapingInternal(true, "kategori checkpoint '" + getResumeCategoryLabel()
                        + "' tidak ditemukan setelah scan root");
                return;
            }
            case RESUME_OPEN_CATEGORY -> {
                stopScrapingInternal(true, "kategori checkpoint terlihat tetapi gagal dibuka");
                return;
            }
            default -> {}
        }

        // Only failures that do not stop the session on their own reach this check; the fourth
        // failure in a row with no verified action between stops the session.
        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
            stopScrapingInternal(true, "terlalu banyak aksi Guide gagal berturut-turut");
            return;
        }

        watchdog.markProgress();
        transitionTo(ScraperState.SCAN);
    }

    /**
     * Every exit from a page goes through here. Without an exact Back button the session stops
     * instead of clicking elsewhere. With an empty stack, a temporary "orphan" frame is built for
     * the action but not pushed.
     */
    private void doBack(AbstractContainerScreen<?> screen, boolean popFrameAfter, String reason) {
        int backSlot = RecipeParser.findBackButton(screen);
        if (backSlot < 0) {
            Path dump = safeDump(screen, "back-button-not-found");
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Exact Back button not found. No fallback click will be used. dump={}", dump);
            stopScrapingInternal(true, "tombol Back valid tidak ditemukan");
            return;
        }

        NavigationFrame source = navigation.isEmpty() ? createFrame(screen, "orphan") : navigation.peek();
        issueAction(screen, ActionType.BACK, backSlot,
                "back|" + RecipeParser.pageFingerprint(screen), source, popFrameAfter, reason);
    }

    /**
     * Tries one recovery. A pending click is failed. A detail or unknown page with Back goes back
     * without a pop, and a nested listing with Back goes back with a pop. Both restart the
     * watchdog. Anything else stops the session.
     */
    private void handleWatchdogRecovery(Minecraft client) {
        TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Watchdog recovery requested. state={} pending={} depth={}",
                state, pendingAction == null ? "none" : pendingAction.type, navigation.size());
        if (client.screen instanceof AbstractContainerScreen<?> screen) {
            if (pendingAction != null) {
                failPendingAction("watchdog timeout", screen);
                return;
            }
            RecipeParser.PageType type = RecipeParser.classifyPage(screen);
            if ((type == RecipeParser.PageType.RECIPE_DETAIL
                    || type == RecipeParser.PageType.NON_RECIPE_DETAIL
                    || type == RecipeParser.PageType.UNKNOWN)
                    && RecipeParser.findBackButton(screen) >= 0) {
                watchdog.reset();
                doBack(screen, false, "watchdog detail recovery");
                return;
            }
            if (navigation.size() > 1 && RecipeParser.findBackButton(screen) >= 0) {
                watchdog.reset();
                doBack(screen, true, "watchdog listing recovery");
                return;
            }
        }
        stopScrapingInternal(true, "watchdog tidak dapat melakukan recovery aman");
    }

    /**
     * Counts the exception like a failed action and dumps the open container. Under the limit it
     * drops the pending click and waits for a stable page; this may resend a click whose effect
     * was already recorded. At the limit the session stops.
     */
    private void handleSessionException(Minecraft client, Throwable t) {
        consecutiveErrors++;
        TalrolixAutoMod.LOGGER.error("[TalrolixMod] Scraper exception {}/{}; session protected from client crash.",
                consecutiveErrors, MAX_CONSECUTIVE_ERRORS, t);
        if (client.screen instanceof AbstractContainerScreen<?> screen) {
            safeDump(screen, "scraper-exception-" + consecutiveErrors);
        }
        pendingAction = null;
        stabilizer.reset();
        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
            stopScrapingInternal(true, "exception berulang; lihat slot dump dan log khusus mod");
        } else {
            watchdog.markProgress();
            transitionTo(ScraperState.WAIT_STABLE);
        }
    }

    /**
     * Adds the toolbar in a column 4 px right of the container image and 6 px below its top, with
     * buttons 24 px apart. Containers that neither show nor inherit Guide controls get only the
     * dump button, and known non-Guide screens also end the Guide context.
     */
    private void onScreenInit(Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;

        boolean directGuideControls = RecipeParser.shouldShowGuideControls(containerScreen);
        boolean inheritedGuideControls = !directGuideControls
                && guideUiSessionActive
                && RecipeParser.canInheritGuideControls(containerScreen);
        boolean showControls = directGuideControls || inheritedGuideControls;
        int x = ReflectionUtil.getLeftPos(containerScreen) + ReflectionUtil.getImageWidth(containerScreen) + 4;
        int y = ReflectionUtil.getTopPos(containerScreen) + 6;

        if (!showControls) {
            if (RecipeParser.isKnownNonGuideScreen(containerScreen)) {
                guideUiSessionActive = false;
                guideUiContextGraceTicks = 0;
            }
            addDumpButton(containerScreen, x, y);
            return;
        }

        guideUiSessionActive = true;
        guideUiContextGraceTicks = GUIDE_UI_CONTEXT_GRACE_TICKS;
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Guide toolbar injected: title='{}' direct={} inherited={}",
                RecipeParser.getScreenTitle(containerScreen), directGuideControls, inheritedGuideControls);

        int recipeCount = RecipeRepository.INSTANCE.size();

        // Button labels and enabled states are fixed when the screen is built, so the scrape,
        // resume and clear buttons re-run init on the next client task if the same screen is still
        // open.
        Button scrapeButton = Button.builder(getToggleLabelComponent(), button -> {
            if (isActive()) stopScraping();
            else startScraping();
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().screen == containerScreen) {
                    containerScreen.init(containerScreen.width, containerScreen.height);
                }
            });
        }).bounds(x, y, 96, 20).build();

        String resumeLabel = hasResumeCheckpoint()
                ? "↻ " + shortenButtonText(getResumeCategoryLabel(), 12)
                : "↻ No Checkpoint";
        Button resumeButton = Button.builder(Component.literal(resumeLabel), button -> {
            resumeLastCategory();
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().screen == containerScreen) {
                    containerScreen.init(containerScreen.width, containerScreen.height);
                }
            });
        }).bounds(x, y + 24, 96, 20).build();
        // Resume is enabled only while idle with a usable checkpoint; export needs at least one
        // recipe, and clear needs recipes or a checkpoint.
        resumeButton.active = !isActive() && hasResumeCheckpoint();

        Button exportButton = Button.builder(Component.literal("📋 Export (" + recipeCount + ")"), button -> {
            String exported = RecipeRepository.INSTANCE.exportToClipboard();
            sendChat(exported == null
                    ? "§c[TalrolixMod] Clipboard tidak tersedia."
                    : "§a[TalrolixMod] ✔ §f" + RecipeRepository.INSTANCE.size() + " §aresep disalin.", false);
        }).bounds(x, y + 48, 96, 20).build();
        exportButton.active = recipeCount > 0;

        // Stops a running session first without chat, then empties the recipe store and deletes
        // the checkpoint, so nothing is left to resume.
        Button clearButton = Button.builder(Component.literal("❌ Hapus Resep"), button -> {
            if (isActive()) stopScrapingInternal(false, "database dibersihkan");
            int count = RecipeRepository.INSTANCE.size();
            RecipeRepository.INSTANCE.clear();
            clearResumeCheckpointInternal(false);
            sendChat("§a[TalrolixMod] ✔ §f" + count + " §aresep dan checkpoint dihapus secara aman.", false);
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().screen == containerScreen) {
                    containerScreen.init(containerScreen.width, containerScreen.height);
                }
            });
        }).bounds(x, y + 72, 96, 20).build();
        clearButton.active = recipeCount > 0 || hasResumeCheckpoint();

        // Any running session is stopped before the search screen opens, and the current container
        // screen is passed to that screen.
        Button searchButton = Button.builder(Component.literal("🔍 Cari & Craft"), button -> {
            if (isActive()) stopScrapingInternal(false, "beralih ke Cari & Craft");
            Minecraft.getInstance().setScreen(new AutoCraftSearchScreen(containerScreen));
        }).bounds(x, y + 96, 96, 20).build();

        Button dumpButton = createDumpButton(containerScreen, x, y + 120);

        Screens.getWidgets(containerScreen).add(scrapeButton);
        Screens.getWidgets(containerScreen).add(resumeButton);
        Screens.getWidgets(containerScreen).add(exportButton);
        Screens.getWidgets(containerScreen).add(clearButton);
        Screens.getWidgets(containerScreen).add(searchButton);
        Screens.getWidgets(containerScreen).add(dumpButton);
    }

    /**
     * Trims the text and cuts it to max characters, the last one an ellipsis. Example: "Magical
     * Gadgets" (15 characters) with max 12 becomes its first 11 characters plus "…". Math.max
     * keeps at least one character for very small max values.
     */
    private static String shortenButtonText(String text, int max) {
        String clean = text == null ? "" : text.trim();
        if (clean.length() <= max) return clean;
        return clean.substring(0, Math.max(1, max - 1)) + "…";
    }

    private void addDumpButton(AbstractContainerScreen<?> screen, int x, int y) {
        Screens.getWidgets(screen).add(createDumpButton(screen, x, y));
    }

    private Button createDumpButton(AbstractContainerScreen<?> screen, int x, int y) {
        return Button.builder(Component.literal("🧪 Dump Slots"), button -> {
            Path path = safeDump(screen, "manual-button");
            sendChat(path == null
                    ? "§c[TalrolixMod] Gagal membuat slot dump."
                    : "§a[TalrolixMod] Slot dump: §f" + path, false);
        }).bounds(x, y, 96, 20).build();
    }

    private Component getToggleLabelComponent() {
        return isActive() ? Component.literal("§c■ Stop Scraping") : Component.literal("§a▶ Mulai Scraping");
    }

    /**
     * The frame starts with its own page fingerprint already seen, so a Next Page that returns to
     * the first page counts as a cycle. Generic titles give an empty machine name, to be filled
     * later by ensureCurrentFrame.
     */
    private NavigationFrame createFrame(AbstractContainerScreen<?> screen, String pathId) {
        return createFrame(screen, pathId, "", "", "");
    }

    private NavigationFrame createFrame(AbstractContainerScreen<?> screen,
                                        String pathId,
                                        String openedByLabel,
                                        String openedByStackIdentity,
                                        String parentActionKey) {
        String title = RecipeParser.getScreenTitle(screen);
        String machine = isGenericGuideTitle(title) ? "" : title;
        NavigationFrame frame = new NavigationFrame(pathId,
                title,
                machine,
                openedByLabel,
                openedByStackIdentity,
                parentActionKey);
        frame.seenPageFingerprints.add(RecipeParser.pageFingerprint(screen));
        return frame;
    }

    private String contentActionKey(String pageFingerprint, int slot, ItemStack stack) {
        return pageFingerprint + "|slot=" + slot + "|" + RecipeParser.stackIdentity(stack);
    }

    /**
     * Compares the lowercased, trimmed title with a few fixed container titles; null or blank also
     * counts as generic.
     */
    private static boolean isGenericGuideTitle(String title) {
        String key = title == null ? "" : title.toLowerCase(Locale.ROOT).trim();
        return key.isBlank()
                || key.equals("chest")
                || key.equals("slimefun guide")
                || key.equals("sf guide");
    }

    /**
     * Lowercases the text and replaces each run of characters other than a-z, 0-9, dot, underscore
     * and hyphen with one hyphen. Example: "Energy & Power" becomes "energy-power". Null or blank
     * input gives "unknown".
     */
    private static String sanitizePathPart(String text) {
        String value = text == null ? "unknown" : text.toLowerCase(Locale.ROOT).trim();
        value = value.replaceAll("[^a-z0-9._-]+", "-");
        return value.isBlank() ? "unknown" : value;
    }

    /**
     * Any error while dumping is logged and turned into null, so a failed dump never interrupts
     * the scrape; callers print null through printablePath.
     */
    private Path safeDump(AbstractContainerScreen<?> screen, String reason) {
        try {
            return SlotDumpUtil.dumpToFile(screen, reason);
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod-SLOTDUMP] Failed to dump screen, reason={}", reason, t);
            return null;
        }
    }

    private static String printablePath(Path path) {
        return path == null ? "(gagal dibuat)" : path.toString();
    }

    /**
     * Saves the root and first category frames, the category taken from index 1 counted from the
     * root. Deeper frames are not saved. It does nothing in resume mode or with fewer than two
     * frames. On a stop, the category's active entry is rolled back so it is opened again on
     * resume. The label falls back from the opening label to the title when not generic, then to
     * the path id.
     */
    private void refreshResumeCheckpointFromNavigation(boolean rollbackActiveBranch) {
        if (resumeMode) return;

        List<NavigationFrame> frames = navigationFramesFromRoot();
        if (frames.size() < 2) return;

        NavigationFrame root = frames.get(0).copy();
        NavigationFrame category = frames.get(1).copy();
        if (rollbackActiveBranch) category.rollbackActiveBranch();

        String label = category.openedByLabel;
        if (label == null || label.isBlank()) {
            label = !isGenericGuideTitle(category.title) ? category.title : category.pathId;
        }
        String identity = category.openedByStackIdentity == null ? "" : category.openedByStackIdentity;
        resumeCheckpoint = new ResumeCheckpoint(label, identity, Instant.now().toString(), root, category);
        saveResumeCheckpoint();
    }

    /**
     * Iterating the deque runs from the head, the top, so the list is reversed to put the root
     * first.
     */
    private List<NavigationFrame> navigationFramesFromRoot() {
        List<NavigationFrame> frames = new ArrayList<>(navigation);
        Collections.reverse(frames);
        return frames;
    }

    /**
     * Writes the temporary file and moves it over the checkpoint. When the atomic move throws, a
     * plain replacing move is tried. Any error is only logged, and the session goes on without a
     * saved checkpoint.
     */
    private void saveResumeCheckpoint() {
        ResumeCheckpoint checkpoint = resumeCheckpoint;
        if (checkpoint == null || !checkpoint.isUsable()) return;
        try {
            Files.createDirectories(CHECKPOINT_PATH.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            root.addProperty("categoryLabel", checkpoint.categoryLabel);
            root.addProperty("categoryStackIdentity", checkpoint.categoryStackIdentity);
            root.addProperty("savedAt", checkpoint.savedAt);
            root.add("rootFrame", frameToJson(checkpoint.rootFrame));
            root.add("categoryFrame", frameToJson(checkpoint.categoryFrame));
            Files.writeString(CHECKPOINT_TEMP_PATH, CHECKPOINT_GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(CHECKPOINT_TEMP_PATH, CHECKPOINT_PATH,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicMoveFailed) {
                Files.move(CHECKPOINT_TEMP_PATH, CHECKPOINT_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Scraper checkpoint saved: category='{}' path={}",
                    checkpoint.categoryLabel, CHECKPOINT_PATH);
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Failed to save scraper checkpoint", t);
        }
    }

    /**
     * Any error during reading leaves no checkpoint in memory: parse failures, a missing frame or
     * a blank label. The bad file is renamed with a ".corrupt-" suffix and the current time in
     * milliseconds, so the next start does not read it again.
     */
    private void loadResumeCheckpoint() {
        if (!Files.exists(CHECKPOINT_PATH)) return;
        try (Reader reader = Files.newBufferedReader(CHECKPOINT_PATH, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalStateException("checkpoint root is not an object");
            }
            JsonObject obj = parsed.getAsJsonObject();
            String label = jsonString(obj, "categoryLabel");
            String identity = jsonString(obj, "categoryStackIdentity");
            String savedAt = jsonString(obj, "savedAt");
            NavigationFrame rootFrame = frameFromJson(obj.getAsJsonObject("rootFrame"));
            NavigationFrame categoryFrame = frameFromJson(obj.getAsJsonObject("categoryFrame"));
            ResumeCheckpoint loaded = new ResumeCheckpoint(label, identity, savedAt, rootFrame, categoryFrame);
            if (!loaded.isUsable()) {
                throw new IllegalStateException("checkpoint fields are incomplete");
            }
            resumeCheckpoint = loaded;
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Scraper resume checkpoint loaded: category='{}' savedAt={}",
                    loaded.categoryLabel, loaded.savedAt);
        } catch (Throwable t) {
            resumeCheckpoint = null;
            TalrolixAutoMod.LOGGER.error("[TalrolixMod] Invalid scraper checkpoint ignored: {}", CHECKPOINT_PATH, t);
            try {
                Path corrupt = CHECKPOINT_PATH.resolveSibling(CHECKPOINT_PATH.getFileName() + ".corrupt-" + System.currentTimeMillis());
                Files.move(CHECKPOINT_PATH, corrupt, StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Clears the checkpoint in memory and deletes both files. Deletion errors are only logged, and
     * chat is sent only when notify is set.
     */
    private void clearResumeCheckpointInternal(boolean notify) {
        String previous = resumeCheckpoint == null ? "" : resumeCheckpoint.categoryLabel;
        resumeCheckpoint = null;
        try {
            Files.deleteIfExists(CHECKPOINT_PATH);
            Files.deleteIfExists(CHECKPOINT_TEMP_PATH);
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Failed to delete scraper checkpoint", t);
        }
        if (notify) {
            sendChat(previous.isBlank()
                    ? "§e[TalrolixMod] Tidak ada checkpoint scraper."
                    : "§a[TalrolixMod] Checkpoint category dihapus: §f" + previous, false);
        }
    }

    private JsonObject frameToJson(NavigationFrame frame) {
        JsonObject obj = new JsonObject();
        obj.addProperty("pathId", frame.pathId);
        obj.addProperty("title", frame.title);
        obj.addProperty("machineName", frame.machineName);
        obj.addProperty("openedByLabel", frame.openedByLabel);
        obj.addProperty("openedByStackIdentity", frame.openedByStackIdentity);
        obj.addProperty("parentActionKey", frame.parentActionKey);
        obj.addProperty("activeChildActionKey", frame.activeChildActionKey);
        obj.addProperty("paginationExhausted", frame.paginationExhausted);
        obj.add("completedActions", stringSetToJson(frame.completedActions));
        obj.add("failedActions", stringSetToJson(frame.failedActions));
        obj.add("seenPageFingerprints", stringSetToJson(frame.seenPageFingerprints));
        obj.add("nextAttemptedPages", stringSetToJson(frame.nextAttemptedPages));
        return obj;
    }

    /**
     * A missing frame object throws, which makes loadResumeCheckpoint reject the whole file.
     * Missing strings read as empty, and a missing or null paginationExhausted reads as false.
     */
    private NavigationFrame frameFromJson(JsonObject obj) {
        if (obj == null) throw new IllegalStateException("missing navigation frame");
        NavigationFrame frame = new NavigationFrame(
                jsonString(obj, "pathId"),
                jsonString(obj, "title"),
                jsonString(obj, "machineName"),
                jsonString(obj, "openedByLabel"),
                jsonString(obj, "openedByStackIdentity"),
                jsonString(obj, "parentActionKey"));
        frame.activeChildActionKey = jsonString(obj, "activeChildActionKey");
        frame.paginationExhausted = obj.has("paginationExhausted")
                && !obj.get("paginationExhausted").isJsonNull()
                && obj.get("paginationExhausted").getAsBoolean();
        readStringSet(obj, "completedActions", frame.completedActions);
        readStringSet(obj, "failedActions", frame.failedActions);
        readStringSet(obj, "seenPageFingerprints", frame.seenPageFingerprints);
        readStringSet(obj, "nextAttemptedPages", frame.nextAttemptedPages);
        return frame;
    }

    /**
     * Null and blank values are left out, so a saved set can be smaller than the one in memory;
     * readStringSet drops blanks in the same way.
     */
    private JsonArray stringSetToJson(Set<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            if (value != null && !value.isBlank()) array.add(value);
        }
        return array;
    }

    private void readStringSet(JsonObject obj, String name, Set<String> target) {
        if (!obj.has(name) || !obj.get(name).isJsonArray()) return;
        for (JsonElement element : obj.getAsJsonArray(name)) {
            if (element == null || element.isJsonNull()) continue;
            String value = element.getAsString();
            if (!value.isBlank()) target.add(value);
        }
    }

    /**
     * Gives "" for a null object, a missing or JSON-null field, or any value getAsString rejects,
     * so frame loading never fails on one field alone.
     */
    private static String jsonString(JsonObject obj, String name) {
        try {
            if (obj == null || !obj.has(name) || obj.get(name).isJsonNull()) return "";
            return obj.get(name).getAsString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Sets IDLE directly instead of calling stopScrapingInternal. That path would save a
     * checkpoint, while a completed scrape deletes it, leaving nothing to resume.
     */
    private void finishScraping() {
        int total = RecipeRepository.INSTANCE.size();
        RecipeRepository.INSTANCE.flushToDiskNow();
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Scraping complete. Total recipes={}", total);
        sendChat("§a[TalrolixMod] ✔ Scraping selesai. Total resep: §f" + total
                + " §a| Gunakan §f/sfexport§a untuk menyalin JSON.", false);
        clearResumeCheckpointInternal(false);
        state = ScraperState.IDLE;
        resetSessionState();
    }

    /**
     * Does nothing when already idle. The checkpoint must be taken before resetSessionState clears
     * the navigation stack, and it rolls back the active entry so a resume opens that entry again.
     */
    private void stopScrapingInternal(boolean notify, String reason) {
        if (state == ScraperState.IDLE) return;
        refreshResumeCheckpointFromNavigation(true);
        RecipeRepository.INSTANCE.flushToDiskNow();
        int total = RecipeRepository.INSTANCE.size();
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Scraper stopped: {}. recipes={}", reason, total);
        state = ScraperState.IDLE;
        resetSessionState();
        if (notify) {
            String resumeHint = hasResumeCheckpoint()
                    ? " §7| Resume: §f/sfresume §7(" + getResumeCategoryLabel() + ")" : "";
            sendChat("§c[TalrolixMod] ■ Scraper berhenti: §f" + reason
                    + " §7| Resep tersimpan: §f" + total + resumeHint, false);
        }
    }

    private void transitionTo(ScraperState next) {
        if (state == next) return;
        TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Scraper state {} -> {}", state, next);
        state = next;
    }

    /**
     * Resets per-session data only. It leaves state, the loaded checkpoint and the Guide UI
     * context as they are, so callers set state themselves.
     */
    private void resetSessionState() {
        navigation.clear();
        dumpedUnknownPages.clear();
        terminalDetailOverrides.clear();
        pendingAction = null;
        sessionTick = 0L;
        lastContainerId = Integer.MIN_VALUE;
        postClickCooldown = 0;
        screenAbsenceTicks = 0;
        consecutiveErrors = 0;
        lastNoScreenLogTick = Long.MIN_VALUE;
        resumeMode = false;
        resumePhase = ResumePhase.NONE;
        resetResumeRootSearch();
        stabilizer.reset();
        watchdog.reset();
    }

    /**
     * Does nothing while no player exists, for example outside a world; actionBar chooses the
     * overlay line instead of chat.
     */
    private static void sendChat(String message, boolean actionBar) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Component component = Component.literal(message);
        if (actionBar) {
            mc.player.sendOverlayMessage(component);
        } else {
            mc.player.sendSystemMessage(component);
        }
    }

    /**
     * OPEN_CONTENT, NEXT_PAGE and BACK drive normal traversal and carry a source frame, except
     * that BACK may carry an unpushed orphan frame. The RESUME_ types are issued only by
     * handleResumeScan and carry no frame.
     */
    private enum ActionType {
        OPEN_CONTENT,
        NEXT_PAGE,
        BACK,
        RESUME_BACK,
        RESUME_NEXT_PAGE,
        RESUME_PREVIOUS_PAGE,
        RESUME_OPEN_CATEGORY
    }

    private enum ResumePhase {
        NONE,
        RETURN_TO_CATEGORY_OR_ROOT,
        FIND_CATEGORY
    }

    private enum ResumeSearchDirection {
        FORWARD,
        BACKWARD
    }

    /**
     * Saved resume position. The label is trimmed, a null identity becomes "", and a blank savedAt
     * is replaced with the current instant.
     */
    private static final class ResumeCheckpoint {
        final String categoryLabel;
        final String categoryStackIdentity;
        final String savedAt;
        final NavigationFrame rootFrame;
        final NavigationFrame categoryFrame;

        ResumeCheckpoint(String categoryLabel,
                         String categoryStackIdentity,
                         String savedAt,
                         NavigationFrame rootFrame,
                         NavigationFrame categoryFrame) {
            this.categoryLabel = categoryLabel == null ? "" : categoryLabel.trim();
            this.categoryStackIdentity = categoryStackIdentity == null ? "" : categoryStackIdentity;
            this.savedAt = savedAt == null || savedAt.isBlank() ? Instant.now().toString() : savedAt;
            this.rootFrame = rootFrame;
            this.categoryFrame = categoryFrame;
        }

        boolean isUsable() {
            return !categoryLabel.isBlank() && rootFrame != null && categoryFrame != null;
        }
    }

    /**
     * One click awaiting confirmation. sentAtTick and retries change on each resend, and the rest
     * stays as it was when the click was issued.
     */
    private static final class PendingAction {
        final ActionType type;
        final int slot;
        final String beforeFingerprint;
        final String actionKey;
        final NavigationFrame sourceFrame;
        final boolean popFrameAfter;
        final String label;
        final String openedStackIdentity;
        long sentAtTick;
        int retries = 0;

        PendingAction(ActionType type,
                      int slot,
                      String beforeFingerprint,
                      String actionKey,
                      NavigationFrame sourceFrame,
                      boolean popFrameAfter,
                      String label,
                      String openedStackIdentity,
                      long sentAtTick) {
            this.type = type;
            this.slot = slot;
            this.beforeFingerprint = beforeFingerprint;
            this.actionKey = actionKey;
            this.sourceFrame = sourceFrame;
            this.popFrameAfter = popFrameAfter;
            this.label = label;
            this.openedStackIdentity = openedStackIdentity == null ? "" : openedStackIdentity;
            this.sentAtTick = sentAtTick;
        }
    }

    /**
     * Progress for one listing level. Action keys in completedActions and failedActions are never
     * clicked again, seenPageFingerprints and nextAttemptedPages guard pagination, and
     * activeChildActionKey names the entry whose page is open beneath this frame.
     */
    private static final class NavigationFrame {
        final String pathId;
        String title;
        String machineName;
        String openedByLabel;
        String openedByStackIdentity;
        String parentActionKey;
        String activeChildActionKey = "";
        boolean paginationExhausted = false;
        final Set<String> completedActions = new HashSet<>();
        final Set<String> failedActions = new HashSet<>();
        final Set<String> seenPageFingerprints = new HashSet<>();
        final Set<String> nextAttemptedPages = new HashSet<>();

        NavigationFrame(String pathId,
                        String title,
                        String machineName,
                        String openedByLabel,
                        String openedByStackIdentity,
                        String parentActionKey) {
            this.pathId = pathId == null ? "" : pathId;
            this.title = title == null ? "" : title;
            this.machineName = machineName == null ? "" : machineName;
            this.openedByLabel = openedByLabel == null ? "" : openedByLabel;
            this.openedByStackIdentity = openedByStackIdentity == null ? "" : openedByStackIdentity;
            this.parentActionKey = parentActionKey == null ? "" : parentActionKey;
        }

        NavigationFrame copy() {
            NavigationFrame copy = new NavigationFrame(pathId, title, machineName,
                    openedByLabel, openedByStackIdentity, parentActionKey);
            copy.activeChildActionKey = activeChildActionKey;
            copy.completedActions.addAll(completedActions);
            copy.failedActions.addAll(failedActions);
            copy.seenPageFingerprints.addAll(seenPageFingerprints);
            copy.nextAttemptedPages.addAll(nextAttemptedPages);
            copy.paginationExhausted = paginationExhausted;
            return copy;
        }

        /**
         * Copies the frame and drops page-level state: seen pages, Next attempts and the exhausted
         * flag start empty. Only the category frame rolls back its active entry; the root frame
         * just clears the key.
         */
        NavigationFrame copyForResume(boolean rollbackActiveBranch) {
            NavigationFrame copy = copy();
            if (rollbackActiveBranch) {
                copy.rollbackActiveBranch();
            } else {
                copy.activeChildActionKey = "";
            }
            copy.seenPageFingerprints.clear();
            copy.nextAttemptedPages.clear();
            copy.paginationExhausted = false;
            return copy;
        }

        /**
         * Removes the active entry from both completed and failed sets so the next scan of the
         * listing opens it again, then clears the key.
         */
        void rollbackActiveBranch() {
            if (activeChildActionKey != null && !activeChildActionKey.isBlank()) {
                completedActions.remove(activeChildActionKey);
                failedActions.remove(activeChildActionKey);
            }
            activeChildActionKey = "";
        }
    }
}
