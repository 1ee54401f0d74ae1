// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final String name;
    private final int maxStackSize;

    public Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    /** The registered item of that id, registered on first use with a name made from its path. */
    public static Item byId(String id, int maxStackSize) {
        Identifier key = Identifier.parse(id);
        Item item = BuiltInRegistries.ITEM.getValue(key);
        // The game freezes its item registry after startup and gives air for an unknown id, so no
        // item is ever added there.
        if (item == null) item = BuiltInRegistries.ITEM.register(key, new Item(defaultName(key.getPath()), maxStackSize));
        return item;
    }

    private static String defaultName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** Right-click with the item in hand; a plain item does nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
