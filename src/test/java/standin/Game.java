/*
 * Owns the one Launcher a test JVM gets, plus the buffer that collects its console output.
 * launcher() builds the Launcher lazily, and writes the recipe file and deletes the old log first
 * so the start finds them in place. fresh() resets the shared world between tests: it stops the
 * auto-craft job, loads a world and runs the clearing commands. run() sends console lines and
 * returns only what those lines printed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import my.talrolix.mod.client.craft.AutoCraftManager;

/**
 * Test helper: one stand-in game per test JVM (the mod's singletons and the host's events are
 * static, so the entrypoints run once) and a fresh world for each test.
 */
public final class Game {
    /**
     * Shared by the launcher's auto-flushing stream and by run(). run() resets it, so it only ever
     * holds the latest batch of output.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Launcher launcher;

    private Game() {}

    public static synchronized Launcher launcher() {
        try {
            // If seeding or the start throws, launcher stays null, so the next call seeds and
            // starts again.
            if (launcher == null) {
                seedRecipeFile();
                launcher = new Launcher(new PrintStream(OUT, true, StandardCharsets.UTF_8));
            }
            return launcher;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recipes in config/ before the start, for the start to load (job 1). */
    public static final int RECIPES_ON_DISK_AT_START = 2;

    private static void seedRecipeFile() throws Exception {
        Files.createDirectories(Path.of("config", "bapelmod-logs"));
        Files.deleteIfExists(Path.of("config", "bapelmod-logs", "bapelmod-latest.log"));
        // This file holds two recipes, which must match RECIPES_ON_DISK_AT_START, so change both
        // together.
        Files.writeString(Path.of("config", "bapelmod-recipes.json"), """
                {"recipes": [
                  {"outputItem": "Copper Wire", "machineName": "Enhanced Crafting Table", "outputCount": 8,
                   "ingredients": ["", "", "", "Copper Ingot", "Copper Ingot", "Copper Ingot", "", "", ""]},
                  {"outputItem": "Iron Dust", "machineName": "Ore Grinder", "outputCount": 1,
                   "ingredients": ["", "", "", "", "Iron Ore", "", "", "", ""]}]}""");
    }

    /** The world of stubs/world.json, with no job, recipes, blocks, backpacks or checkpoint left from before. */
    public static Launcher fresh() {
        return fresh(worldJson());
    }

    public static Launcher fresh(String worldJson) {
        Launcher game = launcher();
        AutoCraftManager.INSTANCE.stopJob();
        game.loadWorld(worldJson);
        // The text these commands print is dropped, since fresh() ignores what run() returns.
        run("/sfstop", "/sfclear", "/sfclearblocks", "/sfbackpackclear", "/sfresumeclear");
        return game;
    }

    public static String worldJson() {
        try {
            return Launcher.resource("world.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs console lines and returns what they printed. */
    public static synchronized String run(String... lines) {
        // launcher() and run() both lock the Game class, so a batch cannot interleave with the
        // launcher's first start.
        OUT.reset();
        for (String line : lines) launcher().run(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }
}
