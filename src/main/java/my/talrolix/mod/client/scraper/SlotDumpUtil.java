/*
 * Writes a human-readable text report of an open container screen for debugging. buildDump
 * collects the title and ids, plus what RecipeParser detects: navigation buttons, clickable slots,
 * page type and fingerprint. It then lists every slot with its position, flags and item.
 * dumpToFile saves that report under config/bapelmod-slot-dumps with a timestamped, sanitized name
 * and logs where it went.
 */
package my.talrolix.mod.client.scraper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import my.talrolix.mod.TalrolixAutoMod;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SlotDumpUtil {
    /**
     * A relative path, so it resolves against the game's working directory.
     */
    private static final Path DUMP_DIR = Paths.get("config", "bapelmod-slot-dumps");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private SlotDumpUtil() {}

    /**
     * Returns the written path. Any I/O failure is logged and rethrown as an unchecked
     * RuntimeException, so a caller that must not abort has to catch it. Files.writeString
     * truncates an existing file, and names only have one-second resolution. Two dumps with the
     * same reason and title in the same second therefore leave only the last one.
     */
    public static Path dumpToFile(AbstractContainerScreen<?> screen, String reason) {
        try {
            Files.createDirectories(DUMP_DIR);
            String title = RecipeParser.getScreenTitle(screen);
            String safeTitle = sanitizeFilePart(title.isBlank() ? "untitled" : title);
            String safeReason = sanitizeFilePart(reason == null || reason.isBlank() ? "manual" : reason);
            // The name is timestamp-reason-title.txt. For example, a null reason on a screen
            // titled "Recipe Page (2)" gives <yyyyMMdd-HHmmss>-manual-recipe_page_2.txt.
            Path out = DUMP_DIR.resolve(TS.format(LocalDateTime.now()) + "-" + safeReason + "-" + safeTitle + ".txt");
            String dump = buildDump(screen, reason);
            Files.writeString(out, dump, StandardCharsets.UTF_8);
            TalrolixAutoMod.LOGGER.info("[TalrolixMod-SLOTDUMP] Dump written: {}", out.toAbsolutePath());
            return out;
        } catch (IOException e) {
            TalrolixAutoMod.LOGGER.error("[TalrolixMod-SLOTDUMP] Failed to write slot dump: {}", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public static String buildDump(AbstractContainerScreen<?> screen, String reason) {
        StringBuilder sb = new StringBuilder();
        String title = RecipeParser.getScreenTitle(screen);
        int totalSlots = screen.getMenu().slots.size();
        int containerId = screen.getMenu().containerId;
        // Treats the last 36 slots as the player inventory. With 90 slots, inventoryStart is 54
        // and slots 54–89 are tagged PLAYER_INV. A menu with fewer than 36 slots clamps to 0, so
        // every slot is tagged as player inventory.
        int inventoryStart = Math.max(0, totalSlots - 36);
        List<Integer> clickableList;
        // Each detector call is wrapped with its own default: empty list, false, or -1 for "not
        // found". A detector that throws therefore still leaves the rest of the dump intact.
        try { clickableList = RecipeParser.getClickableContentSlots(screen); } catch (Throwable ignored) { clickableList = List.of(); }
        Set<Integer> clickable = new HashSet<>(clickableList);
        boolean recipeScreen;
        try { recipeScreen = RecipeParser.isRecipeScreen(screen); } catch (Throwable ignored) { recipeScreen = false; }
        boolean categoryPage;
        try { categoryPage = RecipeParser.isCategoryPage(screen); } catch (Throwable ignored) { categoryPage = false; }
        int nextPageSlot;
        try { nextPageSlot = RecipeParser.findNextPageButton(screen); } catch (Throwable ignored) { nextPageSlot = -1; }
        int previousPageSlot;
        try { previousPageSlot = RecipeParser.findPreviousPageButton(screen); } catch (Throwable ignored) { previousPageSlot = -1; }
        int backSlot;
        try { backSlot = RecipeParser.findBackButton(screen); } catch (Throwable ignored) { backSlot = -1; }

        sb.append("=== TalrolixMod Slot Dump ===\n");
        sb.append("Reason         : ").append(reason).append('\n');
        sb.append("Title          : ").append(title).append('\n');
        sb.append("Container ID   : ").append(containerId).append('\n');
        sb.append("Total slots    : ").append(totalSlots).append('\n');
        sb.append("InventoryStart : ").append(inventoryStart).append('\n');
        sb.append("Page type      : ").append(RecipeParser.classifyPage(screen)).append('\n');
        sb.append("Fingerprint    : ").append(RecipeParser.pageFingerprint(screen)).append('\n');
        sb.append("isRecipeScreen : ").append(recipeScreen).append('\n');
        sb.append("isCategoryPage : ").append(categoryPage).append('\n');
        sb.append("Back slot      : ").append(backSlot).append('\n');
        sb.append("Previous slot  : ").append(previousPageSlot).append('\n');
        sb.append("Next slot      : ").append(nextPageSlot).append('\n');
        sb.append("Clickable slots: ").append(clickableList).append('\n');
        sb.append('\n');
        sb.append("--- Slot Matrix ---\n");

        // Writes one line per slot. Empty slots print EMPTY. Filled slots add the count, the
        // registry id ("unknown" when there is no key), the cleaned display name and the raw hover
        // text. Flags are padded to 35 characters so the columns line up unless many flags are
        // set.
        for (int i = 0; i < totalSlots; i++) {
            Slot slot = screen.getMenu().slots.get(i);
            ItemStack stack = slot.getItem();
            String region = i >= inventoryStart ? "PLAYER_INV" : "GUI";
            String flags = buildFlags(i, stack, clickable, backSlot, previousPageSlot, nextPageSlot, inventoryStart);
            if (stack.isEmpty()) {
                sb.append(String.format(Locale.ROOT, "#%02d %-10s x=%3d y=%3d %-35s EMPTY%n",
                        i, region, slot.x, slot.y, flags));
            } else {
                Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                String itemId = id != null ? id.toString() : "unknown";
                String display = RecipeParser.getDisplayName(stack);
                String hoverRaw = stack.getHoverName() != null ? stack.getHoverName().getString() : "";
                int count = stack.getCount();
                sb.append(String.format(Locale.ROOT,
                        "#%02d %-10s x=%3d y=%3d %-35s count=%2d id=%-35s name=\"%s\" hover=\"%s\"%n",
                        i, region, slot.x, slot.y, flags, count, itemId, display, hoverRaw));
            }
        }
        return sb.toString();
    }

    private static String buildFlags(int slot, ItemStack stack, Set<Integer> clickable,
                                     int backSlot, int previousSlot, int nextSlot,
                                     int inventoryStart) {
        StringBuilder f = new StringBuilder();
        if (slot == backSlot) f.append("[BACK]");
        if (slot == previousSlot) f.append("[PREVIOUS]");
        if (slot == nextSlot) f.append("[NEXT]");
        if (clickable.contains(slot)) f.append("[CLICKABLE]");
        // NAV_ROW is a fixed range of nine indices, 45–53. It is checked no matter how many slots
        // the menu has.
        if (slot >= 45 && slot <= 53) f.append("[NAV_ROW]");
        if (slot >= inventoryStart) f.append("[PLAYER]");
        // The filler and blank-name checks run only on non-empty stacks, since an empty slot has
        // no item to inspect.
        if (!stack.isEmpty() && RecipeParser.isFillerItem(stack)) f.append("[FILLER]");
        if (!stack.isEmpty() && RecipeParser.getDisplayName(stack).isBlank()) f.append("[BLANK_NAME]");
        return f.toString();
    }

    /**
     * Lowercases the text and turns every run of characters outside a-z, 0-9, '.', '_' and '-'
     * into one underscore. It then collapses repeated underscores and trims them from the edges.
     * "Recipe Page (2)" becomes "recipe_page_2_" and then "recipe_page_2".
     */
    private static String sanitizeFilePart(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_").replaceAll("_+", "_").replaceAll("^_|_$", "");
    }
}
