/*
 * Builds 54-slot chest screens and checks how RecipeParser reads them. classifyPage sorts a screen
 * into root or category listing, recipe detail, non-recipe detail, non-guide or unknown; the find
 * methods return a button's slot index or -1; getClickableContentSlots lists the item slots of a
 * listing; parseRecipe turns a detail page into a RecipeEntry with nine cells, per-cell counts,
 * output and workstation. Names are given as custom names, often with § formatting codes and
 * arrows, so the tests also show that names are cleaned before they are matched or stored.
 */
package my.talrolix.mod.client.scraper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.scraper.RecipeParser.PageType;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Guide pages as the server shows them: a 54-slot chest menu over the player's slots. */
class RecipeParserTest {

    private static ItemStack stack(String id, String name, int count) {
        // With a null name the stack keeps only its item's own name, which is how the filler panes
        // are made.
        ItemStack stack = new ItemStack(Item.byId(id, 64), count);
        return name == null ? stack : stack.setCustomName(Component.literal(name));
    }

    private static ItemStack stack(String id, String name) {
        return stack(id, name, 1);
    }

    /** slotsAndStacks alternates a GUI slot index and the stack shown there. */
    private static ContainerScreen page(String title, Object... slotsAndStacks) {
        // Only the 54 chest slots are filled; the indexes passed in are chest slot indexes.
        SimpleContainer chest = new SimpleContainer(54);
        for (int i = 0; i < slotsAndStacks.length; i += 2) chest.setItem((Integer) slotsAndStacks[i], (ItemStack) slotsAndStacks[i + 1]);
        // A fresh player supplies the inventory the chest menu places below the chest slots.
        Inventory inventory = new Player(null).getInventory();
        return new ContainerScreen(new ChestMenu(1, inventory, chest), inventory, Component.literal(title));
    }

    /**
     * The colour code and arrow in this name are removed by cleaning before it is recognised as
     * Back.
     */
    private static final ItemStack BACK = stack("minecraft:arrow", "§7← Back");
    private static final ItemStack PANE = stack("minecraft:gray_stained_glass_pane", null);
    private static final ItemStack TABLE = stack("minecraft:crafting_table", "Enhanced Crafting Table");

    @Test
    void listingPagesAreToldApartByBackButtonTitleAndChrome() {
        // The guide title with pane chrome in the top row and items below makes a root listing;
        // the panes at 0, 4 and 8 are not content slots.
        ContainerScreen root = page("Slimefun Guide", 0, PANE, 4, PANE, 8, PANE,
                9, stack("minecraft:iron_ingot", "Resources"), 10, stack("minecraft:redstone", "Electricity"));
        assertEquals(PageType.ROOT_LISTING, RecipeParser.classifyPage(root));
        assertEquals(List.of(9, 10), RecipeParser.getClickableContentSlots(root));

        // The same title and panes with no content items is not enough to classify the page.
        assertEquals(PageType.UNKNOWN, RecipeParser.classifyPage(page("Slimefun Guide", 0, PANE, 4, PANE)));

        // The back button carries the non-English name Kembali, and the page buttons are found by
        // name despite their « and » marks.
        ContainerScreen category = page("Slimefun Guide - Resources", 1, stack("minecraft:arrow", "Kembali"),
                9, stack("minecraft:iron_ingot", "Copper Ingot"), 10, stack("minecraft:sugar", "Iron Dust"),
                46, stack("minecraft:lime_stained_glass_pane", "« Previous Page"),
                52, stack("minecraft:lime_stained_glass_pane", "Next Page »"));
        assertEquals(PageType.CATEGORY_LISTING, RecipeParser.classifyPage(category));
        assertEquals(1, RecipeParser.findBackButton(category));
        assertEquals(46, RecipeParser.findPreviousPageButton(category));
        assertEquals(52, RecipeParser.findNextPageButton(category));
        // Back and page buttons are excluded, leaving only the two items as clickable content.
        assertEquals(List.of(9, 10), RecipeParser.getClickableContentSlots(category));

        // No back button and no guide title: pane chrome plus a search control still marks a listing.
        ContainerScreen chrome = page("Items", 0, PANE, 1, PANE, 2, PANE, 4, stack("minecraft:name_tag", "Search..."),
                9, stack("minecraft:iron_ingot", "Copper Ingot"));
        assertEquals(PageType.CATEGORY_LISTING, RecipeParser.classifyPage(chrome));
    }

    @Test
    void detailPagesWithoutARecognisedRecipeAreNonRecipeDetails() {
        ContainerScreen noRecipe = page("Iron Dust", 0, BACK, 16, stack("minecraft:sugar", "Iron Dust"));
        assertEquals(PageType.NON_RECIPE_DETAIL, RecipeParser.classifyPage(noRecipe));
        // A page that is not a recipe still yields an entry rather than null: output Unknown and
        // nine empty cells.
        RecipeEntry unknown = RecipeParser.parseRecipe(noRecipe, "Ore Grinder");
        assertEquals("Unknown", unknown.getOutputItem());
        assertEquals(List.of("", "", "", "", "", "", "", "", ""), unknown.getIngredients());

        // A grid and an output, but neither a title match nor a workstation: not trusted as a recipe.
        ContainerScreen unconfirmed = page("Some Other Item", 0, BACK, 10, stack("minecraft:iron_ingot", "Iron Ingot"),
                16, stack("minecraft:sugar", "Iron Dust"));
        assertEquals(PageType.NON_RECIPE_DETAIL, RecipeParser.classifyPage(unconfirmed));
    }

    @Test
    void plainContainersAreNotGuidePages() {
        // Known container titles win even over a page that looks like a recipe.
        ContainerScreen backpack = page("Small Backpack [Size 27]", 0, BACK, 10, stack("minecraft:iron_ingot", "Iron Ingot"),
                16, stack("minecraft:sugar", "Small Backpack [Size 27]"));
        assertEquals(PageType.NON_GUIDE, RecipeParser.classifyPage(backpack));
        // On a non-guide page the arrow at slot 0 is not reported as a back button.
        assertEquals(-1, RecipeParser.findBackButton(backpack));

        // A plain chest with no back button, no guide title and no pane chrome.
        ContainerScreen chest = page("Loot", 0, stack("minecraft:iron_ingot", "Iron Ingot"), 5, stack("minecraft:diamond", null));
        assertEquals(PageType.NON_GUIDE, RecipeParser.classifyPage(chest));
    }

    @Test
    void standardLayoutKeepsGridPositionsCountsAndTheSlot3Workstation() {
        ContainerScreen motor = page("Electric Motor",
                0, BACK,
                1, stack("minecraft:string", "§bCopper Wire"),
                2, stack("minecraft:barrier", null),
                3, TABLE,
                8, stack("minecraft:knowledge_book", "Official Slimefun Wiki"),
                9, stack("minecraft:string", "Copper Wire", 3),
                10, stack("minecraft:iron_ingot", "Iron Ingot"),
                11, stack("minecraft:string", "Copper Wire"),
                16, stack("minecraft:redstone", "Electric Motor", 2),
                19, stack("minecraft:string", "Copper Wire"));
        assertEquals(PageType.RECIPE_DETAIL, RecipeParser.classifyPage(motor));

        // The caller passes Magic Workbench, but the table shown in slot 3 takes precedence.
        RecipeEntry entry = RecipeParser.parseRecipe(motor, "Magic Workbench");
        assertEquals("Electric Motor", entry.getOutputItem());
        assertEquals(2, entry.getOutputCount());
        assertEquals("Enhanced Crafting Table", entry.getMachineName());
        // Slot 0 (Back) and slot 2 (barrier filler) are not ingredients, but keep their cells.
        assertEquals(List.of("", "Copper Wire", "", "Copper Wire", "Iron Ingot", "Copper Wire", "", "Copper Wire", ""),
                entry.getIngredients());
        // The 3 comes from the stack count in slot 9, which holds grid cell 3; slot 1's colour
        // code is stripped, so it reads as Copper Wire too.
        assertEquals(List.of(0, 1, 0, 3, 1, 1, 0, 1, 0), entry.getIngredientCounts());

        // One ingredient ties the centered layout, which must not take the slot-3 workstation as its ingredient.
        ContainerScreen wire = page("Copper Wire", 0, BACK, 3, TABLE, 10, stack("minecraft:copper_ingot", "Copper Ingot"),
                16, stack("minecraft:string", "Copper Wire", 8));
        // With a null caller name, the machine can only have come from the slot-3 table.
        RecipeEntry single = RecipeParser.parseRecipe(wire, null);
        assertEquals(List.of("", "", "", "", "Copper Ingot", "", "", "", ""), single.getIngredients());
        assertEquals("Enhanced Crafting Table", single.getMachineName());
    }

    @Test
    void centeredLayoutReadsTheWorkstationFromSlot10() {
        ContainerScreen dust = page("Iron Dust", 0, BACK,
                10, stack("minecraft:dispenser", "Ore Grinder"),
                13, stack("minecraft:raw_iron", "Iron Ore"),
                16, stack("minecraft:sugar", "§fIron Dust"));
        assertEquals(PageType.RECIPE_DETAIL, RecipeParser.classifyPage(dust));

        // The ingredient in slot 13 lands in the centre cell, and the output's §f code is
        // stripped.
        RecipeEntry entry = RecipeParser.parseRecipe(dust, null);
        assertEquals("Ore Grinder", entry.getMachineName());
        assertEquals(List.of("", "", "", "", "Iron Ore", "", "", "", ""), entry.getIngredients());
    }

    @Test
    void workstationFallsBackToCallerNameThenUnknown() {
        ContainerScreen noMarker = page("Battery", 0, BACK, 1, stack("minecraft:copper_ingot", "Copper Ingot"),
                16, stack("minecraft:redstone", "Battery"));
        // With no workstation on the page, the caller's name is used after cleaning removes its
        // colour code and the double space; with null it is Unknown.
        assertEquals("Magic Workbench", RecipeParser.parseRecipe(noMarker, "§6Magic  Workbench").getMachineName());
        assertEquals("Unknown", RecipeParser.parseRecipe(noMarker, null).getMachineName());
    }
}
