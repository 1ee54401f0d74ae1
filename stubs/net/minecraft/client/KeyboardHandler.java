// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client;

/** The game's clipboard. */
public class KeyboardHandler {
    /**
     * Kept in this field only, unlike the game, which reads and writes the system clipboard.
     */
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
