/*
 * Client-side screen where the player searches stored recipes by output name, picks one, sets a
 * quantity, and either starts an auto-craft job or views a material plan. Typing runs
 * updateSearch, which filters allRecipes into filteredRecipes, resets the page and the selection,
 * and calls refreshList to fill five fixed result buttons for the current page. Clicking a result
 * solves a craft tree for the current quantity and shows it in the overlay, and each quantity edit
 * solves it again. selectedRecipe and selectedRecipeTree are the shared state that gates the start
 * button, the overlay button and the right-hand detail panel. The side buttons forward to the
 * AutoCraftManager, RecipeRepository, scraper and VanillaRecipeBook singletons.
 */
package my.talrolix.mod.client.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.talrolix.mod.client.craft.AutoCraftManager;
import my.talrolix.mod.client.craft.CraftNode;
import my.talrolix.mod.client.craft.MissingMaterialsOverlay;
import my.talrolix.mod.client.craft.RecipeCalculator;
import my.talrolix.mod.client.craft.VanillaRecipeBook;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.data.RecipeRepository;
import my.talrolix.mod.client.scraper.SfGuideScraperManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen Pencarian & Kalkulator Auto-Craft.
 */
public final class AutoCraftSearchScreen extends Screen {
    /**
     * Screen that onClose switches back to.
     */
    private final Screen parent;
    private EditBox searchBox;
    
    /**
     * Copy of the repository's recipes taken once in the constructor; after that only the
     * delete-recipes button changes it, so recipes added to the repository later appear only in a
     * newly constructed screen.
     */
    private final List<RecipeEntry> allRecipes;
    /**
     * Entries of allRecipes whose cleaned, lowercased output name contains the query; rebuilt by
     * updateSearch and indexed page by page.
     */
    private final List<RecipeEntry> filteredRecipes = new ArrayList<>();
    
    /**
     * Zero-based page; page p shows filteredRecipes indices p*5 through p*5+4.
     */
    private int currentPage = 0;
    private static final int ITEMS_PER_PAGE = 5;
    
    /**
     * Set together with selectedRecipeTree by selectRecipeAtIndex and cleared together; code that
     * acts on a selection checks that both are non-null.
     */
    private RecipeEntry selectedRecipe = null;
    private CraftNode selectedRecipeTree = null;
    
    /**
     * Holds exactly ITEMS_PER_PAGE buttons, where slot i shows filteredRecipes[currentPage*5 + i].
     */
    private final List<Button> recipeButtons = new ArrayList<>();
    private Button prevButton;
    private Button nextButton;
    private Button startCraftButton;
    private Button decButton;
    private Button incButton;
    private EditBox qtyBox;
    private Button gridBatchButton;
    private Button fastBatchButton;
    private Button gridClickButton;
    private Button backpackButton;

    public AutoCraftSearchScreen(Screen parent) {
        super(Component.literal("TalrolixMod Auto-Craft"));
        this.parent = parent;
        this.allRecipes = new ArrayList<>(RecipeRepository.INSTANCE.getRecipes());
    }

    @Override
    protected void init() {
        // Clearing recipeButtons first means a repeated init leaves only the new buttons in the
        // list that refreshList indexes by slot.
        int centerX = width / 2;
        
        // Search Box
        searchBox = new EditBox(font, centerX - 120, 40, 240, 20, Component.literal("Cari resep..."));
        searchBox.setResponder(this::updateSearch);
        addRenderableWidget(searchBox);

        // List result (Item buttons)
        recipeButtons.clear();
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            // Copied into an effectively final local so each lambda keeps its own slot number.
            final int index = i;
            Button btn = Button.builder(Component.literal(""), b -> selectRecipeAtIndex(index))
                    .bounds(centerX - 120, 70 + i * 22, 240, 20)
                    .build();
            // Stays hidden until refreshList assigns this slot an entry.
            btn.visible = false;
            addRenderableWidget(btn);
            recipeButtons.add(btn);
        }

        // Paging Buttons
        prevButton = Button.builder(Component.literal("◀"), b -> {
            if (currentPage > 0) {
                currentPage--;
                refreshList();
            }
        }).bounds(centerX - 120, 185, 40, 20).build();
        addRenderableWidget(prevButton);

        nextButton = Button.builder(Component.literal("▶"), b -> {
            // Advances only if the next page would start inside the list; with 12 results on page
            // 1, 2*5 = 10 < 12, so page 2 shows indices 10 and 11.
            if ((currentPage + 1) * ITEMS_PER_PAGE < filteredRecipes.size()) {
                currentPage++;
                refreshList();
            }
        }).bounds(centerX + 80, 185, 40, 20).build();
        addRenderableWidget(nextButton);

        // Quantity Box
        qtyBox = new EditBox(font, centerX - 95, 215, 30, 20, Component.literal("1"));
        // The initial value is set before the responder is attached, so it does not trigger
        // updateQuantity.
        qtyBox.setValue("1");
        qtyBox.setResponder(this::updateQuantity);
        qtyBox.visible = false;
        addRenderableWidget(qtyBox);

        // Never lowers the quantity below 1; setValue fires updateQuantity, which solves the tree
        // again and refreshes the overlay.
        decButton = Button.builder(Component.literal("-"), b -> {
            int qty = getSelectedQty();
            if (qty > 1) qtyBox.setValue(String.valueOf(qty - 1));
        }).bounds(centerX - 120, 215, 20, 20).build();
        decButton.visible = false;
        addRenderableWidget(decButton);

        // Raises the value through setValue, so the responder solves the tree again for the new
        // quantity.
        incButton = Button.builder(Component.literal("+"), b -> {
            int qty = getSelectedQty();
            qtyBox.setValue(String.valueOf(qty + 1));
        }).bounds(centerX - 60, 215, 20, 20).build();
        incButton.visible = false;
        addRenderableWidget(incButton);

        // Start Button
        startCraftButton = Button.builder(Component.literal("▶ Mulai Auto-Craft"), b -> {
            // Requires a solved selection, but the job receives only the output item name and the
            // quantity, not the tree shown here.
            if (selectedRecipe != null && selectedRecipeTree != null) {
                int qty = getSelectedQty();
                AutoCraftManager.INSTANCE.startJob(selectedRecipe.getOutputItem(), qty);
                onClose();
            }
        }).bounds(centerX - 35, 215, 155, 20).build();
        startCraftButton.visible = false;
        addRenderableWidget(startCraftButton);

        // Back Button
        addRenderableWidget(Button.builder(Component.literal("Kembali"), b -> onClose())
                .bounds(width - 80, 10, 70, 20).build());

        addRenderableWidget(Button.builder(Component.literal("🗑 Blok"), b -> AutoCraftManager.INSTANCE.clearBlockCache())
                .bounds(width - 80, 35, 70, 20).build());

        // Stops an active scrape, empties the repository, its resume checkpoint and this screen's
        // copy, drops the selection and hides the quantity controls, then reruns the current query
        // so the result list empties.
        addRenderableWidget(Button.builder(Component.literal("🗑 Resep"), b -> {
            if (SfGuideScraperManager.INSTANCE.isActive()) {
                SfGuideScraperManager.INSTANCE.stopScraping();
            }
            RecipeRepository.INSTANCE.clear();
            SfGuideScraperManager.INSTANCE.clearResumeCheckpoint();
            allRecipes.clear();
            selectedRecipe = null;
            selectedRecipeTree = null;
            if (startCraftButton != null) startCraftButton.visible = false;
            if (qtyBox != null) qtyBox.visible = false;
            if (decButton != null) decButton.visible = false;
            if (incButton != null) incButton.visible = false;
            updateSearch(searchBox.getValue());
        }).bounds(width - 80, 60, 70, 20).build());

        addRenderableWidget(Button.builder(Component.literal("📤 Export"), b -> RecipeRepository.INSTANCE.exportToClipboard())
                .bounds(width - 80, 85, 70, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Dump Vanilla"), b -> dumpVanillaRecipes())
                .bounds(10, 10, 92, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Reload Van"), b -> reloadVanillaRecipes())
                .bounds(108, 10, 82, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Overlay Bahan"), b -> showSelectedOverlay())
                .bounds(196, 10, 106, 20).build());

        // Each settings label is read when the button is built; every toggle calls
        // refreshBatchSettingsButtons, which rewrites all four labels from AutoCraftManager.
        gridBatchButton = Button.builder(
                Component.literal("Grid: " + AutoCraftManager.INSTANCE.getGridBatchModeLabel()),
                b -> {
                    AutoCraftManager.INSTANCE.toggleGridBatchMode();
                    refreshBatchSettingsButtons();
                })
                .bounds(width - 100, 115, 90, 20).build();
        addRenderableWidget(gridBatchButton);

        fastBatchButton = Button.builder(
                Component.literal("Fast: " + AutoCraftManager.INSTANCE.getFastMachineBatchModeLabel()),
                b -> {
                    AutoCraftManager.INSTANCE.cycleFastMachineBatchMode();
                    refreshBatchSettingsButtons();
                })
                .bounds(width - 100, 140, 90, 20).build();
        addRenderableWidget(fastBatchButton);

        gridClickButton = Button.builder(
                Component.literal("Click: " + shortGridClickLabel()),
                b -> {
                    AutoCraftManager.INSTANCE.toggleGridClickMode();
                    refreshBatchSettingsButtons();
                })
                .bounds(width - 100, 165, 90, 20).build();
        addRenderableWidget(gridClickButton);

        backpackButton = Button.builder(
                Component.literal("Backpack: " + AutoCraftManager.INSTANCE.getBackpackModeLabel()),
                b -> {
                    AutoCraftManager.INSTANCE.cycleBackpackMode();
                    refreshBatchSettingsButtons();
                })
                .bounds(width - 115, 190, 105, 20).build();
        addRenderableWidget(backpackButton);

        // An empty query matches every recipe, because contains("") is true; this call must come
        // after prevButton and nextButton exist, since refreshList sets their active flags.
        updateSearch("");
    }

    /**
     * Writes the dump and then reloads from disk, so the reported count is what was read back; any
     * Throwable is caught and shown in chat, and nothing is shown when no player is present.
     */
    private void dumpVanillaRecipes() {
        try {
            Path out = VanillaRecipeBook.dumpAllRecipesToFile();
            int count = VanillaRecipeBook.reloadFromDisk();
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.literal("§a[TalrolixMod] Vanilla recipe dump selesai: §f" + count + " §aresep → §f" + out));
            }
        } catch (Throwable t) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.literal("§c[TalrolixMod] Gagal dump vanilla recipe: §f" + t.getMessage()));
            }
        }
    }


    /**
     * Reports the number of recipes loaded, or the exception message, in chat when a player is
     * present.
     */
    private void reloadVanillaRecipes() {
        try {
            int count = VanillaRecipeBook.reloadFromDisk();
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.literal("§a[TalrolixMod] Vanilla recipes aktif: §f" + count));
            }
        } catch (Throwable t) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.literal("§c[TalrolixMod] Gagal reload vanilla recipe: §f" + t.getMessage()));
            }
        }
    }

    /**
     * Shows the plan for the current selection at the quantity in the box, or a hint text when
     * nothing is selected.
     */
    private void showSelectedOverlay() {
        if (selectedRecipe != null && selectedRecipeTree != null) {
            MissingMaterialsOverlay.showRecipePlan(selectedRecipe.getOutputItem(), getSelectedQty(), selectedRecipeTree);
        } else {
            MissingMaterialsOverlay.showText("Pilih resep dulu di Cari & Craft.");
        }
    }

    private void refreshBatchSettingsButtons() {
        if (gridBatchButton != null) gridBatchButton.setMessage(Component.literal("Grid: " + AutoCraftManager.INSTANCE.getGridBatchModeLabel()));
        if (fastBatchButton != null) fastBatchButton.setMessage(Component.literal("Fast: " + AutoCraftManager.INSTANCE.getFastMachineBatchModeLabel()));
        if (gridClickButton != null) gridClickButton.setMessage(Component.literal("Click: " + shortGridClickLabel()));
        if (backpackButton != null) backpackButton.setMessage(Component.literal("Backpack: " + AutoCraftManager.INSTANCE.getBackpackModeLabel()));
    }

    /**
     * Any label other than exactly "Shift+Right" is shown as "S+L".
     */
    private String shortGridClickLabel() {
        String label = AutoCraftManager.INSTANCE.getGridClickModeLabel();
        return "Shift+Right".equals(label) ? "S+R" : "S+L";
    }

    /**
     * The query is lowercased with Locale.ROOT and trimmed, and each name is stripped of
     * formatting and lowercased before the substring test, so " Iron " matches "Iron Ingot". The
     * page and selection reset because the filtered indices change.
     */
    private void updateSearch(String text) {
        filteredRecipes.clear();
        String query = text.toLowerCase(Locale.ROOT).trim();
        for (RecipeEntry entry : allRecipes) {
            String name = RecipeCalculator.cleanFormatting(entry.getOutputItem()).toLowerCase(Locale.ROOT);
            if (name.contains(query)) {
                filteredRecipes.add(entry);
            }
        }
        currentPage = 0;
        selectedRecipe = null;
        selectedRecipeTree = null;
        if (startCraftButton != null) startCraftButton.visible = false;
        if (qtyBox != null) qtyBox.visible = false;
        if (decButton != null) decButton.visible = false;
        if (incButton != null) incButton.visible = false;
        refreshList();
    }

    /**
     * Labels each visible slot with the cleaned output name and machine, hides slots past the list
     * end, and sets the paging buttons' active flags with the same test the buttons use.
     */
    private void refreshList() {
        int start = currentPage * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            Button btn = recipeButtons.get(i);
            int itemIdx = start + i;
            if (itemIdx < filteredRecipes.size()) {
                RecipeEntry entry = filteredRecipes.get(itemIdx);
                String cleanName = RecipeCalculator.cleanFormatting(entry.getOutputItem());
                btn.setMessage(Component.literal(cleanName + " (" + entry.getMachineName() + ")"));
                btn.visible = true;
            } else {
                btn.visible = false;
            }
        }
        prevButton.active = currentPage > 0;
        nextButton.active = (currentPage + 1) * ITEMS_PER_PAGE < filteredRecipes.size();
    }

    private void selectRecipeAtIndex(int buttonIndex) {
        // Maps a slot to a list index; page 2, slot 3 gives 2*5+3 = 13.
        int actualIndex = currentPage * ITEMS_PER_PAGE + buttonIndex;
        // Guards against slots on a last page that is only partly filled.
        if (actualIndex < filteredRecipes.size()) {
            selectedRecipe = filteredRecipes.get(actualIndex);
            int qty = getSelectedQty();
            // Solves with the quantity already in the box, so picking another recipe keeps the
            // chosen quantity.
            selectedRecipeTree = RecipeCalculator.solve(selectedRecipe.getOutputItem(), qty);
            MissingMaterialsOverlay.showRecipePlan(selectedRecipe.getOutputItem(), qty, selectedRecipeTree);
            startCraftButton.visible = true;
            qtyBox.visible = true;
            decButton.visible = true;
            incButton.visible = true;
        }
    }

    /**
     * Returns 1 before init creates the box, for empty, non-numeric or out-of-int-range text, and
     * for zero or negative values; " 7 " gives 7 and "0" gives 1.
     */
    private int getSelectedQty() {
        if (qtyBox == null) return 1;
        try {
            return Math.max(1, Integer.parseInt(qtyBox.getValue().trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Uses the same parsing and floor as getSelectedQty; it does nothing until a recipe is
     * selected and leaves the controls visible.
     */
    private void updateQuantity(String text) {
        if (selectedRecipe != null) {
            int qty = 1;
            try {
                qty = Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {}
            qty = Math.max(1, qty);
            selectedRecipeTree = RecipeCalculator.solve(selectedRecipe.getOutputItem(), qty);
            MissingMaterialsOverlay.showRecipePlan(selectedRecipe.getOutputItem(), qty, selectedRecipeTree);
        }
    }


    /**
     * Draws in this order: dim background, title, widgets via super, settings text, detail panel,
     * then the overlay last so that it lies above everything else.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Background
        graphics.fill(0, 0, width, height, 0xAA000000);

        int centerX = width / 2;
        graphics.centeredText(font, "§b⚒ TalrolixMod Auto-Crafting Assistant ⚒", centerX, 15, 0xFFFFFF);

        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Kiri bawah: info pengaturan batch
        int settingsX = 10;
        // Three settings lines spaced 12 pixels apart, the first 48 pixels above the bottom edge.
        int settingsY = height - 48;
        graphics.text(font, "§e⚙ Batch: §f" + AutoCraftManager.INSTANCE.getAutomationSettingsText(), settingsX, settingsY, 0xFFFFFF);
        graphics.text(font, "§8Fast cycle: 1x → 16x → 32x → 64x → MAX", settingsX, settingsY + 12, 0xFFFFFF);
        graphics.text(font, "§8Vanilla fallback: " + VanillaRecipeBook.getRecipeCount() + " recipes", settingsX, settingsY + 24, 0xFFFFFF);

        // Panel Kanan: Detail Resep dan Bahan Mentah Kurang
        if (selectedRecipe != null && selectedRecipeTree != null) {
            // The panel begins 10 pixels right of the 240-wide result list, which ends at centerX
            // + 120.
            int rightX = centerX + 130;
            graphics.text(font, "§e§lDetail Resep:", rightX, 40, 0xFFFFFF);
            graphics.text(font, "§aItem: §f" + RecipeCalculator.cleanFormatting(selectedRecipe.getOutputItem()), rightX, 55, 0xFFFFFF);
            graphics.text(font, "§aMesin: §e" + selectedRecipe.getMachineName(), rightX, 70, 0xFFFFFF);
            
            // Count of the output item already in the player's inventory.
            int stock = RecipeCalculator.getInventoryCount(selectedRecipe.getOutputItem());
            graphics.text(font, "§aInventory: §f" + stock + "x", rightX, 85, 0xFFFFFF);

            // Missing raw materials are recomputed from the tree on every frame, so they follow
            // inventory changes.
            Map<String, Integer> missing = RecipeCalculator.getMissingRawMaterials(selectedRecipeTree);
            graphics.text(font, "§6§lBahan Mentah Kurang:", rightX, 105, 0xFFFFFF);

            int yOffset = 120;
            if (missing.isEmpty()) {
                graphics.text(font, "§a✔ Semua bahan lengkap!", rightX, yOffset, 0xFFFFFF);
            } else {
                for (Map.Entry<String, Integer> entry : missing.entrySet()) {
                    graphics.text(font, "§c• " + entry.getKey() + ": §f" + entry.getValue() + "x", rightX, yOffset, 0xFFFFFF);
                    yOffset += 12;
                    // Stops once the next row would fall below height - 40 and writes the ellipsis
                    // there; with height 240, rows are drawn at 120 to 192, and the ellipsis at
                    // 204.
                    if (yOffset > height - 40) {
                        graphics.text(font, "§7... dan lainnya", rightX, yOffset, 0xFFFFFF);
                        break;
                    }
                }
            }

        }

        MissingMaterialsOverlay.renderScreenOverlay(graphics);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, both from the back button and after a job
        // starts.
        minecraft.setScreen(parent);
    }
}
