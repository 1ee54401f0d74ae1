/*
 * Runs the mod's chat commands end to end against a simulated client, starting each test from a
 * fresh world and driving it with run, which takes command or action strings and returns the text
 * they produced. The tests then check chat text, the config JSON files and the log files. They
 * cover startup logging and command registration, clearing recipes and checkpoints, registering
 * blocks, changing settings by command and by screen button, the backpack cache commands, the log
 * commands, and the vanilla recipe dump and reload. They also cover unknown commands, bad
 * arguments and invalid targets.
 */
package my.talrolix.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Play.config;
import static standin.Play.read;
import static standin.Play.run;
import static standin.Play.stopOnSecondItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import my.talrolix.mod.client.craft.VanillaRecipeBook;

import standin.Game;
import standin.Play;

/** Jobs 1, 7, 9-14: the start, and the chat commands that clear, register, set, list and dump. */
class CommandJobsTest {
    /**
     * Both paths are resolved through config so they point at the simulated config folder used by
     * every test.
     */
    private static final Path BLOCKS = config("bapelmod-blocks.json");
    private static final Path VANILLA = config("bapelmod-vanilla-recipes.json");

    @BeforeEach
    void freshWorld() {
        // Each test starts with fresh world and file state, so files written by one test never
        // affect another.
        Play.fresh();
    }

    private static JsonObject json(Path file) {
        // Fails when the file is missing or its top level is not a JSON object.
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    @Test
    void job1_startLoadsTheRecipeFileLogsAndRegistersTheCommands() throws Exception {
        // The init line carries the recipe count found on disk at start and must appear in both
        // the game log and the mod's own log.
        String line = "Client init selesai. " + Game.RECIPES_ON_DISK_AT_START + " resep dimuat";
        assertTrue(read(Path.of("logs", "latest.log")).contains(line));
        assertTrue(read(config("bapelmod-logs/bapelmod-latest.log")).contains(line));

        // containsAll allows extra commands, and the message prints the actual set when one is
        // missing.
        Set<String> commands = Game.launcher().dispatcher.getRoot().getChildren().stream()
                .map(c -> c.getName()).collect(Collectors.toSet());
        assertTrue(commands.containsAll(List.of("sfscrape", "sfstop", "sfresume", "sfresumeclear", "sfstatus", "sfexport",
                "sfclear", "sfreset", "sfsetgrid", "sfsetmachine", "sfsetfastmachine", "sfsetfastcrafttable", "sfclearblocks",
                "sfcacheclean", "sfgridbatch64", "sffastbatch", "sfbackpack", "sfbackpackstatus", "sfbackpackrescan",
                "sfbackpackclear", "sflog", "sflogfilter", "sfvanilladump", "sfvdump", "sfvanillareload", "sfvstatus")), commands.toString());
        assertTrue(run("/sfstatus").contains("Status Scraper & Auto-Craft"));
    }

    @Test
    void job7_clearRemovesRecipesTheirFilesAndTheCheckpoint() {
        // Stopping on the second item leaves a checkpoint file and one saved recipe, which is the
        // §f1 count in the clear message.
        stopOnSecondItem();
        assertTrue(Files.exists(config("bapelmod-scraper-checkpoint.json")));

        assertTrue(run("/sfclear").contains("§f1 §aresep dan checkpoint berhasil dihapus"));

        // The recipe file, its .bak copy and the checkpoint must all be gone.
        for (String f : List.of("bapelmod-recipes.json", "bapelmod-recipes.json.bak", "bapelmod-scraper-checkpoint.json")) {
            assertFalse(Files.exists(config(f)), f);
        }
        String status = run("/sfstatus");
        assertTrue(status.contains("Resep      : §f0 tersimpan") && status.contains("Resume     : §ftidak ada"), status);
    }

    @Test
    void job9_lookingAtBlocksRegistersGridMachinesAndFastMachines() {
        // Each "look x y z" aims at a block before the command that registers it. The fast
        // crafting table command takes no name.
        String chat = run("look 10 64 0", "/sfsetgrid", "look 12 64 0", "/sfsetmachine Enhanced Crafting Table",
                "look 14 64 0", "/sfsetfastmachine Fast Ore Grinder", "look 16 64 0", "/sfsetfastcrafttable");

        assertTrue(chat.contains("Berhasil mendaftarkan Network Grid pada posisi: §f10, 64, 0"), chat);
        assertTrue(chat.contains("Fast Crafting Table didaftarkan pada posisi: §f16, 64, 0"), chat);
        JsonObject blocks = json(BLOCKS);
        // Blocks are keyed by their lowercase name, and the Grid is always stored as "network
        // grid".
        assertEquals(Set.of("network grid", "enhanced crafting table", "fast ore grinder", "fast crafting table"), blocks.keySet());
        // The Grid and the Enhanced Crafting Table use POSITIONAL_3X3, while both fast blocks use
        // FAST_MACHINE_BATCH.
        assertBlock(blocks, "network grid", 10, "NETWORK_GRID", "POSITIONAL_3X3");
        assertBlock(blocks, "enhanced crafting table", 12, "MACHINE", "POSITIONAL_3X3");
        assertBlock(blocks, "fast ore grinder", 14, "MACHINE", "FAST_MACHINE_BATCH");
        assertBlock(blocks, "fast crafting table", 16, "MACHINE", "FAST_MACHINE_BATCH");
    }

    private static void assertBlock(JsonObject blocks, String key, int x, String role, String mode) {
        JsonObject b = blocks.getAsJsonObject(key);
        assertEquals(List.of(x, 64, 0), List.of(b.get("x").getAsInt(), b.get("y").getAsInt(), b.get("z").getAsInt()), key);
        // Every block registered by command is stored with confidence USER_CONFIRMED.
        assertEquals(List.of(role, mode, "USER_CONFIRMED"),
                List.of(b.get("role").getAsString(), b.get("mode").getAsString(), b.get("confidence").getAsString()), key);
    }

    @Test
    void job10_cacheCleanKeepsGoodEntriesAndClearBlocksEmptiesTheCache() {
        run("look 10 64 0", "/sfsetgrid", "look 12 64 0", "/sfsetmachine Enhanced Crafting Table");

        // Two blocks registered just before are valid, so cleaning removes none and keeps both.
        assertTrue(run("/sfcacheclean").contains("Removed=§f0 §aSisa=§f2"));
        assertEquals(2, json(BLOCKS).size());
        assertTrue(run("/sfclearblocks").contains("Berhasil menghapus §f2 §akoordinat blok dari cache!"));
        assertEquals(0, json(BLOCKS).size());
        assertTrue(run("/sfstatus").contains("Blok       : §f0 koordinat dicache"));
    }

    @Test
    void job11_settingsChangeByCommandAndBySearchScreenButtons() {
        // Moves every mode away from the value its button will switch to, so each click below
        // shows a visible change.
        String chat = run("/sfgridbatch64 false", "/sffastbatch max", "/sfbackpack deposit");
        assertTrue(chat.contains("Network Grid batch: §fExact") && chat.contains("FastMachine batch: §fMAX")
                && chat.contains("Backpack mode: §fDeposit"), chat);
        // Opens the player inventory and clicks the ⚒ button to show the settings widgets.
        run("inventory", "click ⚒");
        String before = run("screen");
        assertTrue(before.contains("widget 'Grid: Exact'") && before.contains("widget 'Fast: MAX'")
                && before.contains("widget 'Backpack: Deposit'"), before);
        // No command sets the click mode, so its current value is read here and the test expects
        // it to flip.
        boolean shiftRight = before.contains("widget 'Click: S+R'");

        // One click each changes Exact to 64-stack, MAX to 1x, Deposit to Full, and S+R to S+L or
        // back.
        chat = run("click Grid:", "click Fast:", "click Click:", "click Backpack:");

        assertTrue(chat.contains("Network Grid batch: §f64-stack") && chat.contains("FastMachine batch: §f1x")
                && chat.contains("Backpack mode: §fFull"), chat);
        String after = run("screen");
        assertTrue(after.contains("widget 'Grid: 64-stack'") && after.contains("widget 'Fast: 1x'")
                && after.contains("widget 'Backpack: Full'") && after.contains("widget 'Click: " + (shiftRight ? "S+L" : "S+R") + "'"), after);
    }

    @Test
    void job12_backpackStatusRescanAndClear() throws Exception {
        // Deleting the file makes the cache start empty. The fresh inventory has a Small Backpack
        // at index 8 as the only candidate.
        Files.deleteIfExists(config("bapelmod-backpacks.json"));

        assertTrue(run("/sfbackpackstatus").contains("§6Cache=§f0 §6Candidates=§f#8=Small Backpack"));
        assertTrue(run("/sfbackpackrescan").contains("Backpack rescan dijadwalkan. Kandidat: §f#8=Small Backpack"));
        assertTrue(run("/sfbackpackclear").contains("Cache Backpack dibersihkan (§f0§6 entri)"));
        // Clearing leaves an empty JSON object in the file rather than deleting it.
        assertEquals(0, json(config("bapelmod-backpacks.json")).size());
    }

    @Test
    void job13_logPathToTheClipboardAndAFilteredLatestLog() {
        // A line from another logger must reach latest.log but not the filtered copy.
        LogManager.getLogger("not.the.mod").info("a line of another logger");
        Path live = config("bapelmod-logs/bapelmod-latest.log").toAbsolutePath();
        Path filtered = config("bapelmod-logs/bapelmod-filtered-latest.log").toAbsolutePath();

        assertTrue(run("/sflog").contains(live.toString()));
        // Each log command copies the absolute path of its file to the clipboard.
        assertEquals("[CLIPBOARD] " + live, run("clipboard").trim());
        assertTrue(run("/sflogfilter").contains("latest.log sudah difilter"));
        assertEquals("[CLIPBOARD] " + filtered, run("clipboard").trim());

        String kept = read(filtered);
        assertTrue(read(Path.of("logs", "latest.log")).contains("a line of another logger"));
        assertTrue(kept.startsWith("# TalrolixAutoMod filtered log") && kept.contains("Client init selesai"), kept);
        assertFalse(kept.contains("a line of another logger"));
    }

    @Test
    void job14_vanillaDumpWritesTheFileAndReloadReadsItBack() throws Exception {
        Files.deleteIfExists(VANILLA);
        String dump = run("/sfvdump");
        JsonObject file = json(VANILLA);
        int n = file.getAsJsonArray("recipes").size();
        assertTrue(dump.contains("Vanilla recipe dump selesai: §f" + n + " §aresep. File: §f" + VANILLA.toAbsolutePath()), dump);
        // Maps each output item to its number of Stick ingredients. The merge function keeps the
        // first recipe when outputs repeat.
        Map<String, Long> sticks = file.getAsJsonArray("recipes").asList().stream().map(JsonElement::getAsJsonObject)
                .collect(Collectors.toMap(r -> r.get("outputItem").getAsString(), r -> r.getAsJsonArray("ingredients").asList().stream()
                        .filter(i -> i.getAsString().equals("Stick")).count(), (a, b) -> a));
        // Ingredients are listed once per use, so Oak Fence Gate counts 4 sticks and Activator
        // Rail 2.
        assertEquals(List.of(4L, 2L), List.of(sticks.get("Oak Fence Gate"), sticks.get("Activator Rail")));

        // Appends one hand-made recipe so the reload must report n + 1, which shows it read the
        // edited file.
        JsonObject added = new JsonObject();
        added.addProperty("outputItem", "Test Lamp");
        JsonArray grid = new JsonArray();
        grid.add("Glowstone");
        added.add("ingredients", grid);
        file.getAsJsonArray("recipes").add(added);
        Files.writeString(VANILLA, file.toString());

        assertTrue(run("/sfvanillareload").contains("Vanilla recipe reload selesai: §f" + (n + 1)));
        String status = run("/sfvstatus");
        assertTrue(status.contains("Vanilla fallback: §f" + (n + 1) + " §bresep aktif") && status.contains("json+safe-builtin:"), status);
    }

    // ─── rules and error paths ───────────────────────────────────────────────

    @Test
    void unknownCommandsAndMissingArgumentsAnswerInChat() {
        // Both errors come from the command dispatcher before any mod code runs.
        assertTrue(run("/sfnope").contains("[CHAT] §cUnknown command"));
        assertTrue(run("/sfsetmachine").contains("[CHAT] §cUnknown or incomplete command"));
    }

    @Test
    void registrationRefusesNothingAirAndABlankName() {
        // Aiming at nothing is refused for each kind of registration.
        assertTrue(run("/sfsetgrid").contains("Anda harus melihat ke sebuah blok kargo grid!"));
        assertTrue(run("look none", "/sfsetfastcrafttable").contains("Anda harus melihat ke Fast Crafting Table!"));
        run("look 0 64 5"); // air
        assertTrue(run("/sfsetgrid").contains("Blok tidak valid (udara)!"));
        assertTrue(run("/sfsetmachine Enhanced Crafting Table").contains("Blok tidak valid (udara)!"));
        run("look 12 64 0");
        // A name made only of spaces counts as blank.
        assertTrue(run("/sfsetmachine   ").contains("Nama mesin tidak boleh kosong!"));
        assertTrue(run("/sfsetfastmachine   ").contains("Nama mesin tidak boleh kosong!"));

        // None of the refused registrations wrote a block.
        assertEquals(0, json(BLOCKS).size());
    }

    @Test
    void aBlockKeepsOneNameAndThereIsOneGrid() {
        // Naming the same block twice keeps only the last name. A second Grid moves the single
        // "network grid" entry to x=16.
        run("look 12 64 0", "/sfsetmachine Enhanced Crafting Table", "/sfsetmachine Magic Workbench");
        run("look 10 64 0", "/sfsetgrid", "look 16 64 0", "/sfsetgrid");

        JsonObject blocks = json(BLOCKS);
        assertEquals(Set.of("magic workbench", "network grid"), blocks.keySet());
        assertEquals(16, blocks.getAsJsonObject("network grid").get("x").getAsInt());
    }

    @Test
    void badModeWordsPrintUsageAndKeepTheMode() {
        // Sets known non-default modes so the test can show they survive the invalid words.
        run("/sfgridbatch64 false", "/sffastbatch 16", "/sfbackpack cache");

        // 17 is not one of the allowed batch sizes.
        assertTrue(run("/sffastbatch 17").contains("Mode FastMachine tidak valid. Pakai: 1, 16, 32, 64, max"));
        assertTrue(run("/sfbackpack sideways").contains("Mode Backpack tidak valid. Pakai: off, cache, retrieve, deposit, full"));
        // This error comes from parsing the boolean argument, not from the mod.
        assertTrue(run("/sfgridbatch64 maybe").contains("Invalid bool, expected true or false but found 'maybe'"));

        String settings = run("inventory", "click ⚒", "screen");
        // The settings summary still shows Exact, 16x and Cache.
        assertTrue(settings.contains("Grid=Exact | Fast=16x") && settings.contains("Backpack=Cache"), settings);
    }

    @Test
    void clearDuringAScrapeStopsItAndLeavesNothingToResume() {
        // Opens the guide, starts a scrape, and ticks until the Iron Dust screen shows, within 400
        // ticks.
        run("guide", "tick", "/sfscrape");
        Play.tickUntilScreen("Iron Dust", 400);

        // Reset stops the running scrape and clears recipes and checkpoint in a single command.
        String chat = run("/sfreset");

        assertTrue(chat.contains("Scraper berhenti") && chat.contains("resep dan checkpoint berhasil dihapus"), chat);
        assertFalse(Files.exists(config("bapelmod-scraper-checkpoint.json")));
        // After 20 more ticks the scraper must still be IDLE, so nothing resumed.
        assertTrue(run("tick 20", "/sfstatus").contains("State      : §fIDLE"));
    }

    @Test
    void vanillaReloadFallsBackToTheBuiltInRecipesWhenTheFileIsGoneOrEmpty() throws Exception {
        // The expected count comes from VanillaRecipeBook's built-in list, not from a file.
        String builtIn = "§f" + VanillaRecipeBook.getBuiltInRecipes().size() + " §aresep aktif.";
        Files.deleteIfExists(VANILLA);
        String gone = run("/sfvanillareload");
        assertTrue(gone.contains(builtIn) && gone.contains("builtin fallback (JSON not found)"), gone);

        // A file whose recipes array is empty is treated like a missing one and falls back to the
        // built-in recipes, with a different reason in the message.
        Files.writeString(VANILLA, "{\"recipes\": []}");
        String empty = run("/sfvanillareload");
        assertTrue(empty.contains(builtIn) && empty.contains("builtin fallback (JSON invalid or empty)"), empty);
    }
}
