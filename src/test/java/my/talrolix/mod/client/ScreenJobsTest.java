/*
 * Checks the screens built around the saved recipes. These are /sfexport to the system clipboard
 * through AWT, Dump Slots writing a text file under config, Guide toolbar buttons that follow the
 * scraper's state, the Cari & Craft search screen (paging, filter, pick, quantity), and the HUD
 * panel of missing materials. Tests act through Play.run and read the "screen" dump, where each
 * widget shows as its quoted label followed by " inactive", " hidden" or a newline. scrapeGuide
 * fills the recipe store first where a test needs recipes.
 */
package my.talrolix.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Play.config;
import static standin.Play.read;
import static standin.Play.run;
import static standin.Play.scrapeGuide;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.data.RecipeRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Play;

/** Jobs 6, 8, 15, 16: export to the system clipboard, slot dumps, the Guide toolbar, Search & Craft and the HUD overlay. */
class ScreenJobsTest {
    @BeforeEach
    void freshWorld() {
        Play.fresh();
    }

    private static String systemClipboard() throws Exception {
        // Reads the clipboard's string flavour. The call throws if the clipboard holds no text.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** Labels of the visible recipe buttons of the search screen: "<item> (<machine>)". */
    private static List<String> recipeButtons(String screen) {
        List<String> labels = new ArrayList<>();
        // The quote must be followed directly by a newline, so inactive or hidden widgets are
        // skipped, and only labels ending in "(...)" match. For example, "widget 'Battery
        // (Enhanced Crafting Table)'\n" yields "Battery (Enhanced Crafting Table)".
        Matcher m = Pattern.compile("widget '([^']+ \\([^']+\\))'\\n").matcher(screen);
        while (m.find()) labels.add(m.group(1));
        return labels;
    }

    @Test
    void job6_exportPutsTheRecipeJsonOnTheSystemClipboard() throws Exception {
        scrapeGuide();
        int n = Game.launcher().world.recipes.size();

        // The copied count in the message must equal the number of world recipes.
        assertTrue(run("/sfexport").contains("§f" + n + " §aresep berhasil disalin ke clipboard!"));

        List<String> outputs = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(systemClipboard()).getAsJsonObject().getAsJsonArray("recipes")) {
            outputs.add(e.getAsJsonObject().get("outputItem").getAsString());
        }
        // Both lists are sorted, so export order doesn't matter, but a duplicated or missing
        // output fails.
        assertEquals(List.copyOf(Game.launcher().world.recipes.keySet()).stream().sorted().toList(), outputs.stream().sorted().toList());
    }

    @Test
    void job8_dumpSlotsWritesTheOpenContainerToAFile() {
        String chat = run("inventory", "click Dump Slots");

        // The path is taken up to the first whitespace, so it holds only if the dump path has no
        // spaces.
        Matcher path = Pattern.compile("Slot dump: §f(\\S+)").matcher(chat);
        assertTrue(path.find(), chat);
        String dump = read(Path.of(path.group(1)));
        assertTrue(path.group(1).startsWith(config("bapelmod-slot-dumps").toString()), path.group(1));
        assertTrue(dump.startsWith("=== TalrolixMod Slot Dump ===") && dump.contains("Slimefun Guide")
                && dump.contains("Small Backpack"), dump);
    }

    @Test
    void job15_searchScreenFiltersPagesPicksAndSetsTheQuantity() {
        scrapeGuide();
        // The Guide has one page of recipes on the search screen (5 a page); a sixth makes a second page.
        RecipeRepository.INSTANCE.addRecipe(new RecipeEntry("Steel Plate", "Enhanced Crafting Table",
                List.of("Iron Ingot", "Iron Ingot", "Iron Ingot"), 1, "test"));

        // Closes the Guide left open by scrapeGuide, opens the inventory and uses its ⚒ button to
        // reach the search screen.
        String first = run("close", "inventory", "click ⚒", "screen");
        assertEquals(5, recipeButtons(first).size(), first);
        // On page one, ◀ is inactive and ▶ is active (a newline follows its quote).
        assertTrue(first.contains("widget '◀' inactive") && first.contains("widget '▶'\n"), first);
        String second = run("click ▶", "screen");
        assertEquals(List.of("Steel Plate (Enhanced Crafting Table)"), recipeButtons(second));
        assertTrue(second.contains("widget '◀'\n") && second.contains("widget '▶' inactive"), second);

        // Typing "bat" narrows the list to the single Battery recipe.
        assertEquals(List.of("Battery (Enhanced Crafting Table)"), recipeButtons(run("type bat", "screen")));
        String picked = run("click Battery", "screen");
        assertTrue(picked.contains("§aItem: §fBattery") && picked.contains("§aMesin: §eEnhanced Crafting Table")
                && picked.contains("§c• Copper Ingot: §f2x") && picked.contains("§c• Iron Ore: §f1x"), picked);
        assertTrue(picked.contains("widget '▶ Mulai Auto-Craft'\n"), picked);

        // Battery needs 2 Copper Ingot per craft, so + takes the quantity from 1 to 2 and shows
        // 4x.
        assertTrue(run("click +", "screen").contains("§c• Copper Ingot: §f4x"));
        // the quantity box is labelled "1": clicking focuses it, so typing goes there
        assertTrue(run("click 1", "type 5", "screen").contains("§c• Copper Ingot: §f10x"));
        assertTrue(run("click -", "screen").contains("§c• Copper Ingot: §f8x"));
    }

    @Test
    void job16_pickingARecipeShowsAPagedMissingMaterialsPanelThatExpires() {
        scrapeGuide();
        // Picking Battery and closing both screens leaves no screen open, so the materials panel
        // draws on the HUD.
        run("click Cari & Craft", "type bat", "click Battery", "close", "close");

        String page1 = run("screen");
        assertTrue(page1.startsWith("[SCREEN] none") && page1.contains("text: Target: 1x Battery")
                && page1.contains("- 1x Iron Dust  → Ore Grinder") && page1.contains("Halaman 1/2"), page1);
        // After 140 ticks the panel has turned to its second page, the raw materials.
        String page2 = run("tick 140", "screen");
        assertTrue(page2.contains("Raw: turunan bahan dasar") && page2.contains("- 2x Copper Ingot")
                && page2.contains("Halaman 2/2"), page2);
        // After a further 200 ticks the panel has expired and draws no target line.
        assertFalse(run("tick 200", "screen").contains("Target:"));
    }

    // ─── rules and error paths ───────────────────────────────────────────────

    @Test
    void exportWithNoRecipesLeavesTheClipboardAlone() throws Exception {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Puts known text on the clipboard (no owner) so an unchanged clipboard can be detected.
        clipboard.setContents(new StringSelection("before"), null);

        assertTrue(run("/sfexport").contains("Belum ada resep."));
        assertEquals("before", systemClipboard());
    }

    @Test
    void guideToolbarFollowsTheScraperAndClearsRecipesAndCheckpoint() {
        String idle = run("guide", "tick", "screen");
        // With no recipes and no checkpoint, resume and clear are inactive, and only start is
        // offered.
        assertTrue(idle.contains("widget '§a▶ Mulai Scraping'") && idle.contains("widget '↻ No Checkpoint' inactive")
                && idle.contains("widget '❌ Hapus Resep' inactive"), idle);
        String running = run("click Mulai Scraping", "tick", "screen");
        // While running, the start button becomes stop and resume stays inactive.
        assertTrue(running.contains("widget '§c■ Stop Scraping'") && running.contains("↻ No Checkpoint' inactive"), running);

        // Stopping while Gold Dust is open leaves one saved recipe and a Resources checkpoint,
        // which the reopened toolbar reflects.
        Play.tickUntilScreen("Gold Dust", 400);
        run("click Stop Scraping", "guide", "tick");
        String stopped = run("screen");
        assertTrue(stopped.contains("widget '↻ Resources'\n") && stopped.contains("widget '📋 Export (1)'\n"), stopped);

        // One click deletes the saved recipe and the checkpoint together.
        assertTrue(run("click Hapus Resep").contains("§f1 §aresep dan checkpoint dihapus"));
        String cleared = run("tick", "screen");
        assertTrue(cleared.contains("widget '↻ No Checkpoint' inactive") && cleared.contains("widget '📋 Export (0)' inactive"), cleared);
        // Both files are removed, not just emptied.
        assertFalse(Files.exists(config("bapelmod-recipes.json")) || Files.exists(config("bapelmod-scraper-checkpoint.json")));
    }

    @Test
    void aNewSearchDropsThePickAndANonNumberQuantityCountsAsOne() {
        scrapeGuide();
        // "abc" is typed into the focused quantity box. Since it is not a number, the target below
        // is read as 1.
        run("close", "inventory", "click ⚒", "click Battery", "click 1", "type abc");
        assertTrue(run("screen").contains("Target: 1x Battery"));

        // Starting a new search drops the pick: Auto-Craft is hidden and the detail panel is gone.
        String none = run("click Cari", "type zzz", "screen");
        assertEquals(List.of(), recipeButtons(none));
        assertTrue(none.contains("widget '▶ Mulai Auto-Craft' hidden") && !none.contains("Detail Resep"), none);
    }

    @Test
    void clearingRecipesOnTheSearchScreenEmptiesItsListTheStoreAndTheCheckpoint() {
        // Leaves one saved recipe and a checkpoint file for the clear to remove.
        Play.stopOnSecondItem();
        assertTrue(Files.exists(config("bapelmod-scraper-checkpoint.json")));
        run("close", "inventory", "click ⚒");

        // This button clears the list, the recipe store and the checkpoint; /sfstatus then counts
        // zero recipes.
        String after = run("click 🗑 Resep", "screen");

        assertEquals(List.of(), recipeButtons(after));
        assertFalse(Files.exists(config("bapelmod-recipes.json")));
        assertFalse(Files.exists(config("bapelmod-scraper-checkpoint.json")));
        assertTrue(run("/sfstatus").contains("Resep      : §f0 tersimpan"));
    }

    @Test
    void overlayButtonWithoutAPickAsksForOne() {
        // With nothing picked, the overlay still turns on, showing only a prompt.
        String hud = run("inventory", "click ⚒", "click Overlay Bahan", "close", "close", "screen");

        assertTrue(hud.contains("text: Pilih resep dulu di Cari & Craft."), hud);
    }
}
