/*
 * Registers the mod's client-side chat commands with Fabric's client command dispatcher and routes
 * each one to the scraper, the recipe repository, the auto-craft manager, the vanilla recipe
 * fallback or the mod log file. register() only subscribes registerAll to the registration event,
 * and the commands are added when Fabric fires that event with a dispatcher. Each handler reads
 * the Minecraft client singleton or a manager's INSTANCE, sends colour-coded chat feedback, and
 * returns 1 on success or 0 on refusal or failure; /sfexport is the exception and returns the
 * recipe count. The block-registration commands share one flow: they need a loaded level and
 * player, then a non-air block under the crosshair, and they pass that position to
 * AutoCraftManager.
 */
package my.talrolix.mod.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.craft.AutoCraftManager;
import my.talrolix.mod.client.craft.VanillaRecipeBook;
import my.talrolix.mod.client.data.RecipeRepository;
import my.talrolix.mod.client.scraper.SfGuideScraperManager;
import my.talrolix.mod.client.util.TalrolixModLogFile;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Registers client-side commands.
 *
 * /sfexport               - copy all scraped recipes to clipboard  
 * /sfscrape               - force-start scraper
 * /sfstop                 - stop an in-progress scrape
 * /sfresume               - resume from the last scraped category  
 * /sfresumeclear          - clear the persisted resume checkpoint
 * /sfstatus               - print current scraper + repository status to chat  
 * /sfclear                - clear all recipes from memory and reset checkpoint
 * /sfreset                - alias dari /sfclear
 * /sfsetgrid              - mendaftarkan lokasi blok grid (lihat blok & jalankan)
 * /sfsetmachine [nama]    - mendaftarkan mesin (lihat blok & jalankan)
 * /sfsetfastmachine [nm]  - mendaftarkan mesin Fast (batch) dipisahkan dari set-machine biasa
 * /sfsetfastcrafttable    - mendaftarkan fast crafting table
 * /sfclearblocks          - menghapus semua blok yang dicache
 * /sfcacheclean           - mengompak blok cache
 * /sfgridbatch64 [bool]   - mode batch 64 untuk grid
 * /sffastbatch [mode]     - mode kirim fast machine
 * /sfbackpack [mode]      - mode scan backpack
 * /sfbackpackrescan       - minta scan ulang cache backpack
 * /sfbackpackstatus       - lihat status cache backpack
 * /sfbackpackclear        - hapus cache backpack
 *
 * Support/manual fallback:
 *   /sflog      - tampilkan path log runtime khusus TalrolixMod dan salin ke clipboard
 *   /sflogfilter - filter latest.log Minecraft hanya baris TalrolixMod, salin path hasilnya ke clipboard
 *   /sfvanilladump  - dump recipe vanilla ke file, reload, coba copy ke clipboard
 *   /sfvdump        - alias dari /sfvanilladump
 *   /sfvanillareload - reload fallback vanilla dari disk
 *   /sfvstatus      - status fallback vanilla recipe
 */
public final class SfExportCommand {

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private SfExportCommand() {}

    /**
     * Called from client init. No command exists yet when this returns; registerAll runs later,
     * when the registration event supplies a dispatcher.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register(SfExportCommand::registerAll);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] Client commands registered.");
    }

    /**
     * Commands with no argument node run as typed. sfsetmachine, sfsetfastmachine, sfgridbatch64,
     * sffastbatch and sfbackpack attach executes only to their argument node, so Brigadier rejects
     * them as incomplete when the argument is missing.
     */
    private static void registerAll(CommandDispatcher<FabricClientCommandSource> dispatcher,
                                    CommandBuildContext registryAccess) {

        dispatcher.register(ClientCommands.literal("sfscrape")
                .executes(SfExportCommand::executeScrape));

        dispatcher.register(ClientCommands.literal("sfresume")
                .executes(SfExportCommand::executeResume));

        dispatcher.register(ClientCommands.literal("sfresumeclear")
                .executes(SfExportCommand::executeResumeClear));

        dispatcher.register(ClientCommands.literal("sfexport")
                .executes(SfExportCommand::executeExport));

        dispatcher.register(ClientCommands.literal("sfstop")
                .executes(SfExportCommand::executeStop));

        dispatcher.register(ClientCommands.literal("sfstatus")
                .executes(SfExportCommand::executeStatus));

        dispatcher.register(ClientCommands.literal("sfclear")
                .executes(SfExportCommand::executeClear));

        // Bound to the same handler as sfclear, so both commands stop the scraper, wipe the
        // recipes and drop the checkpoint in the same way.
        dispatcher.register(ClientCommands.literal("sfreset")
                .executes(SfExportCommand::executeClear));

        dispatcher.register(ClientCommands.literal("sfclearblocks")
                .executes(SfExportCommand::executeClearBlocks));

        dispatcher.register(ClientCommands.literal("sfcacheclean")
                .executes(ctx -> {
                    // compactBlockCache returns how many entries it removed. getCacheSize is read
                    // after compaction, so "Sisa" is the count that remains. For example, 12
                    // cached entries with 3 removed would report Removed=3 Sisa=9.
                    int removed = AutoCraftManager.INSTANCE.compactBlockCache();
                    ctx.getSource().sendFeedback(Component.literal(
                            "\u00a7a[TalrolixMod] ✔ Cache blok dikompak. Removed=\u00a7f" + removed +
                            " \u00a7aSisa=\u00a7f" + AutoCraftManager.INSTANCE.getCacheSize()));
                    return 1;
                }));

        dispatcher.register(ClientCommands.literal("sfsetgrid")
                .executes(SfExportCommand::executeSetGrid));

        // greedyString takes the rest of the line, spaces included, so "/sfsetmachine Electric
        // Furnace" yields the name "Electric Furnace".
        dispatcher.register(ClientCommands.literal("sfsetmachine")
                .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                        .executes(SfExportCommand::executeSetMachine)));

        // Uses the same greedy name argument as sfsetmachine, but the handler stores the position
        // through registerFastMachine, so the fast machine is kept apart from ordinary machines.
        dispatcher.register(ClientCommands.literal("sfsetfastmachine")
                .then(ClientCommands.argument("name", StringArgumentType.greedyString())
                        .executes(SfExportCommand::executeSetFastMachine)));

        dispatcher.register(ClientCommands.literal("sfsetfastcrafttable")
                .executes(SfExportCommand::executeSetFastCraftTable));

        dispatcher.register(ClientCommands.literal("sfvanilladump")
                .executes(SfExportCommand::executeVanillaDump));

        dispatcher.register(ClientCommands.literal("sfvdump")
                .executes(SfExportCommand::executeVanillaDump));

        dispatcher.register(ClientCommands.literal("sfvanillareload")
                .executes(SfExportCommand::executeVanillaReload));

        dispatcher.register(ClientCommands.literal("sfvstatus")
                .executes(SfExportCommand::executeVanillaStatus));

        // BoolArgumentType.bool accepts only true or false, and Brigadier rejects any other token
        // before this lambda runs. Any chat feedback is left to setGridBatchMode64, and the
        // command returns 1 whatever that method does.
        dispatcher.register(ClientCommands.literal("sfgridbatch64")
                .then(ClientCommands.argument("enabled", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                            AutoCraftManager.INSTANCE.setGridBatchMode64(enabled);
                            return 1;
                        })));

        // word() takes one token with no spaces. The string reaches setFastMachineBatchMode
        // unchecked, so AutoCraftManager decides which modes are valid and how to report a bad
        // one.
        dispatcher.register(ClientCommands.literal("sffastbatch")
                .then(ClientCommands.argument("mode", StringArgumentType.word())
                        .executes(ctx -> {
                            String mode = StringArgumentType.getString(ctx, "mode");
                            AutoCraftManager.INSTANCE.setFastMachineBatchMode(mode);
                            return 1;
                        })));

        // Same pattern as sffastbatch: a single-word mode is passed unvalidated to
        // setBackpackMode, which handles any feedback.
        dispatcher.register(ClientCommands.literal("sfbackpack")
                .then(ClientCommands.argument("mode", StringArgumentType.word())
                        .executes(ctx -> {
                            String mode = StringArgumentType.getString(ctx, "mode");
                            AutoCraftManager.INSTANCE.setBackpackMode(mode);
                            return 1;
                        })));

        dispatcher.register(ClientCommands.literal("sfbackpackstatus")
                .executes(ctx -> {
                    // The whole status text, colour codes included, comes from
                    // getBackpackCacheInfo; this lambda only relays it to chat.
                    ctx.getSource().sendFeedback(Component.literal(
                            AutoCraftManager.INSTANCE.getBackpackCacheInfo()));
                    return 1;
                }));

        dispatcher.register(ClientCommands.literal("sfbackpackrescan")
                .executes(ctx -> {
                    // Only requests a rescan, with no feedback here; when and how the scan runs is
                    // up to AutoCraftManager.
                    AutoCraftManager.INSTANCE.requestBackpackRescan();
                    return 1;
                }));

        dispatcher.register(ClientCommands.literal("sfbackpackclear")
                .executes(ctx -> {
                    AutoCraftManager.INSTANCE.clearBackpackCache();
                    return 1;
                }));

        dispatcher.register(ClientCommands.literal("sflog")
                .executes(SfExportCommand::executeLogPath));

        dispatcher.register(ClientCommands.literal("sflogfilter")
                .executes(SfExportCommand::executeLogFilter));
    }


    /**
     * install() runs again before the path is read, so the live log path is taken after the
     * log-file setup has run, as it also does during client init. The path is both copied through
     * the client's keyboard handler and shown in chat.
     */
    private static int executeLogPath(CommandContext<FabricClientCommandSource> ctx) {
        TalrolixModLogFile.install();
        String path = TalrolixModLogFile.getLiveLogPath().toString();
        Minecraft.getInstance().keyboardHandler.setClipboard(path);
        ctx.getSource().sendFeedback(Component.literal(
                "\u00a7a[TalrolixMod] ✔ Path log khusus mod disalin ke clipboard:\n\u00a7f" + path +
                "\n\u00a77Kirim file ini, bukan logs/latest.log."));
        return 1;
    }

    private static int executeLogFilter(CommandContext<FabricClientCommandSource> ctx) {
        // Any exception from filtering is caught. Its message goes to chat, the stack trace goes
        // to the logger, and the command returns 0 instead of letting the exception reach the
        // dispatcher.
        try {
            Path out = TalrolixModLogFile.filterMinecraftLatestLog();
            String path = out.toString();
            Minecraft.getInstance().keyboardHandler.setClipboard(path);
            ctx.getSource().sendFeedback(Component.literal(
                    "\u00a7a[TalrolixMod] ✔ latest.log sudah difilter khusus TalrolixMod dan path disalin:\n\u00a7f" + path));
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Filtered Minecraft latest.log to {}", path);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFeedback(Component.literal(
                    "\u00a7c[TalrolixMod] ✘ Gagal filter latest.log: \u00a7f" + e.getMessage()));
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Failed to filter latest.log", e);
            return 0;
        }
    }

    private static int executeVanillaDump(CommandContext<FabricClientCommandSource> ctx) {
        // The steps run in order: write the dump file, try the clipboard copy, then reload from
        // disk, so the reported count is what reloadFromDisk returns after the new file exists. An
        // exception in any step skips the success message. A false result from the clipboard copy
        // only drops the extra clipboard line.
        try {
            Path out = VanillaRecipeBook.dumpAllRecipesToFile();
            boolean copied = VanillaRecipeBook.tryCopyAllRecipesToClipboard();
            int count = VanillaRecipeBook.reloadFromDisk();
            ctx.getSource().sendFeedback(Component.literal(
                    "\u00a7a[TalrolixMod] ✔ Vanilla recipe dump selesai: \u00a7f" + count +
                    " \u00a7aresep. File: \u00a7f" + out +
                    (copied ? "\n\u00a77JSON juga disalin ke clipboard." : "")));
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFeedback(Component.literal(
                    "\u00a7c[TalrolixMod] ✘ Gagal dump vanilla recipe: \u00a7f" + e.getMessage()));
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Failed to dump vanilla recipes", e);
            return 0;
        }
    }

    private static int executeVanillaReload(CommandContext<FabricClientCommandSource> ctx) {
        // Reloads without dumping first, so it uses whatever file is already on disk. On failure
        // only chat feedback is sent; unlike the dump command, nothing is logged.
        try {
            int count = VanillaRecipeBook.reloadFromDisk();
            ctx.getSource().sendFeedback(Component.literal(
                    "\u00a7a[TalrolixMod] ✔ Vanilla recipe reload selesai: \u00a7f" + count +
                    " \u00a7aresep aktif.\n\u00a77Source: \u00a7f" + VanillaRecipeBook.getRecipeSourceLabel()));
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFeedback(Component.literal(
                    "\u00a7c[TalrolixMod] ✘ Gagal reload vanilla recipe: \u00a7f" + e.getMessage()));
            return 0;
        }
    }

    private static int executeVanillaStatus(CommandContext<FabricClientCommandSource> ctx) {
        // Read-only: it reports the current recipe count and source label and changes nothing.
        ctx.getSource().sendFeedback(Component.literal(
                "\u00a7b[TalrolixMod] Vanilla fallback: \u00a7f" + VanillaRecipeBook.getRecipeCount() +
                " \u00a7bresep aktif.\n\u00a77Source: \u00a7f" + VanillaRecipeBook.getRecipeSourceLabel()));
        return 1;
    }

    // ─── Commands ─────────────────────────────────────────────────────────────

    private static int executeSetFastCraftTable(CommandContext<FabricClientCommandSource> ctx) {
        // Registers the looked-at block as a fast machine under the fixed name "fast crafting
        // table", which is the same call /sfsetfastmachine makes with that name. level and player
        // are null when no world is loaded, for example on the title screen.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus berada di dalam game!"));
            return 0;
        }
        // hitResult may be null, an entity hit or a block hit. instanceof is false for null and
        // for entity hits, so both fall through to the "look at the table" message.
        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            // A block hit can be a miss that still carries a position. The air check rejects that
            // case, so only a real block is registered.
            if (mc.level.getBlockState(pos).isAir()) {
                ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Blok tidak valid (udara)!"));
                return 0;
            }
            AutoCraftManager.INSTANCE.registerFastMachine("fast crafting table", pos);
            ctx.getSource().sendFeedback(Component.literal(
                    "§a[TalrolixMod] ✔ Fast Crafting Table didaftarkan pada posisi: §f" + pos.toShortString()));
            return 1;
        } else {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus melihat ke Fast Crafting Table!"));
            return 0;
        }
    }

    private static int executeClear(CommandContext<FabricClientCommandSource> ctx) {
        // The scraper is stopped before the repository is cleared so a running scrape cannot add
        // recipes to the emptied store. The count is captured before clear() for the feedback
        // message, and the checkpoint is dropped so /sfresume cannot continue from the old
        // position.
        if (SfGuideScraperManager.INSTANCE.isActive()) {
            SfGuideScraperManager.INSTANCE.stopScraping();
        }
        int count = RecipeRepository.INSTANCE.size();
        RecipeRepository.INSTANCE.clear();
        SfGuideScraperManager.INSTANCE.clearResumeCheckpoint();
        ctx.getSource().sendFeedback(Component.literal(
                "§a[TalrolixMod] ✔ §f" + count + " §aresep dan checkpoint berhasil dihapus. Database dimulai dari awal!"));
        return 1;
    }

    private static int executeExport(CommandContext<FabricClientCommandSource> ctx) {
        // An empty repository ends early with a hint and returns 0, so exportToClipboard is called
        // only when there is something to copy.
        int count = RecipeRepository.INSTANCE.size();
        if (count == 0) {
            ctx.getSource().sendFeedback(Component.literal(
                    "§e[TalrolixMod] Belum ada resep. Buka SF Guide dan gunakan tombol di kanan GUI!"));
            return 0;
        }
        String exported = RecipeRepository.INSTANCE.exportToClipboard();
        // A null result from exportToClipboard means the copy failed. The return value below is
        // still count, so with 250 recipes the command returns 250 even when the clipboard copy
        // fails.
        if (exported != null) {
            ctx.getSource().sendFeedback(Component.literal(
                    "§a[TalrolixMod] ✔ §f" + count + " §aresep berhasil disalin ke clipboard!"));
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Exported {} recipes to clipboard.", count);
        } else {
            ctx.getSource().sendFeedback(Component.literal(
                    "§c[TalrolixMod] ✘ Gagal menyalin ke clipboard. Cek log untuk detail."));
        }
        return count;
    }

    private static int executeScrape(CommandContext<FabricClientCommandSource> ctx) {
        // startScraping reports success as a boolean, which is mapped to 1 or 0. No feedback is
        // sent here, so the scraper manager sends any messages.
        return SfGuideScraperManager.INSTANCE.startScraping() ? 1 : 0;
    }

    private static int executeResume(CommandContext<FabricClientCommandSource> ctx) {
        // The result of resumeLastCategory is mapped to 1 or 0; whether a checkpoint exists, and
        // what to say about it, is left to the scraper manager.
        return SfGuideScraperManager.INSTANCE.resumeLastCategory() ? 1 : 0;
    }

    private static int executeResumeClear(CommandContext<FabricClientCommandSource> ctx) {
        // The checkpoint's existence is read before clearing because clearResumeCheckpoint runs
        // either way. The result is 1 only when there was something to remove, and no chat message
        // is sent.
        boolean existed = SfGuideScraperManager.INSTANCE.hasResumeCheckpoint();
        SfGuideScraperManager.INSTANCE.clearResumeCheckpoint();
        return existed ? 1 : 0;
    }

    private static int executeStop(CommandContext<FabricClientCommandSource> ctx) {
        // Returns 0 with a notice when the scraper is idle, so stopScraping is called only on an
        // active scrape.
        if (!SfGuideScraperManager.INSTANCE.isActive()) {
            ctx.getSource().sendFeedback(Component.literal("§e[TalrolixMod] Scraper tidak sedang berjalan."));
            return 0;
        }
        SfGuideScraperManager.INSTANCE.stopScraping();
        return 1;
    }

    private static int executeStatus(CommandContext<FabricClientCommandSource> ctx) {
        // All values are read up front, giving one snapshot for the message. The file names in the
        // message are fixed text, not read from the repository or the scraper.
        boolean active     = SfGuideScraperManager.INSTANCE.isActive();
        String  stateLabel = SfGuideScraperManager.INSTANCE.getState().name();
        int     count      = RecipeRepository.INSTANCE.size();
        int     blockCount = AutoCraftManager.INSTANCE.getCacheSize();
        String  resumeStatus = SfGuideScraperManager.INSTANCE.getResumeStatusText();

        ctx.getSource().sendFeedback(Component.literal(
                "§6[TalrolixMod] Status Scraper & Auto-Craft\n" +
                "§7  State      : §f" + stateLabel + (active ? " §a(AKTIF)" : " §8(IDLE)") + "\n" +
                "§7  Resep      : §f" + count + " tersimpan\n" +
                "§7  Resume     : §f" + resumeStatus + "\n" +
                "§7  Blok       : §f" + blockCount + " koordinat dicache\n" +
                "§7  File       : §fconfig/bapelmod-recipes.json §7& §fbapelmod-scraper-checkpoint.json\n" +
                "§7  Perintah   : §f/sfscrape §7| §f/sfresume §7| §f/sfstop §7| §f/sfexport §7| §f/sfclear §7| §f/sfresumeclear"));
        return 1;
    }

    private static int executeSetGrid(CommandContext<FabricClientCommandSource> ctx) {
        // Same guard sequence as the other block commands (world loaded, block hit, not air),
        // ending in registerNetworkGrid with no name argument.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus berada di dalam game!"));
            return 0;
        }
        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            if (mc.level.getBlockState(pos).isAir()) {
                ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Blok tidak valid (udara)!"));
                return 0;
            }
            AutoCraftManager.INSTANCE.registerNetworkGrid(pos);
            ctx.getSource().sendFeedback(Component.literal(
                    "§a[TalrolixMod] ✔ Berhasil mendaftarkan Network Grid pada posisi: §f" + pos.toShortString()));
            return 1;
        } else {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus melihat ke sebuah blok kargo grid!"));
            return 0;
        }
    }

    private static int executeSetMachine(CommandContext<FabricClientCommandSource> ctx) {
        // The air check comes before the name check, so looking at air with a blank name reports
        // the air error first.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus berada di dalam game!"));
            return 0;
        }
        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            if (mc.level.getBlockState(pos).isAir()) {
                ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Blok tidak valid (udara)!"));
                return 0;
            }
            // Trimming means a name of only spaces, such as "   ", becomes empty and is refused.
            // Surrounding spaces never reach registerMachine.
            String machineName = StringArgumentType.getString(ctx, "name").trim();
            if (machineName.isEmpty()) {
                ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Nama mesin tidak boleh kosong!"));
                return 0;
            }
            AutoCraftManager.INSTANCE.registerMachine(machineName, pos);
            ctx.getSource().sendFeedback(Component.literal(
                    "§a[TalrolixMod] ✔ Berhasil mendaftarkan mesin §e" + machineName + " §apada posisi: §f" + pos.toShortString()));
            return 1;
        } else {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus melihat ke sebuah blok mesin!"));
            return 0;
        }
    }

    private static int executeSetFastMachine(CommandContext<FabricClientCommandSource> ctx) {
        // Identical to executeSetMachine except that the position goes to registerFastMachine and
        // the feedback says Fast Machine (Batch).
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus berada di dalam game!"));
            return 0;
        }
        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos();
            if (mc.level.getBlockState(pos).isAir()) {
                ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Blok tidak valid (udara)!"));
                return 0;
            }
            // Trimmed and checked for emptiness as in executeSetMachine, so a whitespace-only name
            // is refused before registration.
            String machineName = StringArgumentType.getString(ctx, "name").trim();
            if (machineName.isEmpty()) {
                ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Nama mesin tidak boleh kosong!"));
                return 0;
            }
            AutoCraftManager.INSTANCE.registerFastMachine(machineName, pos);
            ctx.getSource().sendFeedback(Component.literal(
                    "§a[TalrolixMod] ✔ Berhasil mendaftarkan Fast Machine (Batch) §e" + machineName + " §apada posisi: §f" + pos.toShortString()));
            return 1;
        } else {
            ctx.getSource().sendFeedback(Component.literal("§c[TalrolixMod] Anda harus melihat ke sebuah blok mesin!"));
            return 0;
        }
    }

    private static int executeClearBlocks(CommandContext<FabricClientCommandSource> ctx) {
        // The size is read before clearBlockCache so the message can say how many coordinates were
        // removed.
        int count = AutoCraftManager.INSTANCE.getCacheSize();
        AutoCraftManager.INSTANCE.clearBlockCache();
        ctx.getSource().sendFeedback(Component.literal(
                "§a[TalrolixMod] ✔ Berhasil menghapus §f" + count + " §akoordinat blok dari cache!"));
        return 1;
    }
}
