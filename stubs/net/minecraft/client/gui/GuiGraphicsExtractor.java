// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Records what a screen or the HUD draws instead of drawing it. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    public int fills;

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Only counts the call; bounds and colour are ignored.
        fills++;
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }
}
