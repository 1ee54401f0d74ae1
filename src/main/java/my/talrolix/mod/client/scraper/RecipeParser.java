/*
 * Reads the slots of an open container screen to decide whether it is a Slimefun guide page and
 * which kind, and to extract a recipe from a recipe page. Every decision rests on the item ids and
 * display names in the container's leading slots, which are counted as all slots minus the 36
 * player-inventory slots. Those names and ids are matched against fixed name sets, slot positions
 * and layouts. classifyPage is the central entry: it tries known non-guide titles, then recipe
 * layouts, detail pages and listings in a fixed order, and most public helpers reuse those same
 * checks. parseRecipe relies on detectRecipeLayout choosing a layout, then reads the output, grid
 * and workstation from that layout's slots. No state is kept between calls; every result is
 * recomputed from the screen.
 */
package my.talrolix.mod.client.scraper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.util.NameMatcher;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class RecipeParser {
    /**
     * Result of classifyPage; NON_GUIDE is also returned for null screens or menus and for
     * containers with no slots beyond the player inventory.
     */
    public enum PageType {
        ROOT_LISTING,      // Top-level guide listing
        CATEGORY_LISTING,  // List of items inside a Category
        RECIPE_DETAIL,     // Specific Item detail with recipe
        NON_RECIPE_DETAIL, // Specific Item detail (info but no recipe)
        UNKNOWN,           // Fallback for ambiguous GUIs
        NON_GUIDE          // Not a guide screen (Player Inv, Chests, etc)
    }

    /**
     * Top-right slot of the first 9-wide row; it is checked for a wiki marker on recipe pages and
     * is also the machine slot of the infinity-20 layout, so the same slot can count as wiki,
     * machine or neither.
     */
    private static final int WIKI_SLOT = 8;
    /**
     * Slots where a detail page may show the item itself; findLikelyDisplayOutputSlot falls back
     * to the first valid one, so the order sets priority.
     */
    private static final int[] OUTPUT_CANDIDATES = {
            16, 25, 43, 22, 35
    };

    /**
     * Slot equals row * 9 + column in a 9-wide chest grid: this is the 3x3 block in columns 0-2 of
     * rows 0-2, and its slot 0 is where a detail page's back button sits.
     */
    private static final int[] GRID_STANDARD = {0, 1, 2, 9, 10, 11, 18, 19, 20};
    /**
     * The same 3x3 block shifted to columns 3-5, e.g. row 1 column 3 is 1 * 9 + 3 = 12.
     */
    private static final int[] GRID_CENTERED = {3, 4, 5, 12, 13, 14, 21, 22, 23};
    /**
     * A 4-wide, 5-tall block in columns 2-5 of rows 0-4, twenty slots in all.
     */
    private static final int[] GRID_INFINITY = {2, 3, 4, 5, 11, 12, 13, 14, 20, 21, 22, 23, 29, 30, 31, 32, 38, 39, 40, 41};
    /**
     * Scanned in this order by detectRecipeLayout, which keeps a later layout only when its score
     * is strictly higher, so on a tie the earlier entry wins. Each entry gives id, output slot,
     * machine slot (-1 for none), ingredient slots and the infinity flag.
     */
    private static final List<RecipeLayout> RECIPE_LAYOUTS = List.of(
            new RecipeLayout("infinity-20", 35, 8, GRID_INFINITY, true),
            new RecipeLayout("centered-16", 16, 10, GRID_CENTERED, false),
            new RecipeLayout("centered-25", 25, 10, GRID_CENTERED, false),
            new RecipeLayout("centered-43", 43, 10, GRID_CENTERED, false),
            new RecipeLayout("standard-16", 16, -1, GRID_STANDARD, false),
            new RecipeLayout("standard-25", 25, -1, GRID_STANDARD, false),
            new RecipeLayout("standard-43", 43, -1, GRID_STANDARD, false),
            new RecipeLayout("standard-22", 22, -1, GRID_STANDARD, false)
    );

    /**
     * Exact keys, compared against NameMatcher.key output, of guide buttons rather than items;
     * such stacks are never counted as outputs, ingredients or listing content.
     */
    private static final Set<String> EXACT_UTILITY_NAMES = Set.of(
            "settings", "setting", "pengaturan", "search", "cari", "search items", "item search",
            "official slimefun wiki", "slimefun wiki", "wiki",
            "guide mode", "change guide mode", "change sorting", "set filter", "clear filter", "clear search",
            "resources you can obtain", "recipe type", "workstation", "contributors", "contributor",
            "bug report", "report bug", "statistics", "stats", "close", "exit"
    );

    // Control buttons shown on recipe viewer pages
    private static final Set<String> RECIPE_VIEWER_CONTROL_NAMES = Set.of(
            "shaped crafting recipe", "shapeless crafting recipe", "crafting recipe",
            "smelting recipe", "furnace recipe", "blasting recipe", "smoking recipe",
            "campfire cooking recipe", "stonecutting recipe", "smithing recipe",
            "brewing recipe", "minecraft recipe", "vanilla recipe"
    );

    /**
     * Never instantiated; every member is static.
     */
    private RecipeParser() {
    }

    /**
     * Order matters: a page with both a recipe layout and listing items is reported as
     * RECIPE_DETAIL because step 2 returns first, and known container titles override everything.
     * Example: a screen with the guide title, no back button and no content items falls through to
     * step 5 and returns UNKNOWN rather than ROOT_LISTING.
     */
    public static PageType classifyPage(AbstractContainerScreen<?> screen) {
        // Without at least one slot beyond the player inventory there is no GUI area to inspect.
        if (screen == null || screen.getMenu() == null || getGuiSlotCount(screen) <= 0) return PageType.NON_GUIDE;

        // 1. Containers known not to be guide screens
        if (isKnownNonGuideContainer(screen)) return PageType.NON_GUIDE;

        // 2. Recipe pattern
        if (detectRecipeLayout(screen) != null) return PageType.RECIPE_DETAIL;

        // 3. Non-Recipe Detail pattern
        if (isNonRecipeDetailInternal(screen)) return PageType.NON_RECIPE_DETAIL;

        // 4. Listing patterns (Back button exist and content items)
        List<Integer> contentSlots = getRawListingContentSlots(screen);
        // A back button alone is not enough; at least one listing item must remain after buttons,
        // fillers and utility items are removed.
        if (findBackButton(screen) >= 0 && !contentSlots.isEmpty()) return PageType.CATEGORY_LISTING;

        // 5. Guide title, listing chrome or guide structure without a clear category
        if (isExplicitGuideTitle(getScreenTitle(screen))) {
            return contentSlots.isEmpty() ? PageType.UNKNOWN : PageType.ROOT_LISTING;
        }
        // Without a back button or guide title, a page still counts as a listing when it shows the
        // pane border and the search or mode-plus-page controls that
        // hasGuideListingChromeSignature looks for.
        if (!contentSlots.isEmpty() && hasGuideListingChromeSignature(screen)) {
            return PageType.CATEGORY_LISTING;
        }
        // Guide-like structure without listing content is kept as UNKNOWN so it is not treated as
        // an ordinary container.
        if (hasGuideStructuralSignature(screen)) return PageType.UNKNOWN;

        // 6. Default: NON_GUIDE (Player Inventory, Random Mods, etc.)
        return PageType.NON_GUIDE;
    }

    public static boolean isSlimefunGuideScreen(AbstractContainerScreen<?> screen) {
        return classifyPage(screen) != PageType.NON_GUIDE;
    }

    /**
     * Broader than isSlimefunGuideScreen: besides any guide classification, listing chrome,
     * structural hints or a single navigation, search, guide-mode or wiki control is enough, while
     * known non-guide titles still veto.
     */
    public static boolean shouldShowGuideControls(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null || getGuiSlotCount(screen) <= 0) return false;
        if (isKnownNonGuideContainer(screen)) return false;
        return classifyPage(screen) != PageType.NON_GUIDE
                || hasGuideListingChromeSignature(screen)
                || hasGuideStructuralSignature(screen)
                || hasGuideUiAffordanceSignature(screen);
    }

    public static boolean isKnownNonGuideScreen(AbstractContainerScreen<?> screen) {
        return isKnownNonGuideContainer(screen);
    }

    /**
     * Only rejects known non-guide titles and requires at least one full 9-slot row; slot contents
     * are not inspected.
     */
    public static boolean canInheritGuideControls(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null || isKnownNonGuideContainer(screen)) return false;
        return getGuiSlotCount(screen) >= 9;
    }

    public static boolean isRecipeScreen(AbstractContainerScreen<?> screen) {
        return detectRecipeLayout(screen) != null;
    }

    /**
     * isNonRecipeDetailInternal also rejects recipe pages, so the first check here only
     * short-circuits.
     */
    public static boolean isItemDetailNoRecipeScreen(AbstractContainerScreen<?> screen) {
        return detectRecipeLayout(screen) == null && isNonRecipeDetailInternal(screen);
    }

    public static boolean isCategoryPage(AbstractContainerScreen<?> screen) {
        return classifyPage(screen) == PageType.CATEGORY_LISTING;
    }

    public static boolean hasPrimaryDetailBackControl(AbstractContainerScreen<?> screen) {
        return hasPrimaryDetailBack(screen);
    }

    public static boolean isRecipeViewerPage(AbstractContainerScreen<?> screen) {
        return screen != null && hasRecipeViewerSignature(screen);
    }

    /**
     * Matches after NameMatcher.key, so callers may pass raw display names; besides the exact set,
     * any key ending in one of the four recipe suffixes counts, e.g. 'magic crafting recipe'.
     */
    public static boolean isRecipeViewerControlName(String name) {
        String key = NameMatcher.key(name);
        if (RECIPE_VIEWER_CONTROL_NAMES.contains(key)) return true;
        return key.endsWith(" crafting recipe")
                || key.endsWith(" smelting recipe")
                || key.endsWith(" furnace recipe")
                || key.endsWith(" cooking recipe");
    }

    /**
     * Returns a placeholder entry named Unknown when no layout is detected. Otherwise the
     * ingredient and count lists hold one entry per grid slot of the layout, in grid order, with
     * an empty name and count 0 for skipped slots, so positions in a shaped recipe are preserved.
     */
    public static RecipeEntry parseRecipe(AbstractContainerScreen<?> screen, String fallbackMachineName) {
        RecipeLayout layout = detectRecipeLayout(screen);
        if (layout == null) {
            return new RecipeEntry("Unknown", "Unknown", List.of(), 1, Instant.now().toString());
        }

        ItemStack output = getStack(screen, layout.outputSlot);
        String outputName = getDisplayName(output);
        // A stack count of 0 would record an output of nothing, so the minimum is 1; real
        // ingredients are clamped the same way below.
        int outputCount = Math.max(1, output.getCount());

        List<String> ingredients = new ArrayList<>(layout.ingredientSlots.length);
        List<Integer> counts = new ArrayList<>(layout.ingredientSlots.length);

        for (int slot : layout.ingredientSlots) {
            ItemStack stack = getStack(screen, slot);
            if (shouldSkipIngredient(screen, layout, slot, stack)) {
                ingredients.add("");
                counts.add(0);
                continue;
            }
            ingredients.add(getDisplayName(stack));
            counts.add(Math.max(1, stack.getCount()));
        }

        // Machine name priority: the layout's machine slot or a scanned marker slot, then the
        // cleaned caller-supplied name, then the literal Unknown.
        String machine = getWorkstationName(screen);
        if (machine.isBlank()) {
            // A null fallback is treated like a blank one.
            machine = fallbackMachineName == null ? "" : NameMatcher.clean(fallbackMachineName);
        }
        if (machine.isBlank()) {
            // Keep unknown workstation explicit.
            machine = "Unknown";
        }

        // The timestamp is the ISO-8601 text of Instant.now() in UTC.
        return new RecipeEntry(outputName, machine, ingredients, counts, outputCount, Instant.now().toString());
    }

    /**
     * Prefers the detected layout's machine slot; failing that, slots 10, 8, 3 and 19 are checked
     * in that order and the first with a machine-like name wins. Returns an empty string when
     * nothing matches.
     */
    public static String getWorkstationName(AbstractContainerScreen<?> screen) {
        RecipeLayout layout = detectRecipeLayout(screen);
        // The layout's own machine slot is accepted without the keyword test, as long as it is not
        // filler, a wiki marker, a utility or a control item.
        if (layout != null && layout.machineSlot >= 0) {
            String marker = machineMarkerName(getStack(screen, layout.machineSlot));
            if (!marker.isBlank()) return marker;
        }

        for (int slot : new int[]{10, WIKI_SLOT, 3, 19}) {
            ItemStack stack = getStack(screen, slot);
            if (isMachineLikeMarker(stack)) {
                return machineMarkerName(stack);
            }
        }
        return "";
    }

    /**
     * Uses a lighter classifier that does not compute listing content first: a back button alone
     * gives CATEGORY_LISTING and a guide title alone gives ROOT_LISTING. Any other page type
     * yields an empty immutable list.
     */
    public static List<Integer> getClickableContentSlots(AbstractContainerScreen<?> screen) {
        PageType type = classifyPageWithoutListingRecursion(screen);
        if (type != PageType.ROOT_LISTING && type != PageType.CATEGORY_LISTING) return List.of();
        return getRawListingContentSlots(screen);
    }

    /**
     * Only GUI slots are scanned, and any item type with a back label counts. Among matches the
     * lowest backSlotPreference wins: slot 0, then slot 1, then the lowest index. For example,
     * matches in slots 5 and 1 score 15 and 1, so slot 1 is returned.
     */
    public static int findBackButton(AbstractContainerScreen<?> screen) {
        if (screen == null || isKnownNonGuideContainer(screen)) return -1;
        int guiSlots = getGuiSlotCount(screen);
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < guiSlots; i++) {
            ItemStack stack = getStack(screen, i);
            if (stack.isEmpty()) continue;
            if (isExactBackName(getDisplayName(stack))) candidates.add(i);
        }
        return candidates.stream().min(Comparator.comparingInt(RecipeParser::backSlotPreference)).orElse(-1);
    }

    public static int findPreviousPageButton(AbstractContainerScreen<?> screen) {
        return findPageButton(screen, false);
    }

    public static int findNextPageButton(AbstractContainerScreen<?> screen) {
        return findPageButton(screen, true);
    }

    public static String getScreenTitle(AbstractContainerScreen<?> screen) {
        if (screen == null) return "";
        Component title = screen.getTitle();
        return title == null ? "" : NameMatcher.clean(title.getString());
    }

    /**
     * Assumes the GUI slots come first in the menu's slot list and the 36 player-inventory slots
     * last; a menu with fewer than 36 slots yields 0 rather than a negative count.
     */
    public static int getGuiSlotCount(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null) return 0;
        // Vanilla player inventory has 27 main + 9 hotbar = 36 slots. GUI slots are what's left.
        return Math.max(0, screen.getMenu().slots.size() - 36);
    }

    /**
     * Builds text from the title key, the GUI slot count and, for each GUI slot, its index
     * followed by _ when empty or by item id, count and name key, then hashes it with SHA-256. The
     * same title and slot contents give the same text and therefore the same hash; a change in any
     * slot's item, count or name changes the text.
     */
    public static String pageFingerprint(AbstractContainerScreen<?> screen) {
        StringBuilder raw = new StringBuilder(1024);
        raw.append(NameMatcher.key(getScreenTitle(screen))).append('|');
        raw.append(getGuiSlotCount(screen)).append('|');
        int guiSlots = getGuiSlotCount(screen);
        for (int i = 0; i < guiSlots; i++) {
            ItemStack stack = getStack(screen, i);
            raw.append(i).append('=');
            if (stack.isEmpty()) {
                raw.append('_');
            } else {
                raw.append(itemId(stack)).append(':')
                        .append(stack.getCount()).append(':')
                        .append(NameMatcher.itemKey(getDisplayName(stack)));
            }
            // The '=' after each index and ';' after each entry keep entries apart, so slot 1 and
            // slot 12 stay distinct in the text.
            raw.append(';');
        }
        return sha256(raw.toString());
    }

    /**
     * Compact identity for comparing single stacks: id, name key and count joined by |, or the
     * word empty for null or empty stacks.
     */
    public static String stackIdentity(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "empty";
        return itemId(stack) + "|" + NameMatcher.itemKey(getDisplayName(stack)) + "|" + stack.getCount();
    }

    /**
     * Barrier and light items are always filler. Glass panes are filler only when their name is
     * blank, a control name or one of the placeholder labels such as output or input, so a pane
     * with a real item name still counts.
     */
    public static boolean isFillerItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String path = itemPath(stack);
        if (path.equals("barrier") || path.equals("light")) return true;
        if (path.contains("glass_pane")) {
            String name = NameMatcher.key(getDisplayName(stack));
            return name.isBlank() || isControlName(name) || name.equals("output") || name.equals("input")
                    || name.equals("empty") || name.equals("-") || name.equals("+") || name.equals(" ");
        }
        return false;
    }

    /**
     * Empty for null or empty stacks and for a missing hover name; otherwise the name as cleaned
     * by NameMatcher.
     */
    static String getDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        Component hover = stack.getHoverName();
        return hover == null ? "" : NameMatcher.clean(hover.getString());
    }

    /**
     * Indexes the whole menu slot list, so indices past the GUI count reach player-inventory
     * slots; negative or out-of-range indices and null screens give ItemStack.EMPTY instead of an
     * exception.
     */
    static ItemStack getStack(AbstractContainerScreen<?> screen, int slotIndex) {
        if (screen == null || screen.getMenu() == null || slotIndex < 0 || slotIndex >= screen.getMenu().slots.size()) {
            return ItemStack.EMPTY;
        }
        return screen.getMenu().slots.get(slotIndex).getItem();
    }

    /**
     * Same leading checks as classifyPage, but decides listings from the back button and guide
     * title alone, and returns UNKNOWN instead of NON_GUIDE for anything left over.
     */
    private static PageType classifyPageWithoutListingRecursion(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null || getGuiSlotCount(screen) <= 0 || isKnownNonGuideContainer(screen)) {
            return PageType.NON_GUIDE;
        }
        if (detectRecipeLayout(screen) != null) return PageType.RECIPE_DETAIL;
        if (isNonRecipeDetailInternal(screen)) return PageType.NON_RECIPE_DETAIL;
        if (findBackButton(screen) >= 0) return PageType.CATEGORY_LISTING;
        if (isExplicitGuideTitle(getScreenTitle(screen))) return PageType.ROOT_LISTING;
        return PageType.UNKNOWN;
    }

    /**
     * Scores every layout whose output slot holds a valid item and whose grid has at least one
     * real ingredient, and returns null when none qualifies. Example: standard-16 with five
     * ingredients and a title equal to the output name scores 5 * 4 + 40 + 2 = 62. Without a wiki
     * marker, an infinity-20 match with three ingredients and no title match scores 3 * 4 + 20 =
     * 32, so standard-16 is kept.
     */
    private static RecipeLayout detectRecipeLayout(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null) return null;

        // Recipe detail pages must have their back button in slot 0.
        if (!hasPrimaryDetailBack(screen)) return null;

        RecipeLayout best = null;
        // Starts below any reachable score, so the first qualifying layout is always taken.
        int bestScore = Integer.MIN_VALUE;

        for (RecipeLayout layout : RECIPE_LAYOUTS) {
            ItemStack output = getStack(screen, layout.outputSlot);
            if (!isValidOutput(output)) continue;
            // The infinity layout also needs the title to match the output, at least two
            // output-marker slots, or a machine marker in slot 8.
            if (layout.infinity && !looksLikeInfinityExpansionOutput(screen, output)) continue;

            int ingredientCount = 0;
            for (int slot : layout.ingredientSlots) {
                ItemStack stack = getStack(screen, slot);
                if (shouldSkipIngredient(screen, layout, slot, stack)) continue;
                ingredientCount++;
            }
            // An output with no ingredients around it is treated as a display page, not a recipe.
            if (ingredientCount <= 0) continue;

            String title = NameMatcher.itemKey(getScreenTitle(screen));
            String outputName = NameMatcher.itemKey(getDisplayName(output));
            // A blank title never matches.
            boolean titleMatchesOutput = !title.isBlank() && title.equals(outputName);
            boolean wiki = isWikiMarker(getStack(screen, WIKI_SLOT));
            boolean machine = layout.machineSlot >= 0 && isMachineLikeMarker(getStack(screen, layout.machineSlot));

            // Non-infinity layouts need a title match or a machine marker.
            if (!titleMatchesOutput && !machine && !layout.infinity) continue;

            // Weights: 4 per ingredient, 40 for a title match, 10 for a wiki marker, 12 for a
            // machine marker and 20 for the infinity layout. Two more are added when the output is
            // in slot 16, which favours the 16 layouts over the 25, 43 and 22 ones on otherwise
            // equal scores.
            int score = ingredientCount * 4;
            score += titleMatchesOutput ? 40 : 0;
            score += wiki ? 10 : 0;
            score += machine ? 12 : 0;
            score += layout.infinity ? 20 : 0;
            score += layout.outputSlot == 16 ? 2 : 0;

            if (score > bestScore) {
                bestScore = score;
                best = layout;
            }
        }

        return best;
    }

    /**
     * Needs a back button somewhere and no recipe layout. A back button in slot 0 alone makes it a
     * detail page. Otherwise it also needs either a wiki marker in slot 8 with the title naming an
     * item in an output-candidate slot, or a recipe viewer control anywhere on the page.
     */
    private static boolean isNonRecipeDetailInternal(AbstractContainerScreen<?> screen) {
        if (screen == null || findBackButton(screen) < 0) return false;
        if (detectRecipeLayout(screen) != null) return false; // This is a recipe, not a non-recipe detail
        if (hasPrimaryDetailBack(screen)) return true;
        boolean wiki = isWikiMarker(getStack(screen, WIKI_SLOT));
        return (wiki && titleMatchesAnyOutputCandidate(screen))
                || hasRecipeViewerSignature(screen);
    }

    private static boolean hasPrimaryDetailBack(AbstractContainerScreen<?> screen) {
        return isExactBackName(getDisplayName(getStack(screen, 0)));
    }

    /**
     * Returns the first output-candidate slot whose name key equals the title key; if none
     * matches, it returns the first candidate holding a valid output, or -1. Example: valid items
     * in 25 and 22 with only 22 matching the title gives 22, and with no match it gives 25.
     */
    private static int findLikelyDisplayOutputSlot(AbstractContainerScreen<?> screen) {
        String title = NameMatcher.itemKey(getScreenTitle(screen));
        int fallback = -1;
        for (int slot : OUTPUT_CANDIDATES) {
            ItemStack stack = getStack(screen, slot);
            if (!isValidOutput(stack)) continue;
            if (fallback < 0) fallback = slot;
            if (!title.isBlank() && title.equals(NameMatcher.itemKey(getDisplayName(stack)))) {
                return slot;
            }
        }
        return fallback;
    }

    private static boolean titleMatchesAnyOutputCandidate(AbstractContainerScreen<?> screen) {
        String title = NameMatcher.itemKey(getScreenTitle(screen));
        if (title.isBlank()) return false;
        for (int slot : OUTPUT_CANDIDATES) {
            ItemStack stack = getStack(screen, slot);
            if (isValidOutput(stack) && title.equals(NameMatcher.itemKey(getDisplayName(stack)))) return true;
        }
        return false;
    }

    /**
     * Decides for each grid slot whether it holds a real ingredient; the layout's output and
     * machine slots, empty stacks, wiki markers and filler, utility, control or meta-named items
     * are skipped. The two slot rules treat a machine-like item in slot 3 (output 16) or slot 19
     * (output 25) as the workstation when slot 10 has no machine marker.
     */
    private static boolean shouldSkipIngredient(AbstractContainerScreen<?> screen, RecipeLayout layout, int slot, ItemStack stack) {
        // Output and machine slots are excluded first so they are never read as ingredients,
        // whatever they hold.
        if (slot == layout.outputSlot || slot == layout.machineSlot) return true;
        if (stack == null || stack.isEmpty()) return true;
        if (slot == WIKI_SLOT && isWikiMarker(stack)) return true;

        if (layout.outputSlot == 16 && slot == 3 && !isMachineLikeMarker(getStack(screen, 10)) && isMachineLikeMarker(stack)) {
            return true;
        }
        if (layout.outputSlot == 25 && slot == 19 && !isMachineLikeMarker(getStack(screen, 10)) && isMachineLikeMarker(stack)) {
            return true;
        }

        if (isFillerItem(stack) || isWikiMarker(stack) || isUtilityItem(stack)) return true;
        String name = NameMatcher.key(getDisplayName(stack));
        return isControlName(name) || NameMatcher.isMetaName(name);
    }

    /**
     * Scans every GUI slot except the back, previous and next buttons. It keeps slots whose name
     * is not blank and that are not filler, a default-named stained glass pane, a wiki marker, a
     * utility, or a control, recipe viewer or meta name. Indices come back in ascending order.
     */
    private static List<Integer> getRawListingContentSlots(AbstractContainerScreen<?> screen) {
        List<Integer> result = new ArrayList<>();
        int guiSlots = getGuiSlotCount(screen);
        int back = findBackButton(screen);
        int previous = findPreviousPageButton(screen);
        int next = findNextPageButton(screen);
        for (int i = 0; i < guiSlots; i++) {
            if (i == back || i == previous || i == next) continue;
            ItemStack stack = getStack(screen, i);
            if (stack.isEmpty()) continue;
            if (isGuideListingFiller(stack) || isWikiMarker(stack) || isUtilityItem(stack)) continue;
            String name = NameMatcher.key(getDisplayName(stack));
            if (name.isBlank() || isControlName(name) || isRecipeViewerControlName(name) || NameMatcher.isMetaName(name)) continue;
            result.add(i);
        }
        return result;
    }

    /**
     * Widens isFillerItem with stained glass panes that still carry their default name, so plain
     * pane borders on listings are not taken as content.
     */
    private static boolean isGuideListingFiller(ItemStack stack) {
        if (isFillerItem(stack)) return true;
        String path = itemPath(stack);
        String name = NameMatcher.key(getDisplayName(stack));
        return path.contains("stained_glass_pane")
                && (name.endsWith("stained glass pane") || name.endsWith("stained glass"));
    }

    /**
     * True as soon as any GUI slot holds an item named like a recipe viewer control.
     */
    private static boolean hasRecipeViewerSignature(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null) return false;
        int guiSlots = getGuiSlotCount(screen);
        for (int i = 0; i < guiSlots; i++) {
            ItemStack stack = getStack(screen, i);
            if (stack.isEmpty()) continue;
            if (isRecipeViewerControlName(getDisplayName(stack))) return true;
        }
        return false;
    }

    /**
     * Needs at least one 9-slot row. Any back, previous or next button qualifies at once.
     * Otherwise an item whose key starts with search, equals or starts with the word cari, or
     * contains guide mode or slimefun wiki qualifies.
     */
    private static boolean hasGuideUiAffordanceSignature(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null || getGuiSlotCount(screen) < 9) return false;
        if (findBackButton(screen) >= 0 || findPreviousPageButton(screen) >= 0 || findNextPageButton(screen) >= 0) {
            return true;
        }

        int guiSlots = getGuiSlotCount(screen);
        for (int i = 0; i < guiSlots; i++) {
            ItemStack stack = getStack(screen, i);
            if (stack.isEmpty()) continue;
            String name = NameMatcher.key(getDisplayName(stack));
            if (name.startsWith("search") || name.equals("cari") || name.startsWith("cari ")
                    || name.contains("guide mode")
                    || name.contains("slimefun wiki")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs at least two rows of GUI slots. Stained glass panes with a blank or default name count
     * as border chrome and are not tested further; other non-filler, non-control items count as
     * content. Example: 20 border panes, one content item and a search button qualify; without the
     * search button the page needs both a guide-mode, sorting or filter control and a page button.
     */
    private static boolean hasGuideListingChromeSignature(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null || getGuiSlotCount(screen) < 18) return false;
        int guiSlots = getGuiSlotCount(screen);
        int chromePanes = 0;
        int contentItems = 0;
        boolean hasSearchControl = false;
        boolean hasGuideModeControl = false;
        // Computed before the loop because the page-button lookups scan the slots on their own.
        boolean hasPageControl = findPreviousPageButton(screen) >= 0 || findNextPageButton(screen) >= 0;

        for (int i = 0; i < guiSlots; i++) {
            ItemStack stack = getStack(screen, i);
            if (stack.isEmpty()) continue;
            String name = NameMatcher.key(getDisplayName(stack));
            String path = itemPath(stack);

            if (name.startsWith("search") || name.equals("cari") || name.startsWith("cari ")) {
                hasSearchControl = true;
            }
            if (name.contains("guide mode") || name.contains("sorting") || name.contains("set filter")) {
                hasGuideModeControl = true;
            }

            if (path.contains("stained_glass_pane")
                    && (name.isBlank() || name.endsWith("stained glass pane") || name.endsWith("stained glass"))) {
                chromePanes++;
                continue;
            }

            if (!isGuideListingFiller(stack) && !isWikiMarker(stack) && !isUtilityItem(stack)
                    && !isControlName(name) && !NameMatcher.isMetaName(name)) {
                contentItems++;
            }
        }

        return contentItems > 0
                && chromePanes >= 3
                && (hasSearchControl || (hasGuideModeControl && hasPageControl));
    }

    /**
     * Weak guide evidence: a back button anywhere, a wiki marker in slot 8, or a title equal to an
     * item in an output-candidate slot.
     */
    private static boolean hasGuideStructuralSignature(AbstractContainerScreen<?> screen) {
        return findBackButton(screen) >= 0
                || isWikiMarker(getStack(screen, WIKI_SLOT))
                || titleMatchesAnyOutputCandidate(screen);
    }

    /**
     * The contains checks already cover the first two equalities; only the bare slimefun title
     * needs its own exact match.
     */
    private static boolean isExplicitGuideTitle(String title) {
        String key = NameMatcher.key(title);
        return key.equals("slimefun guide")
                || key.equals("sf guide")
                || key.equals("slimefun")
                || key.contains("slimefun guide")
                || key.contains("sf guide");
    }

    /**
     * Vetoes guide detection by title key: storage network screens, titles ending in a bracketed
     * size N suffix, and the default titles of vanilla containers. Only the title is read, so slot
     * contents cannot override this veto.
     */
    private static boolean isKnownNonGuideContainer(AbstractContainerScreen<?> screen) {
        String title = NameMatcher.key(getScreenTitle(screen));
        return title.contains("network grid")
                || title.contains("network terminal")
                || title.contains("storage terminal")
                || title.matches("^.+\\[size\\s+\\d+\\]$")
                || title.equals("inventory")
                || title.equals("crafting")
                || title.equals("chest")
                || title.equals("large chest")
                || title.equals("barrel")
                || title.equals("hopper")
                || title.equals("dispenser")
                || title.equals("dropper");
    }

    /**
     * An output must be a real item: not empty, filler, a wiki marker or a utility, and with a
     * name that is not blank and not a control or meta name.
     */
    private static boolean isValidOutput(ItemStack stack) {
        if (stack == null || stack.isEmpty() || isFillerItem(stack) || isWikiMarker(stack) || isUtilityItem(stack)) {
            return false;
        }
        String name = NameMatcher.key(getDisplayName(stack));
        return !name.isBlank() && !isControlName(name) && !NameMatcher.isMetaName(name);
    }

    /**
     * Example: orange glass panes in slots 26 and 44 give two markers and pass, while a single
     * pane with no title match and no machine in slot 8 fails.
     */
    private static boolean looksLikeInfinityExpansionOutput(AbstractContainerScreen<?> screen, ItemStack output) {
        String title = NameMatcher.itemKey(getScreenTitle(screen));
        String outputName = NameMatcher.itemKey(getDisplayName(output));
        if (!title.isBlank() && title.equals(outputName)) return true;

        int markers = 0;
        for (int slot : new int[]{25, 26, 34, 43, 44}) {
            ItemStack marker = getStack(screen, slot);
            String name = NameMatcher.key(getDisplayName(marker));
            String path = itemPath(marker);
            if ((path.contains("orange") && path.contains("glass_pane"))
                    || name.equals("output") || name.contains("输出")) {
                markers++;
            }
        }
        return markers >= 2 || isMachineLikeMarker(getStack(screen, WIKI_SLOT));
    }

    /**
     * Any knowledge book counts regardless of name, and any item named as the wiki counts
     * regardless of type.
     */
    private static boolean isWikiMarker(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String id = itemId(stack);
        String name = NameMatcher.key(getDisplayName(stack));
        return id.equals("minecraft:knowledge_book") || name.equals("official slimefun wiki") || name.equals("slimefun wiki");
    }

    /**
     * Matches names in EXACT_UTILITY_NAMES or recipe viewer controls, names with a search, filter
     * or sorting prefix, and the command, structure and jigsaw block items whatever their name.
     */
    private static boolean isUtilityItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String name = NameMatcher.key(getDisplayName(stack));
        String path = itemPath(stack);
        return EXACT_UTILITY_NAMES.contains(name)
                || isRecipeViewerControlName(name)
                || name.startsWith("search: ")
                || name.startsWith("filter: ")
                || name.startsWith("sorting: ")
                || path.equals("command_block")
                || path.equals("structure_block")
                || path.equals("jigsaw");
    }

    /**
     * Keyword test on the marker name after machineMarkerName has rejected filler, wiki, utility
     * and control items; because it uses substrings, 'compressor' also matches through 'press'.
     */
    private static boolean isMachineLikeMarker(ItemStack stack) {
        String name = NameMatcher.key(machineMarkerName(stack));
        if (name.isBlank()) return false;
        return name.contains("machine")
                || name.contains("miner")
                || name.contains("generator")
                || name.contains("workbench")
                || name.contains("crafting table")
                || name.contains("smeltery")
                || name.contains("furnace")
                || name.contains("crusher")
                || name.contains("washer")
                || name.contains("compressor")
                || name.contains("chamber")
                || name.contains("reactor")
                || name.contains("pump")
                || name.contains("refinery")
                || name.contains("altar")
                || name.contains("station")
                || name.contains("harvester")
                || name.contains("constructor")
                || name.contains("press")
                || name.contains("assembler")
                || name.contains("grinder")
                || name.contains("forge");
    }

    /**
     * Returns the cleaned display name itself, not its key, so the workstation recorded in a
     * recipe keeps its displayed spelling.
     */
    private static String machineMarkerName(ItemStack stack) {
        if (stack == null || stack.isEmpty() || isFillerItem(stack) || isWikiMarker(stack) || isUtilityItem(stack)) {
            return "";
        }
        String name = getDisplayName(stack);
        String key = NameMatcher.key(name);
        if (isControlName(key) || NameMatcher.isMetaName(key)) return "";
        return name;
    }

    /**
     * Returns the lowest-index GUI slot whose name is an exact previous or next label and whose
     * item type looks like a control, so an item of another type that happens to be named next is
     * ignored.
     */
    private static int findPageButton(AbstractContainerScreen<?> screen, boolean next) {
        if (screen == null) return -1;
        int guiSlots = getGuiSlotCount(screen);
        for (int i = 0; i < guiSlots; i++) {
            ItemStack stack = getStack(screen, i);
            if (stack.isEmpty()) continue;
            String name = NameMatcher.key(getDisplayName(stack));
            boolean matches = next ? isExactNextName(name) : isExactPreviousName(name);
            if (matches && isControlLikeItem(stack)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only these item types may serve as previous or next page buttons.
     */
    private static boolean isControlLikeItem(ItemStack stack) {
        String path = itemPath(stack);
        return path.contains("glass_pane")
                || path.contains("arrow")
                || path.contains("button")
                || path.contains("player_head")
                || path.equals("barrier")
                || path.equals("paper")
                || path.equals("book");
    }

    /**
     * Back, next and previous labels, exact utility names and recipe viewer controls all count as
     * control names.
     */
    private static boolean isControlName(String name) {
        String key = NameMatcher.key(name);
        return isExactBackName(key) || isExactNextName(key) || isExactPreviousName(key) || EXACT_UTILITY_NAMES.contains(key)
                || isRecipeViewerControlName(key);
    }

    /**
     * Compared after navigationControlKey has replaced arrow glyphs and collapsed spaces, so arrow
     * glyphs next to the label do not affect the match; any key beginning with 'back to ' also
     * counts.
     */
    private static boolean isExactBackName(String name) {
        String key = navigationControlKey(name);
        return key.equals("back")
                || key.equals("kembali")
                || key.equals("go back")
                || key.equals("return")
                || key.equals("back to previous page")
                || key.startsWith("back to ")
                || key.startsWith("← ")
                || key.startsWith("◀ ")
                || key.startsWith("◁ ");
    }

    /**
     * Exact labels only; arrows around the label are stripped before comparing, but longer phrases
     * such as 'go to next page' do not match.
     */
    private static boolean isExactNextName(String name) {
        String key = navigationControlKey(name);
        return key.equals("next")
                || key.equals("next page")
                || key.equals("halaman berikutnya")
                || key.equals("selanjutnya")
                || key.equals("berikutnya");
    }

    private static boolean isExactPreviousName(String name) {
        String key = navigationControlKey(name);
        return key.equals("previous")
                || key.equals("previous page")
                || key.equals("prev page")
                || key.equals("halaman sebelumnya")
                || key.equals("sebelumnya");
    }

    /**
     * Replaces each listed arrow glyph with a space, then collapses runs of whitespace and trims,
     * e.g. a key '« previous »' becomes 'previous'.
     */
    private static String navigationControlKey(String value) {
        String key = NameMatcher.key(value);
        key = key.replace('⇦', ' ')
                .replace('⇨', ' ')
                .replace('←', ' ')
                .replace('→', ' ')
                .replace('⇐', ' ')
                .replace('⇒', ' ')
                .replace('⟵', ' ')
                .replace('⟶', ' ')
                .replace('◀', ' ')
                .replace('▶', ' ')
                .replace('◁', ' ')
                .replace('▷', ' ')
                .replace('‹', ' ')
                .replace('›', ' ')
                .replace('«', ' ')
                .replace('»', ' ')
                .replace('⬅', ' ')
                .replace('➡', ' ')
                .replace('⏪', ' ')
                .replace('⏩', ' ')
                .replace('➜', ' ')
                .replace('➤', ' ')
                .replace('➔', ' ')
                .replace('➙', ' ');
        return key.replaceAll("\\s+", " ").trim();
    }

    /**
     * Slot 0 ranks first and slot 1 second; any other slot ranks 10 + index, so lower indices
     * still win among them.
     */
    private static int backSlotPreference(int slot) {
        if (slot == 0) return 0;
        if (slot == 1) return 1;
        return 10 + slot;
    }

    /**
     * Lower-cased namespaced registry id; 'minecraft:air' for null or empty stacks and 'unknown'
     * if the registry gives no key.
     */
    private static String itemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "minecraft:air";
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "unknown" : id.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Text after the first colon, e.g. 'minecraft:glass_pane' gives 'glass_pane'; an id without a
     * colon is returned whole.
     */
    private static String itemPath(ItemStack stack) {
        String id = itemId(stack);
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, 64 characters. If hashing fails for any reason it
     * returns the hex of String.hashCode instead, which is at most 8 characters and so never
     * equals a SHA-256 result.
     */
    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            // %02x pads each byte to two digits and prints negative bytes as their unsigned value,
            // e.g. -1 becomes ff.
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
            return out.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Fixed description of one recipe page arrangement: machineSlot -1 means the layout has no
     * machine slot, and infinity marks the layout that needs extra output-marker evidence and
     * earns a score bonus.
     */
    private static final class RecipeLayout {
        final String id;
        final int outputSlot;
        final int machineSlot;
        final int[] ingredientSlots;
        final boolean infinity;

        RecipeLayout(String id, int outputSlot, int machineSlot, int[] ingredientSlots, boolean infinity) {
            this.id = id;
            this.outputSlot = outputSlot;
            this.machineSlot = machineSlot;
            this.ingredientSlots = ingredientSlots;
            this.infinity = infinity;
        }
    }
}
