// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {}
