// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.commands;

/** Registry access handed to command registration; the mod's commands read nothing from it. */
public final class CommandBuildContext {
}
