/*
 * Exercises RecipeRepository.INSTANCE's in-memory list and its JSON files under config: adding
 * with validation and duplicate detection, saving, reloading, falling back to the backup, saving
 * in the background after enough unsaved adds, and clearing. Before all tests the main, backup and
 * temp files are moved into a JUnit temporary directory; after all tests they are moved back, and
 * a config directory the tests created is removed if it is empty. Every test starts from clear(),
 * which the last test shows also deletes the files, so no test sees another's data.
 */
package my.talrolix.mod.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository persists under config/ of the working directory; a user's files there are set aside meanwhile. */
class RecipeRepositoryTest {
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final Path CONFIG = Path.of("config");
    private static final Path MAIN = CONFIG.resolve("bapelmod-recipes.json");
    private static final Path BACKUP = CONFIG.resolve("bapelmod-recipes.json.bak");
    private static final RecipeRepository repo = RecipeRepository.INSTANCE;

    @TempDir static Path setAside;
    /**
     * Lets the restore step tell apart a config directory the user had from one the tests created.
     */
    private static boolean configExisted;

    @BeforeAll
    static void setAsideUserFiles() throws IOException {
        configExisted = Files.isDirectory(CONFIG);
        // Moving the .tmp file as well means none of the three names is present when the first
        // test runs.
        for (Path f : List.of(MAIN, BACKUP, CONFIG.resolve("bapelmod-recipes.json.tmp"))) {
            if (Files.exists(f)) Files.move(f, setAside.resolve(f.getFileName()));
        }
    }

    @AfterAll
    static void restoreUserFiles() throws IOException {
        // Clearing before the move matters: clear deletes the repository files, so running it
        // after the restore would remove the user's files again.
        repo.clear();
        try (Stream<Path> kept = Files.list(setAside)) {
            // Files.move without REPLACE_EXISTING fails if the target exists; clear has just
            // removed those names.
            for (Path f : kept.toList()) Files.move(f, CONFIG.resolve(f.getFileName()));
        }
        if (!configExisted && Files.isDirectory(CONFIG)) {
            try (Stream<Path> left = Files.list(CONFIG)) {
                // Only an empty directory is deleted; Files.delete throws on a non-empty one, and
                // anything left there is not the tests' to remove.
                if (left.findAny().isEmpty()) Files.delete(CONFIG);
            }
        }
    }

    @BeforeEach
    void empty() {
        repo.clear();
    }

    /**
     * The count in cell 3 varies per call, so wire(1, ...) and wire(2, ...) are different recipes
     * while the capture time never matters for duplicates.
     */
    private static RecipeEntry wire(int ingotsInCell3, String capturedAt) {
        return new RecipeEntry("Copper Wire", "Enhanced Crafting Table",
                List.of("", "", "", "Copper Ingot", "Copper Ingot", "Copper Ingot"),
                List.of(0, 0, 0, ingotsInCell3, 1, 1), 8, capturedAt);
    }

    private static List<String> keys(List<RecipeEntry> entries) {
        return entries.stream().map(RecipeEntry::deduplicationKey).toList();
    }

    @Test
    void reloadRestoresWhatWasSavedAndDropsUnsavedAdds() {
        RecipeEntry exact = wire(2, "2024-05-01T10:00:00Z");
        // Built without ingredient counts, so this entry reloads as not exact.
        RecipeEntry legacy = new RecipeEntry("Iron Dust", "Ore Grinder", List.of("", "", "", "", "Iron Ore"), 1, "t");
        assertTrue(repo.addRecipe(exact));
        assertTrue(repo.addRecipe(legacy));
        repo.saveToFile();
        // Added after the save and never saved, so the reload below must drop it.
        repo.addRecipe(new RecipeEntry("Battery", "Enhanced Crafting Table", List.of("Copper Ingot"), 1, "t"));

        repo.loadFromFile();
        List<RecipeEntry> loaded = repo.getRecipes();
        // Keys are compared because the reload creates new entry objects; order matches the order
        // of the adds.
        assertEquals(keys(List.of(exact, legacy)), keys(loaded));
        assertEquals("2024-05-01T10:00:00Z", loaded.get(0).getCapturedAt());
        assertTrue(loaded.get(0).hasExactIngredientCounts());
        assertFalse(loaded.get(1).hasExactIngredientCounts());
    }

    @Test
    void sameRecipeCapturedAgainIsADuplicate() {
        assertTrue(repo.addRecipe(wire(1, "t1")));
        // Other capture time, output case and padding, and a control button in an empty cell.
        assertFalse(repo.addRecipe(new RecipeEntry(" COPPER WIRE", "Enhanced Crafting Table",
                List.of("Back", "", "", " Copper Ingot", "Copper Ingot", "Copper Ingot"),
                List.of(1, 0, 0, 1, 1, 1), 8, "t2")));
        // Only the count in cell 3 differs from the first add, which is enough for a second
        // recipe, giving size 2.
        assertTrue(repo.addRecipe(wire(2, "t3")));
        assertEquals(2, repo.size());
    }

    @Test
    void unusableEntriesAreRejected() {
        assertFalse(repo.addRecipe(null));
        assertFalse(repo.addRecipe(new RecipeEntry(null, "Ore Grinder", List.of("Iron Ore"), 1, "t")));
        // Every filled cell here is a guide control, so no real ingredient remains.
        assertFalse(repo.addRecipe(new RecipeEntry("Battery", "Enhanced Crafting Table",
                List.of("Next Page", "Search Items", ""), 1, "t")));
        assertEquals(0, repo.size());
    }

    @Test
    void loadFallsBackToTheBackupCleansItAndRewritesTheMainFile() throws IOException {
        Files.createDirectories(CONFIG);
        // The main file is unparsable, which forces the load onto the backup.
        Files.writeString(MAIN, "{ broken");
        // Of the six backup entries only two survive: the second Battery equals the first once its
        // Next Page cell is dropped, the Settings entry is rejected, and the string entry and the
        // entry with an object as ingredient are skipped.
        Files.writeString(BACKUP, """
                {"version":4,"recipes":[
                 {"outputItem":"Battery","machineName":"Enhanced Crafting Table","ingredients":["","Copper Ingot","","","Iron Dust"],
                  "ingredientCounts":[0,1,0,0,2],"ingredientCountsExact":true},
                 {"outputItem":"Battery","machineName":"Enhanced Crafting Table","ingredients":["Next Page","Copper Ingot","","","Iron Dust"],
                  "ingredientCounts":[1,1,0,0,2],"ingredientCountsExact":true},
                 {"outputItem":"Iron Dust","machineName":"Ore Grinder","ingredients":["","","","","Iron Ore"]},
                 {"outputItem":"Settings","machineName":"Ore Grinder","ingredients":["Iron Ore"]},
                 "not an object",
                 {"outputItem":"Gold Dust","machineName":"Ore Grinder","ingredients":[{"bad":1}]}
                ]}""");

        repo.loadFromFile();
        List<RecipeEntry> loaded = repo.getRecipes();
        assertEquals(List.of("Battery", "Iron Dust"), loaded.stream().map(RecipeEntry::getOutputItem).toList());
        // Five stored counts are padded with zeros to the nine grid cells.
        assertEquals(List.of(0, 1, 0, 0, 2, 0, 0, 0, 0), loaded.get(0).getIngredientCounts());
        // Without stored counts every filled cell counts 1 and the entry is not exact.
        assertEquals(List.of(0, 0, 0, 0, 1, 0, 0, 0, 0), loaded.get(1).getIngredientCounts());
        assertFalse(loaded.get(1).hasExactIngredientCounts());
        // The main file is rewritten from the cleaned list, so its count field is 2 rather than
        // the six entries in the backup.
        assertEquals(2, JsonParser.parseString(Files.readString(MAIN)).getAsJsonObject().get("count").getAsInt());
    }

    @Test
    void twentyFifthUnsavedAddSavesInTheBackground() throws Exception {
        // 24 adds are below the threshold and write nothing.
        for (int i = 1; i <= 24; i++) repo.addRecipe(wire(i, "t"));
        assertFalse(Files.exists(MAIN));

        // The 25th add starts the save on another thread, so the test polls every 20 ms for up to
        // 5 seconds for the file to appear.
        repo.addRecipe(wire(25, "t"));
        for (long end = System.currentTimeMillis() + 5_000; !Files.exists(MAIN) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(25, JsonParser.parseString(Files.readString(MAIN)).getAsJsonObject().get("count").getAsInt());
    }

    @Test
    void clearRemovesRecipesAndEveryFile() {
        repo.addRecipe(wire(1, "t"));
        // Two saves leave both the main file and its backup on disk, so clear is shown to remove
        // each.
        repo.saveToFile();
        repo.saveToFile();
        assertTrue(Files.exists(BACKUP));

        repo.clear();
        assertFalse(Files.exists(MAIN) || Files.exists(BACKUP));
        // Loading after clear finds no file to read, so the repository stays empty.
        repo.loadFromFile();
        assertEquals(0, repo.size());
    }
}
