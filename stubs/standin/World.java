// Stand-in for the host: the stand-in server's world, built from the world file (stubs/world.json).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Items by display name, the server's recipes, the Slimefun Guide, the blocks and the player's
 * inventory, all read from one JSON file.
 */
public final class World {
    /** A recipe as the server knows it: 9 (or more) ingredient names, "" for an empty cell. */
    public record Recipe(String output, int count, String machine, String layout, List<String> ingredients) {}

    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    public final Map<String, Recipe> recipes = new LinkedHashMap<>();
    public final Guide guide;

    public World(JsonObject json, Minecraft mc) {
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("items").entrySet()) items.put(e.getKey(), e.getValue().getAsJsonObject());
        for (JsonElement e : json.getAsJsonArray("recipes")) {
            JsonObject r = e.getAsJsonObject();
            List<String> ingredients = new ArrayList<>();
            for (JsonElement i : r.getAsJsonArray("ingredients")) ingredients.add(i.getAsString());
            recipes.put(r.get("output").getAsString(), new Recipe(r.get("output").getAsString(),
                    r.has("count") ? r.get("count").getAsInt() : 1, r.get("machine").getAsString(),
                    r.has("layout") ? r.get("layout").getAsString() : "standard", ingredients));
        }
        guide = new Guide(this, json.getAsJsonObject("guide"));
        for (JsonElement e : json.getAsJsonArray("blocks")) {
            JsonObject b = e.getAsJsonObject();
            BlockPos pos = new BlockPos(b.getAsJsonArray("pos").get(0).getAsInt(), b.getAsJsonArray("pos").get(1).getAsInt(),
                    b.getAsJsonArray("pos").get(2).getAsInt());
            mc.level.setBlock(pos, new BlockState(b.get("block").getAsString(), null));
        }
        for (JsonElement e : json.getAsJsonArray("inventory")) {
            JsonObject s = e.getAsJsonObject();
            mc.player.getInventory().setItem(s.get("slot").getAsInt(), stack(s.get("item").getAsString(), s.get("count").getAsInt()));
        }
    }

    /** A stack of the named item; the name is a custom name unless it is the item's own. */
    public ItemStack stack(String name, int count) {
        JsonObject def = items.get(name);
        if (def == null) throw new IllegalArgumentException("item not in the world file: " + name);
        Item item = Item.byId(def.get("id").getAsString(), def.has("max") ? def.get("max").getAsInt() : 64);
        ItemStack stack = new ItemStack(item, count);
        if (!item.getName().equals(name)) stack.setCustomName(Component.literal(name));
        return stack;
    }

    public void openGuide(Player player) {
        guide.openRoot(player);
    }
}
