/*
 * Drives the Guide scraper end to end through Play's scripted commands. Each test then checks
 * three things: the chat it prints, the recipes JSON it saves and the checkpoint JSON it leaves
 * for a resume. Play.fresh() runs before every test, so saved files, screens and scraper state
 * from one test don't carry into the next. A scrape is started from the toolbar or /sfscrape,
 * stopped by stopOnSecondItem, resumed from the toolbar or /sfresume, and inspected with
 * /sfstatus. Saved output is compared with Game.launcher().world.recipes, the recipes the world
 * defines. The later tests cover refusals: the wrong screen, a double start, a missing checkpoint,
 * a closed Guide and an item on the cursor.
 */
package my.talrolix.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Play.config;
import static standin.Play.opened;
import static standin.Play.read;
import static standin.Play.run;
import static standin.Play.stopOnSecondItem;
import static standin.Play.tickUntil;
import static standin.Play.tickUntilScreen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import standin.Game;
import standin.Play;

/** Jobs 2-5: scraping the Slimefun Guide by clicking, stopping, resuming, status. */
class ScraperJobsTest {
    /**
     * Both paths come from Play.config and are read straight from disk after the scraper writes
     * them. Whether CHECKPOINT exists is how the tests tell a stopped scrape from a finished one.
     */
    private static final Path RECIPES = config("bapelmod-recipes.json");
    private static final Path CHECKPOINT = config("bapelmod-scraper-checkpoint.json");

    @BeforeEach
    void freshWorld() {
        Play.fresh();
    }

    /**
     * Indexes the saved recipes by their outputItem. The LinkedHashMap keeps file order, so a key
     * list can be compared in the order the scraper saved them. Two entries with the same output
     * would collapse into the last one.
     */
    private static Map<String, JsonObject> savedRecipes() {
        Map<String, JsonObject> byOutput = new LinkedHashMap<>();
        for (JsonElement e : JsonParser.parseString(read(RECIPES)).getAsJsonObject().getAsJsonArray("recipes")) {
            byOutput.put(e.getAsJsonObject().get("outputItem").getAsString(), e.getAsJsonObject());
        }
        return byOutput;
    }

    /**
     * Returns only the pages opened from index from onward, so pages opened before a resume are
     * ignored. The result is a subList view of what opened() returned, and from must not exceed
     * its size.
     */
    private static List<String> openedAfter(int from) {
        List<String> all = opened();
        return all.subList(from, all.size());
    }

    @Test
    void job2_scrapeFromTheToolbarSavesEveryRecipeOfTheGuide() {
        // Clicks the toolbar button, then ticks up to 3000 times until the chat contains the
        // finishing text. Both chat chunks are joined so the assertions see messages from the
        // start as well as the end.
        String chat = run("guide", "tick", "click Mulai Scraping") + tickUntil("Scraping selesai", 3000);

        int n = Game.launcher().world.recipes.size();
        // The total in the message must equal the number of recipes the world defines, not just be
        // non-zero.
        assertTrue(chat.contains("Scraping selesai. Total resep: §f" + n), chat);
        Map<String, JsonObject> saved = savedRecipes();
        // Set equality: every world recipe was saved and nothing extra, whatever the category or
        // page.
        assertEquals(Game.launcher().world.recipes.keySet(), saved.keySet());
        JsonObject dust = saved.get("Iron Dust"); // centered layout, Ore Grinder as its workstation
        assertEquals("Ore Grinder", dust.get("machineName").getAsString());
        assertTrue(dust.get("ingredients").toString().contains("Iron Ore"), dust.toString());
        assertEquals(8, saved.get("Copper Wire").get("outputCount").getAsInt()); // on the second page of its category
        // An empty category is passed over with this message rather than ending the scrape.
        assertTrue(chat.contains("Halaman Guide tidak dikenal dilewati secara aman: §fSlimefun Guide - Upcoming"), chat); // an empty category
    }

    @Test
    void job3_stopFlushesTheRecipesAndWritesACheckpoint() {
        // The scrape is stopped while the second Resources item is open, so only Iron Dust has
        // been finished and flushed.
        String chat = stopOnSecondItem();

        assertTrue(chat.contains("Scraper berhenti: §fdihentikan manual §7| Resep tersimpan: §f1"), chat);
        assertTrue(chat.contains("Resume: §f/sfresume §7(Resources)"), chat);
        assertEquals(List.of("Iron Dust"), List.copyOf(savedRecipes().keySet()));
        JsonObject checkpoint = JsonParser.parseString(read(CHECKPOINT)).getAsJsonObject();
        assertEquals("Resources", checkpoint.get("categoryLabel").getAsString());
        // completedActions is checked as serialized JSON text. The bars around each name keep
        // "iron dust" from matching inside a longer name.
        String done = checkpoint.getAsJsonObject("categoryFrame").get("completedActions").toString();
        assertTrue(done.contains("|iron dust|") && !done.contains("|gold dust|"), done); // the open branch is rolled back
    }

    @Test
    void job4_resumeFromTheToolbarSkipsWhatWasDoneAndRedoesTheOpenItem() {
        stopOnSecondItem();
        // Reopens the Guide so the toolbar's resume button exists. from marks where the resumed
        // run's pages begin.
        run("close", "guide", "tick");
        int from = opened().size();

        String chat = run("click ↻ Resources") + tickUntil("Scraping selesai", 3000);

        assertTrue(chat.contains("Resume aktif di category: §fResources"), chat);
        assertTrue(chat.contains("Total resep: §f" + Game.launcher().world.recipes.size()), chat);
        List<String> pages = openedAfter(from);
        // Iron Dust was completed before the stop, so it is skipped. Gold Dust was the open item,
        // so it is opened again.
        assertFalse(pages.contains("Iron Dust"), pages.toString());
        assertTrue(pages.contains("Gold Dust") && pages.contains("Copper Wire") && pages.contains("Battery"), pages.toString());
        assertFalse(Files.exists(CHECKPOINT), "a finished scrape leaves nothing to resume");
    }

    @Test
    void job5_statusShowsStateRecipesResumeAndBlocks() {
        // After five ticks the scraper is running, and status reports it as active.
        run("guide", "tick", "/sfscrape", "tick 5");
        assertTrue(run("/sfstatus").contains("(AKTIF)"));
        stopOnSecondItem();
        // Looking at 10 64 0 and running /sfsetgrid caches one block coordinate, which the "Blok"
        // line then counts.
        run("look 10 64 0", "/sfsetgrid");

        String status = run("/sfstatus");

        // The labels are padded to a fixed width and matched exactly, so any change in spacing
        // breaks these checks.
        assertTrue(status.contains("State      : §fIDLE §8(IDLE)"), status);
        assertTrue(status.contains("Resep      : §f1 tersimpan"), status);
        assertTrue(status.contains("Resume     : §fResources @ "), status);
        assertTrue(status.contains("Blok       : §f1 koordinat dicache"), status);
    }

    // ─── rules and error paths ───────────────────────────────────────────────

    @Test
    void scrapeStartsOnlyFromAGuideListingAndOnlyOnce() {
        assertTrue(run("/sfscrape").contains("Buka halaman kategori Slimefun Guide terlebih dahulu"));
        // The first slot 9 click opens the Resources category and the second opens its first item,
        // an item page rather than a listing.
        run("guide", "tick", "slot 9", "tick", "slot 9", "tick"); // Resources, then its first item page
        assertEquals("Iron Dust", Play.screenTitle());
        assertTrue(run("/sfscrape").contains("Mulai scraper hanya dari halaman kategori/listing"));
        assertTrue(run("/sfstop").contains("Scraper tidak sedang berjalan."));
        // Slot 11 opens the empty category. With nothing listed, it is refused like an item page.
        run("guide", "tick", "slot 11", "tick"); // the empty category is no listing to start from
        assertTrue(run("/sfscrape").contains("Mulai scraper hanya dari halaman kategori/listing"));

        // Starts a scrape from the top Guide page, so the second /sfscrape finds one already
        // running.
        run("guide", "tick", "/sfscrape");
        assertTrue(run("/sfscrape").contains("Scraper sudah berjalan."));
    }

    @Test
    void scrapeFromACategoryPageStaysInThatCategory() {
        run("guide", "tick", "slot 10", "tick"); // Components
        String chat = run("/sfscrape") + tickUntil("Scraping selesai", 3000);

        // Components holds three recipes, saved in listing order, and no Resources page is ever
        // opened.
        assertTrue(chat.contains("Total resep: §f3"), chat);
        assertEquals(List.of("Electric Motor", "Battery", "Solar Panel"), List.copyOf(savedRecipes().keySet()));
        assertFalse(opened().contains("Iron Dust"));
    }

    @Test
    void resumeFromAnItemPageOfAnotherCategoryWalksBackToTheSavedOne() {
        stopOnSecondItem();
        // Leaves the Guide on Battery, an item page in Components, so the resume must first walk
        // back to Resources.
        run("close", "guide", "tick", "slot 10", "tick", "slot 10", "tick"); // Components, then Battery
        assertEquals("Battery", Play.screenTitle());

        String chat = run("/sfresume") + tickUntil("Scraping selesai", 3000);

        assertTrue(chat.contains("Resume kategori terakhir: §fResources"), chat);
        assertTrue(chat.contains("Resume aktif di category: §fResources"), chat);
        assertTrue(chat.contains("Total resep: §f" + Game.launcher().world.recipes.size()), chat);
    }

    @Test
    void resumeNeedsACheckpointAndAGuideScreen() {
        // Before any stop there is nothing to resume.
        assertTrue(run("/sfresume").contains("Tidak ada checkpoint kategori yang dapat di-resume."));
        stopOnSecondItem();
        run("close");
        assertTrue(run("/sfresume").contains("Buka Slimefun Guide terlebih dahulu"));
        // The inventory screen is open but is not the Guide, which gives a different refusal from
        // having no screen.
        run("inventory");
        assertTrue(run("/sfresume").contains("Screen aktif bukan Slimefun Guide."));

        // Clearing reports the checkpoint's category, deletes the file, and afterwards /sfresume
        // again finds nothing.
        assertTrue(run("/sfresumeclear").contains("Checkpoint category dihapus: §fResources"));
        assertFalse(Files.exists(CHECKPOINT));
        assertTrue(run("/sfresume").contains("Tidak ada checkpoint kategori"));
    }

    @Test
    void closingTheGuideMidScrapeStopsItWithACheckpoint() {
        run("guide", "tick", "/sfscrape");
        // Waits until the scraper has reached an item page, then closes the screen under it.
        tickUntilScreen("Iron Dust", 400);
        run("close");

        // The scraper does not stop on the first tick without a screen. It waits, so this allows
        // up to 200 ticks.
        String chat = tickUntil("Scraper berhenti", 200);

        assertTrue(chat.contains("screen Guide tertutup terlalu lama"), chat);
        assertTrue(Files.exists(CHECKPOINT));
    }

    @Test
    void anItemOnTheCursorStopsTheScrapeBeforeAnyClick() {
        // Slot 81 here picks up the Guide book from the hotbar onto the cursor.
        run("guide", "tick", "slot 81"); // the Guide book from the hotbar onto the cursor
        String chat = run("/sfscrape") + tickUntil("Scraper berhenti", 100);

        // The stop comes before any click: the screen is still the top Guide page and the book is
        // still on the cursor.
        assertTrue(chat.contains("cursor tidak kosong"), chat);
        assertEquals("Slimefun Guide", Play.screenTitle());
        assertTrue(run("screen").contains("cursor: 1 Slimefun Guide"));
    }

    @Test
    void anItemOnTheCursorWhenAClickIsRetriedStopsTheScrapeForGood() {
        var player = Game.launcher().mc.player;
        run("guide", "tick");
        var guide = (AbstractContainerScreen<?>) Game.launcher().mc.screen;
        // Swapping the open menu for the inventory menu makes the first click miss the Guide,
        // which forces a retry.
        player.containerMenu = player.inventoryMenu; // the server drops the first click
        run("/sfscrape", "tick 10");
        // Puts the book on the cursor between the first click and its retry.
        guide.getMenu().setCarried(player.getInventory().getItem(0)); // the Guide book onto the cursor

        String chat = tickUntil("Scraper berhenti", 200) + run("tick 20");

        // split with limit -1 keeps trailing empty parts, so length - 1 counts the occurrences.
        // Exactly one stop message across the extra 20 ticks shows the scrape is not restarted
        // after stopping.
        assertEquals(1, chat.split("Scraper berhenti: §fcursor tidak kosong", -1).length - 1, "a stopped scrape is not taken up again: " + chat);
        assertTrue(run("/sfstatus").contains("State      : §fIDLE"));
    }
}
