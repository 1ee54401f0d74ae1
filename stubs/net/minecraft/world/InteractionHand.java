// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
