// Stand-in for the host: the server side of the Slimefun Guide (a plain stand-in, built from the world file).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * Guide pages are 54-slot menus whose buttons act on a click instead of moving items: the root
 * lists categories, a category lists its items over pages, and an item page shows its recipe.
 * Each page opens as a new container; Back goes up one page.
 */
public final class Guide {
    private static final int[] STANDARD = {0, 1, 2, 9, 10, 11, 18, 19, 20};
    private static final int[] CENTERED = {3, 4, 5, 12, 13, 14, 21, 22, 23};

    private record Category(String name, List<String> items) {}

    private final World world;
    private final String title;
    private final int pageSize;
    private final List<Category> categories = new ArrayList<>();

    Guide(World world, JsonObject json) {
        this.world = world;
        this.title = json.get("title").getAsString();
        this.pageSize = json.get("pageSize").getAsInt();
        for (JsonElement e : json.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            List<String> names = new ArrayList<>();
            for (JsonElement i : c.getAsJsonArray("items")) names.add(i.getAsString());
            categories.add(new Category(c.get("name").getAsString(), names));
        }
    }

    public void openRoot(Player player) {
        Page page = new Page(title);
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            page.put(9 + i, world.stack(category.name, 1), p -> openCategory(p, category, 0, page));
        }
        page.open(player);
    }

    private void openCategory(Player player, Category category, int pageIndex, Page parent) {
        Page page = new Page(title + " - " + category.name);
        page.put(1, world.stack("Back", 1), p -> parent.open(p));
        int from = pageIndex * pageSize;
        for (int i = from; i < Math.min(from + pageSize, category.items.size()); i++) {
            String name = category.items.get(i);
            page.put(9 + i - from, world.stack(name, 1), p -> openItem(p, name, page));
        }
        if (pageIndex > 0) page.put(46, world.stack("Previous Page", 1), p -> openCategory(p, category, pageIndex - 1, parent));
        if (from + pageSize < category.items.size()) page.put(52, world.stack("Next Page", 1), p -> openCategory(p, category, pageIndex + 1, parent));
        page.open(player);
    }

    /** Back in slot 0; a recipe shows its grid, its output in slot 16 and its workstation. */
    private void openItem(Player player, String name, Page parent) {
        Page page = new Page(name);
        World.Recipe recipe = world.recipes.get(name);
        page.put(16, world.stack(name, recipe == null ? 1 : recipe.count()), null);
        if (recipe != null) {
            boolean centered = recipe.layout().equals("centered");
            int[] grid = centered ? CENTERED : STANDARD;
            for (int i = 0; i < grid.length && i < recipe.ingredients().size(); i++) {
                String ingredient = recipe.ingredients().get(i);
                if (!ingredient.isEmpty()) page.put(grid[i], world.stack(ingredient, 1), null);
            }
            page.put(centered ? 10 : 3, world.stack(recipe.machine(), 1), null);
        }
        page.put(0, world.stack("Back", 1), p -> parent.open(p));
        page.open(player);
    }

    /** What a page shows and what each button does; opening it again builds a new container. */
    private static final class Page implements MenuProvider {
        private final String title;
        private final Map<Integer, ItemStack> stacks = new HashMap<>();
        private final Map<Integer, Consumer<Player>> actions = new HashMap<>();

        Page(String title) {
            this.title = title;
        }

        void put(int slot, ItemStack stack, Consumer<Player> action) {
            stacks.put(slot, stack);
            if (action != null) actions.put(slot, action);
        }

        void open(Player player) {
            player.openMenu(this);
        }

        @Override
        public Component getDisplayName() {
            return Component.literal(title);
        }

        @Override
        public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
            SimpleContainer container = new SimpleContainer(54);
            stacks.forEach((slot, stack) -> container.setItem(slot, stack.copy()));
            return new ChestMenu(containerId, inventory, container) {
                /** Guide slots are buttons: nothing is taken or placed there. */
                @Override
                public void clicked(int slotId, int button, ContainerInput input, Player who) {
                    if (slotId >= 0 && slotId < 54) {
                        Consumer<Player> action = actions.get(slotId);
                        if (action != null) action.accept(who);
                        return;
                    }
                    super.clicked(slotId, button, input, who);
                }

                @Override
                public void quickMoveStack(Player who, int slotId) {
                }
            };
        }
    }
}
