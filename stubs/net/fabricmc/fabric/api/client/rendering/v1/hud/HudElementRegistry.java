// Stand-in for the host: a plain replacement of Fabric, written from the mod's call sites.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        ELEMENTS.put(id, element);
    }

    /** The elements in drawing order; the game draws them every frame when no screen is open. */
    public static Iterable<HudElement> elements() {
        return ELEMENTS.values();
    }
}
