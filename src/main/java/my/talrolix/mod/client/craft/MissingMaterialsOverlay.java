/*
 * Draws a timed HUD panel that shows either a one-line info message or a paged list of missing
 * craftable and raw materials. showText and showRecipePlan replace the shared static state
 * (activePages, ticksRemaining, ageTicks) under the class lock. The client tick then counts the
 * remaining time down and the age up while a player exists. Rendering picks the current page from
 * the age, advancing one page every PAGE_TICKS and staying on the last page until time runs out.
 * renderHud draws only when no screen is open, while renderScreenOverlay draws over an open
 * screen. register must run once to hook both the HUD and the tick.
 */
package my.talrolix.mod.client.craft;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import my.talrolix.mod.TalrolixAutoMod;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Clean neon HUD panel untuk daftar bahan yang kurang.
 *
 * Render:
 * - HUD vanilla via HudElementRegistry saat tidak ada screen terbuka.
 * - Di atas screen yang terbuka lewat renderScreenOverlay().
 */
public final class MissingMaterialsOverlay {
    /**
     * 20 * 16 = 320 ticks, which is 16 seconds at the game's 20 ticks per second.
     */
    private static final int DEFAULT_TICKS = 20 * 16;
    /**
     * Each page stays up for 140 ticks, which is 7 seconds. The footer shows this as 140 / 20 =
     * 7s.
     */
    private static final int PAGE_TICKS = 140;
    /**
     * Rows per section page. For example, 19 rows need ceil(19 / 8) = 3 pages.
     */
    private static final int ROWS_PER_PAGE = 8;

    private static final int X = 10;
    private static final int Y = 10;
    private static final int WIDTH = 360;
    private static final int PADDING = 10;
    private static final int LINE_HEIGHT = 11;
    private static final int TOP_ACCENT_HEIGHT = 2;
    private static final int LEFT_ACCENT_WIDTH = 2;

    /**
     * Colors are ARGB, with alpha in the top byte.
     */
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR = 0xFFF3F6FF;
    private static final int MUTED_COLOR = 0xFFC5CEDB;
    private static final int FOOTER_COLOR = 0xFFE1E8F5;
    private static final int SHADOW_TEXT_COLOR = 0xB0000000;

    private static final int PANEL_BG = 0x9A070A12;
    private static final int PANEL_INNER = 0x6B101522;
    private static final int PANEL_HIGHLIGHT = 0x16FFFFFF;
    private static final int PANEL_BORDER = 0x3AFFFFFF;
    private static final int PANEL_SHADOW = 0x6E000000;
    private static final int SECTION_BG = 0x1DFFFFFF;
    private static final int SCANLINE = 0x08FFFFFF;

    /**
     * Matches a section sign followed by one color, style or reset code character, in either case.
     * plain() removes these before measuring or drawing text.
     */
    private static final Pattern MC_FORMATTING = Pattern.compile("§[0-9a-fk-orA-FK-OR]");
    private static boolean registered = false;
    /**
     * Counts down once per tick; the panel is hidden once it reaches 0.
     */
    private static int ticksRemaining = 0;
    /**
     * Ticks since the current content was shown. It drives both page selection and the color
     * animation.
     */
    private static int ageTicks = 0;
    /**
     * Each inner list is one page of lines. Every assignment replaces the whole list, so readers
     * never see a page list being changed.
     */
    private static List<List<String>> activePages = List.of();

    private MissingMaterialsOverlay() {
    }

    public static synchronized void register() {
        // The guard keeps repeated calls from registering a second HUD element and a second tick
        // listener.
        if (registered) return;
        registered = true;

        // Callback render(graphics, deltaTracker); hanya graphics yang dipakai.
        HudElementRegistry.addLast(overlayIdentifier(), (graphics, tickCounter) -> renderHud(graphics));
        ClientTickEvents.END_CLIENT_TICK.register(MissingMaterialsOverlay::tick);
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] MissingMaterialsOverlay clean neon HUD registered.");
    }

    /**
     * Tries to build the identifier in a fixed order: the two-argument factories, then the
     * one-argument parse methods, then the two constructors. A method or constructor that does not
     * exist is skipped. Any other failure is logged and ends the search. If nothing produced an
     * Identifier, it throws, so register() fails.
     */
    private static Identifier overlayIdentifier() {
        // Identifier dibuat lewat reflection ke factory method yang tersedia,
        // dengan constructor sebagai cadangan.
        String namespace = "bapelautomod";
        String path = "missing_materials_overlay";
        String full = namespace + ":" + path;

        try {
            Class<?> cls = Identifier.class;

            // Factory dua argumen: of / fromNamespaceAndPath(String, String)
            for (String methodName : new String[] { "of", "fromNamespaceAndPath" }) {
                try {
                    Method method = cls.getDeclaredMethod(methodName, String.class, String.class);
                    // The null receiver calls the method as a static factory.
                    Object value = method.invoke(null, namespace, path);
                    if (value instanceof Identifier id) return id;
                } catch (NoSuchMethodException ignored) {
                }
            }

            // Fallback: parse(String), lalu constructor.
            for (String methodName : new String[] { "parse", "tryParse" }) {
                try {
                    Method method = cls.getDeclaredMethod(methodName, String.class);
                    Object value = method.invoke(null, full);
                    if (value instanceof Identifier id) return id;
                } catch (NoSuchMethodException ignored) {
                }
            }

            try {
                Constructor<?> ctor = cls.getDeclaredConstructor(String.class, String.class);
                // setAccessible lets the lookup use a constructor that is not public.
                ctor.setAccessible(true);
                Object value = ctor.newInstance(namespace, path);
                if (value instanceof Identifier id) return id;
            } catch (NoSuchMethodException ignored) {
            }

            try {
                Constructor<?> ctor = cls.getDeclaredConstructor(String.class);
                ctor.setAccessible(true);
                Object value = ctor.newInstance(full);
                if (value instanceof Identifier id) return id;
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Throwable t) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Failed to create HUD Identifier '{}': {}", full, t.toString());
        }

        throw new IllegalStateException("Cannot create Identifier for " + full + " on this Minecraft mapping");
    }

    /**
     * Replaces whatever is showing with a single "Info:" page. The message is reduced to plain
     * text and cut to 54 characters. A message that is blank after cleaning is ignored and the
     * current panel stays.
     */
    public static synchronized void showText(String message, int ticks) {
        String clean = plain(message);
        if (clean.isBlank()) return;

        List<String> lines = new ArrayList<>();
        lines.add("Info:");
        lines.add(shorten(clean, 54));
        activePages = List.of(lines);
        // The panel shows for at least 100 ticks. For example, a request for 40 ticks gives 100,
        // and 400 stays 400.
        ticksRemaining = Math.max(100, ticks);
        ageTicks = 0;
    }

    public static void showText(String message) {
        showText(message, DEFAULT_TICKS);
    }

    /**
     * Builds pages from the recipe tree's missing-material breakdown. The quantity is clamped to
     * at least 1 for the header.
     */
    public static synchronized void showRecipePlan(String targetItem, int quantity, CraftNode root, int ticks) {
        String cleanTarget = RecipeCalculator.cleanFormatting(targetItem);
        List<RecipeCalculator.MaterialRequirement> rows = RecipeCalculator.getMissingMaterialBreakdown(root);
        List<List<String>> pages = buildPages(cleanTarget, Math.max(1, quantity), rows);

        if (pages.isEmpty()) {
            pages = List.of(List.of(
                    "Target: " + Math.max(1, quantity) + "x " + shorten(plain(cleanTarget), 42),
                    "Bahan:",
                    "- Semua resep/bahan craftable sudah siap",
                    "Raw:",
                    "- Semua bahan dasar sudah siap"
            ));
        }

        activePages = pages;
        // The duration is stretched so every page gets its full slot. For example, 3 pages give 3
        // * 140 + 45 = 465 ticks, which beats the default of 320.
        int pageAwareTicks = pages.size() * PAGE_TICKS + 45;
        ticksRemaining = Math.max(Math.max(120, ticks), pageAwareTicks);
        ageTicks = 0;
    }

    public static void showRecipePlan(String targetItem, int quantity, CraftNode root) {
        showRecipePlan(targetItem, quantity, root, DEFAULT_TICKS);
    }

    private static synchronized void tick(Minecraft mc) {
        // Nothing counts down while there is no player, so a panel set while no world is loaded
        // keeps its full time.
        if (ticksRemaining <= 0 || activePages.isEmpty()) return;
        if (mc == null || mc.player == null) return;
        ticksRemaining--;
        // Advancing the age is what turns pages, because getPageIndex divides it by PAGE_TICKS.
        ageTicks++;
    }

    private static void renderHud(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;

        // HUD disembunyikan saat ada screen terbuka.
        if (mc.screen != null) return;
        renderActivePanel(graphics, X, Y);
    }

    /**
     * Render panel di atas screen yang sedang terbuka.
     */
    public static void renderScreenOverlay(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        renderActivePanel(graphics, X, Y);
    }

    private static void renderActivePanel(GuiGraphicsExtractor graphics, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        List<String> lines;
        int pageCount;
        int pageIndex;
        int currentAge;
        int remaining;
        // Copies the page, age and remaining time under the class lock, so a concurrent show call
        // cannot mix a new page list with old counters. Drawing then happens outside the lock.
        synchronized (MissingMaterialsOverlay.class) {
            if (ticksRemaining <= 0 || activePages.isEmpty()) return;
            pageCount = Math.max(1, activePages.size());
            pageIndex = getPageIndex(ageTicks, pageCount);
            lines = activePages.get(pageIndex);
            currentAge = ageTicks;
            remaining = ticksRemaining;
        }

        int lineCount = Math.max(1, Math.min(16, lines.size()));
        // The height grows with the line count plus a larger footer on multi-page panels. For
        // example, 11 lines on a paged panel give 22 + 121 + 15 = 158.
        int footerHeight = pageCount > 1 ? 15 : 5;
        int height = 22 + lineCount * LINE_HEIGHT + footerHeight;

        drawNeonGlassPanel(graphics, x, y, WIDTH, height, currentAge);

        // Text starts past the padding and the left accent bar: x + 17, y + 14.
        int textX = x + PADDING + LEFT_ACCENT_WIDTH + 5;
        int textY = y + PADDING + TOP_ACCENT_HEIGHT + 2;

        for (int i = 0; i < lineCount; i++) {
            String line = plain(lines.get(i));
            int color = isHeader(line) ? TITLE_COLOR : TEXT_COLOR;
            // Placeholder lines such as "everything ready" or "none missing" are dimmed so that
            // real material rows stand out.
            if (line.startsWith("- Semua") || line.startsWith("- Tidak") || line.startsWith("- Belum")) {
                color = MUTED_COLOR;
            }

            int yy = textY + i * LINE_HEIGHT;
            if (isSectionHeader(line)) {
                // A translucent band behind section titles spans the text area to just inside the
                // right padding.
                graphics.fill(textX - 4, yy - 1, x + WIDTH - PADDING - 4, yy + LINE_HEIGHT, SECTION_BG);
            }
            drawText(graphics, mc, shorten(line, 58), textX, yy, color);
        }

        if (pageCount > 1) {
            // Pages before the last count down to the next page boundary. The last page stays
            // until the panel expires, so it uses the remaining time capped at one page. For
            // example, age 300 is page 2 with 140 - 20 = 120 ticks left.
            int pageLeftTicks = pageIndex < pageCount - 1
                    ? Math.max(1, PAGE_TICKS - (currentAge % PAGE_TICKS))
                    : Math.max(1, Math.min(PAGE_TICKS, remaining));
            String footer = "Halaman " + (pageIndex + 1) + "/" + pageCount
                    + " • " + Math.max(1, (pageLeftTicks + 19) / 20) + "s lagi • " + (PAGE_TICKS / 20) + "s/halaman";
            drawText(graphics, mc, shorten(footer, 58), textX, y + height - PADDING - 2, FOOTER_COLOR);
            // The dots are right-aligned. Each takes 6 px, and at most 10 are drawn.
            drawPageDots(graphics, x + WIDTH - PADDING - Math.min(pageCount, 10) * 6, y + height - PADDING + 1, pageIndex, pageCount, currentAge);
        }
    }

    /**
     * Divides the age by page length and clamps the result to the last page. For example, age 500
     * with 3 pages gives 500 / 140 = 3, which is clamped to 2.
     */
    private static int getPageIndex(int age, int pageCount) {
        if (pageCount <= 1) return 0;
        return Math.min(pageCount - 1, Math.max(0, age / PAGE_TICKS));
    }

    /**
     * Merges breakdown rows that share the same item, machine and raw flag, ignoring case.
     * LinkedHashMap keeps first-seen order. Rows that are null, have a non-positive quantity or
     * have a blank item are dropped. Craftable pages come first, then raw pages. An empty section
     * gets a one-page placeholder, so the result always has at least one page.
     */
    private static List<List<String>> buildPages(String targetItem, int quantity, List<RecipeCalculator.MaterialRequirement> rows) {
        List<Row> craftable = new ArrayList<>();
        List<Row> raw = new ArrayList<>();

        if (rows != null) {
            Map<String, Row> craftMap = new LinkedHashMap<>();
            Map<String, Row> rawMap = new LinkedHashMap<>();
            for (RecipeCalculator.MaterialRequirement row : rows) {
                if (row == null || row.getQuantity() <= 0) continue;
                String item = plain(row.getItemName());
                String machine = plain(row.getMachineName());
                if (item.isBlank()) continue;

                boolean isRaw = row.isBaseMaterial();
                // For example, "Stick" made in "Fast Crafting Table" becomes "stick|fast crafting
                // table|false".
                String key = item.toLowerCase(Locale.ROOT) + "|" + machine.toLowerCase(Locale.ROOT) + "|" + isRaw;
                Map<String, Row> target = isRaw ? rawMap : craftMap;
                Row existing = target.get(key);
                if (existing == null) {
                    target.put(key, new Row(item, row.getQuantity(), row.getDepth(), machine, isRaw));
                } else {
                    existing.quantity += row.getQuantity();
                    // Quantities add up, and the shallowest depth wins, so a repeated item is
                    // indented at its nearest level.
                    existing.depth = Math.min(existing.depth, row.getDepth());
                }
            }
            craftable.addAll(craftMap.values());
            raw.addAll(rawMap.values());
        }

        List<List<String>> pages = new ArrayList<>();
        String header = "Target: " + quantity + "x " + shorten(plain(targetItem), 42);

        if (craftable.isEmpty() && raw.isEmpty()) {
            pages.add(List.of(
                    header,
                    "Bahan:",
                    "- Semua resep/bahan craftable sudah siap",
                    "Raw:",
                    "- Semua bahan dasar sudah siap"
            ));
            return pages;
        }

        if (!craftable.isEmpty()) {
            appendPagedSection(pages, header, "Bahan:", craftable, false);
        } else {
            pages.add(List.of(header, "Bahan:", "- Tidak ada resep/item craftable yang kurang"));
        }

        if (!raw.isEmpty()) {
            appendPagedSection(pages, header, "Raw:", raw, true);
        } else {
            pages.add(List.of(header, "Raw:", "- Tidak ada turunan bahan dasar yang kurang"));
        }
        return pages;
    }

    /**
     * Splits rows into pages of ROWS_PER_PAGE. Each page repeats the target header and the section
     * title. For example, 19 rows give pages holding rows 0–7, 8–15 and 16–18, each ending with
     * "[n/3] Bahan".
     */
    private static void appendPagedSection(List<List<String>> pages, String header, String section, List<Row> rows, boolean rawSection) {
        int pageCount = Math.max(1, (int) Math.ceil(rows.size() / (double) ROWS_PER_PAGE));
        for (int page = 0; page < pageCount; page++) {
            List<String> lines = new ArrayList<>();
            lines.add(header);
            lines.add(section + (rawSection ? " turunan bahan dasar" : " resep/item yang kurang"));

            int from = page * ROWS_PER_PAGE;
            int to = Math.min(rows.size(), from + ROWS_PER_PAGE);
            for (int i = from; i < to; i++) {
                Row row = rows.get(i);
                StringBuilder sb = new StringBuilder("- ");
                // Indentation adds one marker per level after the first, capped at three. Depth 0
                // or 1 adds none, depth 3 adds two, and depth 6 adds three.
                for (int d = 1; d < Math.min(row.depth, 4); d++) sb.append("›");
                sb.append(row.quantity).append("x ").append(row.itemName);
                // The machine is shown only in the craftable section, never for raw rows.
                if (!rawSection && row.machineName != null && !row.machineName.isBlank()) {
                    sb.append("  → ").append(shortMachine(row.machineName));
                }
                lines.add(sb.toString());
            }

            if (pageCount > 1) {
                lines.add("[" + (page + 1) + "/" + pageCount + "] " + section.replace(":", ""));
            }
            pages.add(lines);
        }
    }

    /**
     * quantity and depth stay mutable so that buildPages can merge duplicates in place. The
     * constructor clamps negative values to 0 and turns a null machine into "".
     */
    private static final class Row {
        final String itemName;
        int quantity;
        int depth;
        final String machineName;
        final boolean raw;

        Row(String itemName, int quantity, int depth, String machineName, boolean raw) {
            this.itemName = itemName;
            this.quantity = Math.max(0, quantity);
            this.depth = Math.max(0, depth);
            this.machineName = machineName == null ? "" : machineName;
            this.raw = raw;
        }
    }

    /**
     * Layers plain fills from back to front. First a drop shadow offset by 3 px, then a faint 1 px
     * glow ring outside the border, then the border, background, inner area and highlight line. On
     * top come a rainbow top bar and left bar in 2 px segments, and scanlines that scroll. Hue
     * moves 2 degrees per tick, so the colors cycle every 180 ticks.
     */
    private static void drawNeonGlassPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int age) {
        int shadowOffset = 3;
        graphics.fill(x + shadowOffset, y + shadowOffset + 1, x + w + shadowOffset, y + h + shadowOffset + 1, PANEL_SHADOW);

        // age * 2 mod 360 gives degrees, and dividing by 360 turns them into the 0–1 hue that
        // hsbToRgb expects.
        int glowRgb = hsbToRgb(((age * 2) % 360) / 360.0F, 0.72F, 1.0F);
        int glow = withAlpha(glowRgb, 28);
        graphics.fill(x - 2, y - 2, x + w + 2, y - 1, glow);
        graphics.fill(x - 2, y + h + 1, x + w + 2, y + h + 2, glow);
        graphics.fill(x - 2, y - 1, x - 1, y + h + 1, glow);
        graphics.fill(x + w + 1, y - 1, x + w + 2, y + h + 1, glow);

        graphics.fill(x, y, x + w, y + h, PANEL_BORDER);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_BG);
        graphics.fill(x + LEFT_ACCENT_WIDTH + 2, y + 5, x + w - LEFT_ACCENT_WIDTH - 2, y + h - 4, PANEL_INNER);
        graphics.fill(x + LEFT_ACCENT_WIDTH + 3, y + 6, x + w - LEFT_ACCENT_WIDTH - 3, y + 7, PANEL_HIGHLIGHT);

        for (int xx = 0; xx < w - 2; xx += 2) {
            // Hue also shifts 2 degrees per pixel along the bar, so the top bar shows a moving
            // gradient.
            float hue = ((age * 2 + xx * 2) % 360) / 360.0F;
            int rgb = hsbToRgb(hue, 0.70F, 1.0F);
            int argb = withAlpha(rgb, 220);
            // Math.min keeps the last segment inside the border when the width is odd.
            graphics.fill(x + 1 + xx, y + 1, x + 1 + Math.min(w - 2, xx + 2), y + 1 + TOP_ACCENT_HEIGHT, argb);
        }

        for (int yy = 0; yy < h - 2; yy += 2) {
            float hue = ((age * 2 + yy * 4) % 360) / 360.0F;
            int rgb = hsbToRgb(hue, 0.74F, 1.0F);
            int argb = withAlpha(rgb, 185);
            graphics.fill(x + 1, y + 1 + yy, x + 1 + LEFT_ACCENT_WIDTH, y + 1 + Math.min(h - 2, yy + 2), argb);
        }

        // The offset grows by one each tick, so the scanlines, 20 px apart, drift upward and
        // repeat every 20 ticks. Lines above the padding are skipped.
        int offset = age % 20;
        for (int yy = y + PADDING + 1 - offset; yy < y + h - 8; yy += 20) {
            if (yy < y + PADDING - 2) continue;
            graphics.fill(x + 9, yy, x + w - 9, yy + 1, SCANLINE);
        }
    }

    /**
     * Shows a window of at most 10 dots. Beyond 10 pages, the window starts 4 before the current
     * page, clamped to 0 and pageCount - 10. For example, 15 pages at index 12 start at min(8, 5)
     * = 5, covering pages 5–14. The current dot is rainbow, the rest gray.
     */
    private static void drawPageDots(GuiGraphicsExtractor graphics, int x, int y, int pageIndex, int pageCount, int age) {
        int dots = Math.min(pageCount, 10);
        int start = pageCount <= 10 ? 0 : Math.max(0, Math.min(pageIndex - 4, pageCount - 10));
        for (int i = 0; i < dots; i++) {
            int actual = start + i;
            int rgb = actual == pageIndex
                    ? hsbToRgb(((age * 2 + i * 35) % 360) / 360.0F, 0.70F, 1.0F)
                    : 0x00C0CAD8;
            int alpha = actual == pageIndex ? 225 : 95;
            graphics.fill(x + i * 6, y, x + i * 6 + 3, y + 3, withAlpha(rgb, alpha));
        }
    }

    private static void drawText(GuiGraphicsExtractor graphics, Minecraft mc, String text, int x, int y, int color) {
        // The shadow is drawn first, one pixel down and right, so the colored text is painted over
        // it.
        graphics.text(mc.font, text, x + 1, y + 1, SHADOW_TEXT_COLOR);
        graphics.text(mc.font, text, x, y, color);
    }

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0–255 and replaces the top byte. Any alpha already in rgb is
        // discarded.
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * HSB sederhana untuk rainbow. Hasilnya 0xRRGGBB tanpa alpha; alpha ditambahkan lewat withAlpha().
     */
    private static int hsbToRgb(float hue, float saturation, float brightness) {
        // Subtracting the floor wraps any hue into 0–1, so values of 1 or more and negatives also
        // work. Multiplying by 6 picks one of six color sectors, and f is the position inside that
        // sector.
        float h = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) Math.floor(h);
        float f = h - sector;
        float p = brightness * (1.0F - saturation);
        float q = brightness * (1.0F - saturation * f);
        float t = brightness * (1.0F - saturation * (1.0F - f));

        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = brightness; g = t; b = p; }
            case 1 -> { r = q; g = brightness; b = p; }
            case 2 -> { r = p; g = brightness; b = t; }
            case 3 -> { r = p; g = q; b = brightness; }
            case 4 -> { r = t; g = p; b = brightness; }
            // The default branch covers sector 5, magenta back toward red.
            default -> { r = brightness; g = p; b = q; }
        }

        int ri = Math.max(0, Math.min(255, Math.round(r * 255.0F)));
        int gi = Math.max(0, Math.min(255, Math.round(g * 255.0F)));
        int bi = Math.max(0, Math.min(255, Math.round(b * 255.0F)));
        return (ri << 16) | (gi << 8) | bi;
    }

    private static boolean isHeader(String line) {
        String lower = line.toLowerCase(Locale.ROOT);
        // "Target:" counts as a header for the white title color, but isSectionHeader leaves it
        // out so it gets no background band.
        return lower.startsWith("target:") || lower.startsWith("bahan:") || lower.startsWith("raw:") || lower.startsWith("info:");
    }

    private static boolean isSectionHeader(String line) {
        String lower = line.toLowerCase(Locale.ROOT);
        return lower.startsWith("bahan:") || lower.startsWith("raw:") || lower.startsWith("info:");
    }

    /**
     * The two crafting table names are returned as written. Other machine names longer than 26
     * characters are cut to 26 plus an ellipsis.
     */
    private static String shortMachine(String machine) {
        String m = plain(RecipeCalculator.cleanFormatting(machine));
        if (m.equalsIgnoreCase("Fast Crafting Table")) return "Fast Crafting Table";
        if (m.equalsIgnoreCase("Enhanced Crafting Table")) return "Enhanced Crafting Table";
        if (m.length() > 26) return m.substring(0, 26) + "…";
        return m;
    }

    /**
     * The result is at most maxChars long including the ellipsis. For example, a 60-character line
     * with a limit of 58 becomes 57 characters plus "…".
     */
    private static String shorten(String value, int maxChars) {
        String v = plain(value);
        if (v.length() <= maxChars) return v;
        if (maxChars <= 1) return "…";
        return v.substring(0, maxChars - 1) + "…";
    }

    /**
     * Null becomes "". Formatting codes are removed and line breaks become spaces, so every panel
     * line stays on one row.
     */
    private static String plain(String input) {
        if (input == null) return "";
        return MC_FORMATTING.matcher(input).replaceAll("").replace('\n', ' ').replace('\r', ' ').trim();
    }
}
