// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui;

/** Text measure only: every character is 6 pixels wide. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
