// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
