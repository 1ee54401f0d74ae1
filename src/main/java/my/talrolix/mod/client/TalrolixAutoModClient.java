package my.talrolix.mod.client;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.command.SfExportCommand;
import my.talrolix.mod.client.craft.AutoCraftManager;
import my.talrolix.mod.client.craft.MissingMaterialsOverlay;
import my.talrolix.mod.client.data.RecipeRepository;
import my.talrolix.mod.client.scraper.SfGuideScraperManager;
import my.talrolix.mod.client.util.TalrolixModLogFile;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-side entry point for TalrolixMod.
 *
 * Initialises:
 *   - {@link TalrolixModLogFile}       (mod-specific log file)
 *   - {@link RecipeRepository}      (recipe storage & persistence)
 *   - {@link SfGuideScraperManager} (scraper)
 *   - {@link AutoCraftManager}      (auto-craft)
 *   - {@link MissingMaterialsOverlay} (missing materials overlay)
 *   - {@link SfExportCommand}       (client commands)
 */
public class TalrolixAutoModClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The mod log file is set up before any other component starts.
        TalrolixModLogFile.install();
        // Recipes are loaded before the scraper and auto-craft manager register, so both start
        // with the data already on disk.
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Initialising client-side components...");

        // 1. Load persisted recipes from disk first
        RecipeRepository.INSTANCE.loadFromFile();

        // 2. Register the SF Guide scraper
        SfGuideScraperManager.INSTANCE.register();

        // 3. Register the auto-craft manager
        AutoCraftManager.INSTANCE.register();

        // 4. Register the missing materials overlay
        MissingMaterialsOverlay.register();

        // 5. Register /sfexport and related chat commands
        SfExportCommand.register();

        // The count is read after every component has registered, so it reflects what was loaded
        // from disk at startup.
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Client init selesai. {} resep dimuat. Gunakan tombol kontrol di sebelah kanan GUI Slimefun Guide.",
                RecipeRepository.INSTANCE.size());
    }
}
