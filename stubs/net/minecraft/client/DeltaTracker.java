// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client;

/** Frame timing handed to HUD elements; the stand-in draws once a tick. */
public final class DeltaTracker {
}
