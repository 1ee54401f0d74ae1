// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
