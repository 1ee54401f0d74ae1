/*
 * Plays AutoCraftManager jobs end to end through Game.run console input: slash commands plus look,
 * use, click, type, tick, close and hotbar actions. startCraft scrapes the guide, registers a
 * grid, a crafting table and a fast grinder by looking at their blocks, and starts a job from the
 * search screen; runJob then ticks until the manager's phase is IDLE or PAUSED. Assertions read
 * the printed output, the grid's stock map, the player's inventory and backpack through
 * Game.launcher(), and the JSON files the mod writes under config. Several tests edit the JSON
 * from Game.worldJson() and pass it to Game.fresh before starting, to change recipes, stock or
 * inventory.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import my.talrolix.mod.client.craft.AutoCraftManager;
import my.talrolix.mod.client.craft.AutoCraftManager.Phase;
import net.minecraft.client.Minecraft;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Jobs 10, 12 and 17 (JOBS.md) played from the console on the stand-in server of stubs/world.json. */
class AutoCraftJobTest {
    /**
     * The same singleton the console commands drive, so its phase reflects the job those commands
     * started.
     */
    private static final AutoCraftManager MOD = AutoCraftManager.INSTANCE;

    @BeforeEach
    void freshWorldWithDefaultSettings() {
        Game.fresh();
        // Grid batches of 64, fast-machine batches of 64 and full backpack use; tests that call
        // Game.fresh with an edited world repeat these three commands after it.
        Game.run("/sfgridbatch64 true", "/sffastbatch 64", "/sfbackpack full");
    }

    @AfterEach
    void leaveNoJob() {
        // Resetting after each test keeps a paused or unfinished job from reaching the next test.
        Game.fresh();
    }

    /** Scrapes the Guide, registers grid and machines, picks the recipe on the search screen and starts. */
    private static String startCraft(String search, String recipe, int plusClicks) {
        // The scrape gets 400 ticks before the screen closes; blocks at x 10, 12 and 14 are
        // registered as grid, crafting table and fast grinder by looking at each before its
        // command, then the craft screen is opened and searched.
        StringBuilder out = new StringBuilder(Game.run("guide", "tick", "/sfscrape", "tick 400", "close",
                "look 10 64 0", "/sfsetgrid", "look 12 64 0", "/sfsetmachine Enhanced Crafting Table",
                "look 14 64 0", "/sfsetfastmachine Fast Ore Grinder", "inventory", "click ⚒", "type " + search, "click " + recipe));
        // Each + click raises the amount by one, so one click crafts 2, as the battery test
        // asserts.
        for (int i = 0; i < plusClicks; i++) out.append(Game.run("click +"));
        return out.append(Game.run("click Mulai Auto-Craft")).toString();
    }

    /** Ticks until the job is idle or paused, at most 3000 ticks; returns what was printed. */
    private static String runJob() {
        StringBuilder out = new StringBuilder();
        // At most 60 rounds of 50 ticks, i.e. 3000 ticks; a job still running after that is simply
        // left, and the phase assertions then fail.
        for (int i = 0; i < 60 && MOD.getPhase() != Phase.IDLE && MOD.getPhase() != Phase.PAUSED; i++) out.append(Game.run("tick 50"));
        return out.toString();
    }

    private static Map<String, Integer> count(Container container, int slots) {
        Map<String, Integer> items = new HashMap<>();
        for (int i = 0; i < slots; i++) {
            // Slots holding the same name are summed, so the map shows totals per item rather than
            // per stack.
            if (!container.getItem(i).isEmpty()) items.merge(container.getItem(i).getHoverName().getString(), container.getItem(i).getCount(), Integer::sum);
        }
        return items;
    }

    private static Map<String, Integer> player() {
        // 36 covers the hotbar and main inventory, not armour or offhand.
        return count(Game.launcher().mc.player.getInventory(), 36);
    }

    private static Map<String, Integer> backpack() {
        // The backpack's contents are the Container kept as custom data on the stack in slot 8;
        // the cast fails if that slot holds anything else.
        Container contents = (Container) Game.launcher().mc.player.getInventory().getItem(8).getCustomData();
        return count(contents, contents.getContainerSize());
    }

    private static JsonObject config(String file) throws Exception {
        return JsonParser.parseString(Files.readString(Path.of("config", file))).getAsJsonObject();
    }

    /** Iron Dust: 1 in the grid, the other ground from the backpack's Iron Ore; Copper Ingot from the grid. */
    @Test
    void job17CraftsTwoBatteriesAndDepositsThemIntoTheBackpack() {
        // This is the grid's live stock map, so reading it after the job sees every pull.
        Map<String, Integer> stock = Game.launcher().world.grids.get(0).stock;
        String out = startCraft("battery", "Battery", 1) + runJob();

        assertTrue(out.contains("Selesai! §fBattery §aberhasil dibuat!"), out);
        assertEquals(Phase.IDLE, MOD.getPhase());
        assertEquals(2, backpack().get("Battery"), "final deposit: " + backpack());
        assertNull(player().get("Battery"));
        // 2 Batteries use 4 Copper Ingot and 2 Iron Dust; the grid gave a whole stack of copper.
        assertEquals(4, 64 - stock.get("Copper Ingot") - player().getOrDefault("Copper Ingot", 0));
        assertEquals(0, stock.get("Iron Dust"));
        assertEquals(16, stock.get("Iron Ore"), "the backpack's ore is used before the grid's");
        // 2 ore were in the backpack and one was ground, leaving 1 in the inventory or the
        // backpack.
        assertEquals(1, player().getOrDefault("Iron Ore", 0) + backpack().getOrDefault("Iron Ore", 0));
    }

    /** The search "Iron Ore" also matches "Compressed Iron Ore", and one result fits a page. */
    @Test
    void job17TurnsThePagesOfAFilteredGridToFindTheItem() {
        JsonObject world = JsonParser.parseString(Game.worldJson()).getAsJsonObject();
        world.getAsJsonObject("items").add("Compressed Iron Ore", JsonParser.parseString("{\"id\": \"minecraft:raw_iron_block\"}"));
        JsonObject grid = world.getAsJsonArray("blocks").get(0).getAsJsonObject();
        // One result slot per page, with two items matching the search, forces the job to turn
        // pages.
        grid.addProperty("resultSlots", 1);
        grid.getAsJsonObject("stock").addProperty("Compressed Iron Ore", 3);
        grid.getAsJsonObject("stock").addProperty("Iron Dust", 0);
        // Removing these contents leaves grid ore as the only source for the Iron Dust.
        world.getAsJsonArray("inventory").get(1).getAsJsonObject().remove("contents");
        Game.fresh(world.toString());
        Game.run("/sfgridbatch64 true", "/sffastbatch 64", "/sfbackpack full");

        String out = startCraft("battery", "Battery", 0) + runJob();

        assertTrue(out.contains("Selesai! §fBattery §aberhasil dibuat!"), out);
        // One of the 16 ore is ground for the single Battery's Iron Dust; the other 15 are in the
        // grid or the inventory.
        assertEquals(15, Game.launcher().world.grids.get(0).stock.get("Iron Ore") + player().getOrDefault("Iron Ore", 0));
    }

    /** The grinder's 64x batch takes all 6 Copper Ingot, 4 of which the Batteries still need. */
    @Test
    void job17PausesWhenAFastBatchUsesUpARawALaterStepNeeds() {
        JsonObject world = JsonParser.parseString(Game.worldJson()).getAsJsonObject();
        world.getAsJsonArray("recipes").get(3).getAsJsonObject().getAsJsonArray("ingredients").set(3, new JsonPrimitive("Copper Ingot"));
        JsonObject stock = world.getAsJsonArray("blocks").get(0).getAsJsonObject().getAsJsonObject("stock");
        stock.addProperty("Copper Ingot", 6);
        stock.addProperty("Iron Dust", 0);
        world.getAsJsonArray("inventory").get(1).getAsJsonObject().remove("contents");
        Game.fresh(world.toString());
        Game.run("/sfgridbatch64 true", "/sffastbatch 64", "/sfbackpack full");

        String out = startCraft("battery", "Battery", 1) + runJob();

        // runJob stops on PAUSED, so reaching this phase within the tick cap separates a pause
        // from endless re-planning.
        assertEquals(Phase.PAUSED, MOD.getPhase(), "the job re-plans the same pull forever");
        // The shortfall reported is the 4 Copper Ingot the two Batteries still need after the
        // batch.
        assertTrue(out.contains("Bahan dasar 'Copper Ingot' masih kurang 4x"), out);
    }

    /** A grinder item named like the Back button, ground from an input named like the Craft button. */
    @Test
    void job17CraftsInAFastMachineWhoseNamesLookLikeItsControls() {
        JsonObject world = JsonParser.parseString(Game.worldJson()).getAsJsonObject();
        world.getAsJsonObject("items").add("Crafting Table", JsonParser.parseString("{\"id\": \"minecraft:crafting_table\"}"));
        world.getAsJsonObject("items").add("Backing Plate", JsonParser.parseString("{\"id\": \"minecraft:iron_nugget\"}"));
        // A centered grinder recipe turning one Crafting Table into a Backing Plate, listed in the
        // first guide category so the scrape finds it.
        world.getAsJsonArray("recipes").add(JsonParser.parseString("{\"output\": \"Backing Plate\", \"machine\": \"Ore Grinder\","
                + " \"layout\": \"centered\", \"ingredients\": [\"\", \"\", \"\", \"\", \"Crafting Table\", \"\", \"\", \"\", \"\"]}"));
        world.getAsJsonObject("guide").getAsJsonArray("categories").get(0).getAsJsonObject().getAsJsonArray("items").add("Backing Plate");
        world.getAsJsonArray("blocks").get(0).getAsJsonObject().getAsJsonObject("stock").addProperty("Crafting Table", 8);
        Game.fresh(world.toString());
        Game.run("/sfgridbatch64 true", "/sffastbatch 64", "/sfbackpack full");

        String out = startCraft("backing", "Backing Plate", 1) + runJob();

        assertTrue(out.contains("Selesai! §fBacking Plate §aberhasil dibuat!"), out);
        // The plus click asks for 2, but the 64x batch grinds all 8 tables in the grid, so 8 end
        // in the backpack.
        assertEquals(8, backpack().get("Backing Plate"), "the 64x batch grinds all 8 tables: " + backpack());
    }

    @Test
    void job17PausesWhenARawMaterialIsNowhere() {
        // Copied, because the live map would change along with the grid.
        Map<String, Integer> before = new HashMap<>(Game.launcher().world.grids.get(0).stock);
        String out = startCraft("solar", "Solar Panel", 0) + runJob();

        assertEquals(Phase.PAUSED, MOD.getPhase());
        assertTrue(out.contains("Bahan dasar 'Silicon' (2x) tidak ditemukan melalui Search Network Grid dan tidak memiliki resep turunan."), out);
        assertFalse(out.contains("berhasil dibuat"));
        // The grid stock is unchanged, so the pause came before any pull.
        assertEquals(before, Game.launcher().world.grids.get(0).stock);
    }

    @Test
    void job10LearnsRightClickedBlocksButNeverOverridesARegisteredOne() throws Exception {
        // The grinder at 14 and the block at 16 are opened by use, then 16 is registered as the
        // table, then the real table at 12 is opened.
        String out = Game.run("use 14 64 0", "tick", "close", "use 16 64 0", "tick", "look 16 64 0",
                "/sfsetmachine Enhanced Crafting Table", "use 12 64 0", "tick", "close");

        assertTrue(out.contains("Mesin 'fast ore grinder' Terdeteksi & Di-cache!"), out);
        JsonObject blocks = config("bapelmod-blocks.json");
        assertEquals(2, blocks.size(), "stone opens nothing and is not learned: " + blocks);
        JsonObject fast = blocks.getAsJsonObject("fast ore grinder");
        // The grinder was only opened, so it is learned passively, in fast-batch mode.
        assertEquals("PASSIVE", fast.get("confidence").getAsString());
        assertEquals("FAST_MACHINE_BATCH", fast.get("mode").getAsString());
        assertEquals(14, fast.get("x").getAsInt());
        JsonObject table = blocks.getAsJsonObject("enhanced crafting table");
        assertEquals("USER_CONFIRMED", table.get("confidence").getAsString());
        assertEquals(16, table.get("x").getAsInt(), "opening the real table passively must not move a registered entry");
    }

    @Test
    void job12ScansABackpackOpenedWhileAJobRuns() throws Exception {
        Minecraft mc = Game.launcher().mc;
        // Selects hotbar slot 8, where the backpack is carried.
        Game.run("hotbar 8");
        // Opened while no job runs, so the status below shows an empty cache.
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        Game.run("tick", "close");
        assertTrue(Game.run("/sfbackpackstatus").contains("Cache=§f0"), "no job runs: nothing is scanned");

        // Started directly, without the search screen.
        MOD.startJob("Battery", 1);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        Game.run("tick");
        assertEquals(Phase.STARTING, MOD.getPhase(), "scanned by the open screen, not by the job's own preflight");
        String status = Game.run("/sfbackpackstatus");
        // Slot 8, hotbar 8, 8 of 9 slots free and 2 iron ore; item names are stored in lower case.
        assertTrue(status.contains("Small Backpack [Size 9] §7slot=8 hotbar=8 free=8 items={iron ore=2}"), status);
        // Saved under the same key form as the cache: slot, lowercased title and size.
        JsonObject saved = config("bapelmod-backpacks.json").getAsJsonObject("slot-8|small backpack|9");
        assertEquals(2, saved.getAsJsonObject("items").get("iron ore").getAsInt());

        ((Container) mc.player.getInventory().getItem(8).getCustomData()).setItem(0, ItemStack.EMPTY);
        mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        Game.run("tick");
        assertEquals(0, config("bapelmod-backpacks.json").getAsJsonObject("slot-8|small backpack|9").getAsJsonObject("items").size(),
                "the next open sees the backpack emptied and saves that");
    }
}
