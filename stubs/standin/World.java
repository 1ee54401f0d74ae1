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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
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
    public record Recipe(String output, int count, String machine, String layout, List<String> ingredients, List<Integer> counts) {
        int countAt(int i) {
            return counts.isEmpty() ? 1 : counts.get(i);
        }
    }

    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    public final Map<String, Recipe> recipes = new LinkedHashMap<>();
    public final Guide guide;
    public final List<Grid> grids = new ArrayList<>();

    public World(JsonObject json, Minecraft mc) {
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("items").entrySet()) items.put(e.getKey(), e.getValue().getAsJsonObject());
        for (JsonElement e : json.getAsJsonArray("recipes")) {
            JsonObject r = e.getAsJsonObject();
            List<String> ingredients = new ArrayList<>();
            for (JsonElement i : r.getAsJsonArray("ingredients")) ingredients.add(i.getAsString());
            List<Integer> counts = new ArrayList<>();
            if (r.has("counts")) for (JsonElement c : r.getAsJsonArray("counts")) counts.add(c.getAsInt());
            recipes.put(r.get("output").getAsString(), new Recipe(r.get("output").getAsString(),
                    r.has("count") ? r.get("count").getAsInt() : 1, r.get("machine").getAsString(),
                    r.has("layout") ? r.get("layout").getAsString() : "standard", ingredients, counts));
        }
        guide = new Guide(this, json.getAsJsonObject("guide"));
        for (JsonElement e : json.getAsJsonArray("blocks")) {
            JsonObject b = e.getAsJsonObject();
            BlockPos pos = new BlockPos(b.getAsJsonArray("pos").get(0).getAsInt(), b.getAsJsonArray("pos").get(1).getAsInt(),
                    b.getAsJsonArray("pos").get(2).getAsInt());
            mc.level.setBlock(pos, new BlockState(b.get("block").getAsString(), menuOf(b)));
        }
        for (JsonElement e : json.getAsJsonArray("inventory")) {
            JsonObject s = e.getAsJsonObject();
            ItemStack stack = stack(s.get("item").getAsString(), s.get("count").getAsInt());
            if (s.has("contents")) fill((SimpleContainer) stack.getCustomData(), s.getAsJsonObject("contents"));
            mc.player.getInventory().setItem(s.get("slot").getAsInt(), stack);
        }
    }

    /** What right-clicking the block opens: a Network Grid, a 3x3 machine, a fast machine, or nothing. */
    private MenuProvider menuOf(JsonObject block) {
        String kind = block.has("kind") ? block.get("kind").getAsString() : "";
        String title = block.has("title") ? block.get("title").getAsString() : "";
        switch (kind) {
            case "grid" -> {
                Grid grid = new Grid(this, title, block.has("resultSlots") ? block.get("resultSlots").getAsInt() : 50);
                for (Map.Entry<String, JsonElement> e : block.getAsJsonObject("stock").entrySet()) grid.stock.put(e.getKey(), e.getValue().getAsInt());
                grids.add(grid);
                return grid;
            }
            case "machine" -> {
                return new Machine(this, title);
            }
            case "fast" -> {
                return new FastMachine(this, title, block.get("machine").getAsString());
            }
            default -> {
                return null;
            }
        }
    }

    /** Stacks by item name, filling the container from its first slot. */
    private void fill(SimpleContainer container, JsonObject contents) {
        int slot = 0;
        for (Map.Entry<String, JsonElement> e : contents.entrySet()) {
            int left = e.getValue().getAsInt();
            while (left > 0) {
                ItemStack stack = stack(e.getKey(), 1);
                stack.setCount(Math.min(left, stack.getMaxStackSize()));
                left -= stack.getCount();
                container.setItem(slot++, stack);
            }
        }
    }

    /** The recipes made in the named machine. */
    public List<Recipe> recipesOf(String machine) {
        List<Recipe> found = new ArrayList<>();
        for (Recipe recipe : recipes.values()) if (recipe.machine().equalsIgnoreCase(machine)) found.add(recipe);
        return found;
    }

    /** A stack of the named item; the name is a custom name unless it is the item's own. */
    public ItemStack stack(String name, int count) {
        JsonObject def = items.get(name);
        if (def == null) throw new IllegalArgumentException("item not in the world file: " + name);
        if (def.has("backpack")) {
            Identifier id = Identifier.parse(def.get("id").getAsString());
            if (!(BuiltInRegistries.ITEM.getValue(id) instanceof BackpackItem)) {
                BuiltInRegistries.ITEM.register(id, new BackpackItem(name, def.get("backpack").getAsInt()));
            }
            return ((BackpackItem) BuiltInRegistries.ITEM.getValue(id)).create().setCustomName(Component.literal(name));
        }
        Item item = Item.byId(def.get("id").getAsString(), def.has("max") ? def.get("max").getAsInt() : 64);
        ItemStack stack = new ItemStack(item, count);
        if (!item.getName().equals(name)) stack.setCustomName(Component.literal(name));
        return stack;
    }

    public void openGuide(Player player) {
        guide.openRoot(player);
    }
}
