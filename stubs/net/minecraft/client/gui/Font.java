// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui;

/** The font handed to drawing calls; nothing is drawn with it. */
public class Font {
}
