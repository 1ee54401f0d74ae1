/*
 * Drives the shared Game console for tests that follow a whole flow. It ticks one tick at a time
 * until some output or a screen title appears, and fails the test after a tick limit. It also
 * records the titles of the screens laid out since the last fresh(). One AFTER_INIT listener,
 * registered once per JVM after the launcher exists, keeps that record, so each test should call
 * fresh() before it relies on opened().
 */
package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/** Console play on the one {@link Game}: ticking until something shows, and what opened meanwhile. */
public final class Play {
    private static final List<String> OPENED = new ArrayList<>();
    /**
     * Guards the single registration, since a second listener would record every title twice.
     */
    private static boolean watching;

    private Play() {}

    /** A fresh world, with nothing left queued from the last one, and the record of opened screens emptied. */
    public static void fresh() {
        Game.launcher();
        if (!watching) {
            watching = true;
            ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> OPENED.add(screen.getTitle().getString()));
        }
        // Stops and closes whatever the last test left before the world is swapped. Screens laid
        // out meanwhile are recorded, then dropped by the clear at the end.
        Game.run("/sfstop", "close", "tick");
        Game.fresh();
        OPENED.clear();
    }

    public static String run(String... lines) {
        return Game.run(lines);
    }

    /** Ticks one at a time until the text is printed; returns all printed meanwhile. */
    public static String tickUntil(String text, int maxTicks) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < maxTicks; i++) {
            seen.append(Game.run("tick"));
            // Searches the whole accumulated text, so a message split across two ticks still
            // matches. With maxTicks 0 the loop never runs and the test fails at once.
            if (seen.indexOf(text) >= 0) return seen.toString();
        }
        // fail always throws; the return only satisfies the String result type.
        return fail("no '" + text + "' within " + maxTicks + " ticks:\n" + seen);
    }

    /** Ticks one at a time until the open screen has this title. */
    public static void tickUntilScreen(String title, int maxTicks) {
        // The title is checked before each tick, so a screen that is already open costs no tick.
        for (int i = 0; i < maxTicks && !title.equals(screenTitle()); i++) Game.run("tick");
        if (!title.equals(screenTitle())) fail("screen '" + title + "' not open; open: '" + screenTitle() + "'");
    }

    public static String screenTitle() {
        var screen = Game.launcher().mc.screen;
        // With no screen open the title is empty, so waiting for the empty title ends once nothing
        // is open.
        return screen == null ? "" : screen.getTitle().getString();
    }

    /** Titles of the screens opened (or laid out anew) since fresh(), in order. */
    public static List<String> opened() {
        return List.copyOf(OPENED);
    }

    /** Opens the Guide root and scrapes all of it; returns what the scrape printed. */
    public static String scrapeGuide() {
        Game.run("guide", "tick", "/sfscrape");
        // Returns only what the ticks printed, not the output of the three lines above.
        return tickUntil("Scraping selesai", 3000);
    }

    /**
     * Scrapes from the Guide root and stops with the toolbar on the way back from the second item
     * of the first category (Iron Dust done, Gold Dust's branch still open).
     */
    public static String stopOnSecondItem() {
        Game.run("guide", "tick", "/sfscrape");
        // Each wait allows up to 400 ticks, and the return holds only what the click printed.
        tickUntilScreen("Gold Dust", 400);
        tickUntilScreen("Slimefun Guide - Resources", 400);
        return Game.run("click Stop Scraping");
    }

    public static Path config(String name) {
        return Path.of("config", name);
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
