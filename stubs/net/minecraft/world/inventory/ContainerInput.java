// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.inventory;

/** The click kinds the mod sends. */
public enum ContainerInput {
    /**
     * Lacks the game's other click types.
     */
    PICKUP, QUICK_MOVE
}
