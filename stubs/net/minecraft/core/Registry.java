// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Values by id, and ids by value. */
public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public T register(Identifier id, T value) {
        // A repeated id silently replaces the entry, unlike the game's registry, which refuses a
        // duplicate key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        T value = byId.get(id);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(value));
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }
}
