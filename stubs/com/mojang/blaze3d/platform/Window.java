// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package com.mojang.blaze3d.platform;

/** The game window: a size only, with no native handle behind it. */
public class Window {
    /**
     * These sizes are fixed when the object is built; in Minecraft they change on resize.
     */
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
