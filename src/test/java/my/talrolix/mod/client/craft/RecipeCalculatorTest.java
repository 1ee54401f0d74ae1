/*
 * Checks RecipeCalculator's planning against recipes registered in RecipeRepository.INSTANCE and
 * items placed in the player's Inventory. Each test calls solve to build a CraftNode tree for a
 * target and amount, then reads that tree through getMissingRawMaterials, getCraftingSteps and
 * getTopDownGridPullMap; findRecipeFor is checked on its own. Setup calls Game.fresh() before
 * registering the four base recipes, and teardown calls it again after the test.
 */
package my.talrolix.mod.client.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.data.RecipeRepository;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import standin.Game;
import standin.World;

/** The planner job 17 runs every tick: the tree, what is missing, and the machine steps. */
class RecipeCalculatorTest {
    /**
     * Used by give to build stacks from a display name, so held items carry the same names the
     * recipes use.
     */
    private World world;
    private Inventory inv;

    @BeforeEach
    void worldWithRecipes() {
        world = Game.fresh().world;
        // Items written into this inventory are what solve counts as already held.
        inv = Game.launcher().mc.player.getInventory();
        // Cells fill the grid left to right and top to bottom, with an empty string for an empty
        // cell; the count is the output of one craft, so one wire craft turns 3 Copper Ingot into
        // 8 Copper Wire.
        recipe("Copper Wire", 8, "Enhanced Crafting Table", "", "", "", "Copper Ingot", "Copper Ingot", "Copper Ingot");
        recipe("Electric Motor", 1, "Enhanced Crafting Table", "", "Copper Wire", "", "Copper Wire", "Iron Ingot", "Copper Wire", "", "Copper Wire");
        recipe("Battery", 1, "Enhanced Crafting Table", "", "Copper Ingot", "", "", "Iron Dust", "", "", "Copper Ingot");
        recipe("Iron Dust", 1, "Ore Grinder", "", "", "", "", "Iron Ore");
    }

    @AfterEach
    void clear() {
        Game.fresh();
    }

    /**
     * Every entry is stored with the capture time "test"; only output, machine, cells and count
     * matter to the calculator.
     */
    private static void recipe(String output, int count, String machine, String... cells) {
        RecipeRepository.INSTANCE.addRecipe(new RecipeEntry(output, machine, List.of(cells), count, "test"));
    }

    /**
     * Replaces whatever the slot held, so a later give to the same slot does not add to it.
     */
    private void give(int slot, String item, int count) {
        inv.setItem(slot, world.stack(item, count));
    }

    @Test
    void solveRoundsCraftsUpUsesHeldIntermediatesAndListsStepsBottomUp() {
        // 3 motors need 3 Iron Ingot, and only 2 are held here, which leaves the 1 Iron Ingot in
        // the missing map.
        give(9, "Iron Ingot", 2);
        give(10, "Electric Motor", 5);
        CraftNode tree = RecipeCalculator.solve("Electric Motor", 3);

        // 3 motors: 12 wire = 2 crafts of 8 = 6 ingots; the motors held do not count for the target itself.
        assertEquals(Map.of("Copper Ingot", 6, "Iron Ingot", 1), RecipeCalculator.getMissingRawMaterials(tree));
        // The wire step shows the 12 wire needed, not the 16 that two crafts yield, and comes
        // before the motor that uses it.
        assertEquals("[12x Copper Wire @ Enhanced Crafting Table, 3x Electric Motor @ Enhanced Crafting Table]",
                RecipeCalculator.getCraftingSteps(tree).toString());
        // Keys run from the target down: the motor, then its ingredients in grid order (wire in
        // the first filled cell, iron next), then the wire's own ingredient.
        assertEquals(List.of("Electric Motor", "Copper Wire", "Iron Ingot", "Copper Ingot"),
                List.copyOf(RecipeCalculator.getTopDownGridPullMap(tree, true).keySet()));

        // 12 held wire cover the whole wire need, so the wire step disappears and no copper is
        // missing; only the motor step and the 1 Iron Ingot remain.
        give(11, "Copper Wire", 12);
        CraftNode held = RecipeCalculator.solve("Electric Motor", 3);
        assertEquals(Map.of("Iron Ingot", 1), RecipeCalculator.getMissingRawMaterials(held));
        assertEquals(1, RecipeCalculator.getCraftingSteps(held).size());
    }

    @Test
    void stockSharedByTwoBranchesIsCountedOnce() {
        // Battery and Electric Motor both draw on Copper Ingot, so held copper can only be used by
        // one of them.
        recipe("Power Unit", 1, "Enhanced Crafting Table", "Battery", "Electric Motor");
        give(9, "Copper Ingot", 3);
        CraftNode tree = RecipeCalculator.solve("Power Unit", 1);

        // Battery takes 2 of the 3 ingots; the wire for the motor (3 ingots) finds only 1.
        assertEquals(Map.of("Iron Ore", 1, "Copper Ingot", 2, "Iron Ingot", 1), RecipeCalculator.getMissingRawMaterials(tree));
        // Each branch's steps come before its parent: the Battery branch from the first cell, then
        // the motor branch, then the target.
        assertEquals(List.of("Iron Dust", "Battery", "Copper Wire", "Electric Motor", "Power Unit"),
                RecipeCalculator.getCraftingSteps(tree).stream().map(RecipeCalculator.CraftStep::getItemName).toList());
    }

    @Test
    void aBackpackCountsOnlyWhileItsCarrierIsInTheInventory() {
        // The cache entry places a 9-slot backpack at inventory index 8 holding 2 iron ore, keyed
        // by slot, lowercased title and size.
        BackpackCacheEntry pack = new BackpackCacheEntry();
        pack.titleBase = "Small Backpack";
        pack.size = 9;
        pack.playerInventoryIndex = 8;
        pack.containerHotbarIndex = 8;
        pack.items.put("iron ore", 2);
        AutoCraftManager.INSTANCE.backpackCache.put("slot-8|small backpack|9", pack);

        // 2 Batteries need 2 Iron Dust, ground from 2 Iron Ore that the cached backpack covers, so
        // only the 4 Copper Ingot are missing.
        assertEquals(Map.of("Copper Ingot", 4), RecipeCalculator.getMissingRawMaterials(RecipeCalculator.solve("Battery", 2)));
        // Emptying slot 8 removes the backpack's carrier, so its cached ore stops counting and 2
        // Iron Ore become missing.
        inv.setItem(8, ItemStack.EMPTY);
        assertEquals(Map.of("Copper Ingot", 4, "Iron Ore", 2), RecipeCalculator.getMissingRawMaterials(RecipeCalculator.solve("Battery", 2)));
    }

    @Test
    void aRecipeCycleEndsAsARawMaterial() {
        recipe("Alpha", 1, "Enhanced Crafting Table", "Beta");
        recipe("Beta", 1, "Enhanced Crafting Table", "Alpha");
        // Alpha needs Beta and Beta needs Alpha; expansion stops when Alpha reappears in its own
        // branch, so that inner Alpha is treated as a raw material.
        CraftNode tree = RecipeCalculator.solve("Alpha", 2);

        assertEquals(Map.of("Alpha", 2), RecipeCalculator.getMissingRawMaterials(tree));
        assertEquals("[2x Beta @ Enhanced Crafting Table, 2x Alpha @ Enhanced Crafting Table]", RecipeCalculator.getCraftingSteps(tree).toString());
    }

    @Test
    void aRecipeForTheAskedMachineWinsAndOtherwiseOnlyTheFallbackFindsOne() {
        // A second wire recipe, for another machine and with a different output count, so each
        // lookup shows which one it returned.
        recipe("Copper Wire", 4, "Magic Workbench", "Copper Ingot");
        RecipeEntry table = RecipeCalculator.findRecipeFor("Copper Wire", "Enhanced Crafting Table", false);
        assertEquals(8, table.getOutputCount());
        // The machine name matches regardless of case.
        assertEquals(4, RecipeCalculator.findRecipeFor("Copper Wire", "magic workbench", false).getOutputCount());
        // Without the fallback, a machine that has no recipe for the item yields null.
        assertNull(RecipeCalculator.findRecipeFor("Copper Wire", "Armor Forge", false));
        assertSame(table, RecipeCalculator.findRecipeFor("Copper Wire", "Armor Forge", true), "the scored best overall");
    }
}
