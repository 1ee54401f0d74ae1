// Stand-in for the host: a plain stand-in of a Slimefun "fast" machine that crafts by item selection (server side).
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * A 54-slot menu: a buffer at 0-35, the items it can make at 36-44, the selected item at 52 and
 * "Craft" at 53. Craft uses up the selected recipe's inputs from the buffer, in any order, and puts
 * the output into the buffer's last free places outside the 3x3 cells: a click crafts once, a
 * shift-click as often as the buffer allows.
 */
final class FastMachine implements MenuProvider {
    static final int BUFFER = 36;
    static final int SELECTED = 52;
    static final int CRAFT = 53;

    private final World world;
    private final String title;
    private final List<World.Recipe> recipes;
    private final SimpleContainer contents = new SimpleContainer(54);
    private World.Recipe selected;

    FastMachine(World world, String title, String machine) {
        this.world = world;
        this.title = title;
        this.recipes = world.recipesOf(machine);
        for (int i = BUFFER; i < 54; i++) {
            int option = i - BUFFER;
            contents.setItem(i, option < 9 && option < recipes.size() ? world.stack(recipes.get(option).output(), 1)
                    : world.stack(i == SELECTED ? "No Item Selected" : i == CRAFT ? "Craft" : " ", 1));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(title);
    }

    private Map<String, Integer> inputsOf(World.Recipe recipe) {
        Map<String, Integer> needed = new HashMap<>();
        for (int i = 0; i < recipe.ingredients().size(); i++) {
            if (!recipe.ingredients().get(i).isEmpty()) needed.merge(recipe.ingredients().get(i), recipe.countAt(i), Integer::sum);
        }
        return needed;
    }

    private int inBuffer(String name) {
        int total = 0;
        for (int i = 0; i < BUFFER; i++) {
            ItemStack stack = contents.getItem(i);
            if (!stack.isEmpty() && stack.getHoverName().getString().equals(name)) total += stack.getCount();
        }
        return total;
    }

    /** Crafts the selected recipe up to times; returns how often it did. */
    int craft(int times) {
        if (selected == null) return 0;
        Map<String, Integer> needed = inputsOf(selected);
        int done = 0;
        while (done < times) {
            for (Map.Entry<String, Integer> e : needed.entrySet()) {
                if (inBuffer(e.getKey()) < e.getValue()) return done;
            }
            ItemStack result = world.stack(selected.output(), selected.count());
            if (!placeOutput(result.copy(), true)) return done;
            needed.forEach((name, count) -> {
                int left = count;
                for (int i = 0; i < BUFFER && left > 0; i++) {
                    ItemStack stack = contents.getItem(i);
                    if (stack.isEmpty() || !stack.getHoverName().getString().equals(name)) continue;
                    int take = Math.min(left, stack.getCount());
                    stack.shrink(take);
                    left -= take;
                    if (stack.isEmpty()) contents.setItem(i, ItemStack.EMPTY);
                }
            });
            placeOutput(result, false);
            done++;
        }
        return done;
    }

    /** Merges into the buffer from its end, skipping the 3x3 cells; with dryRun only checks the room. */
    private boolean placeOutput(ItemStack result, boolean dryRun) {
        for (int pass = 0; pass < 2 && !result.isEmpty(); pass++) {
            for (int i = BUFFER - 1; i >= 0 && !result.isEmpty(); i--) {
                if (isGridCell(i)) continue;
                ItemStack current = contents.getItem(i);
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, result)) {
                    int move = Math.min(result.getCount(), current.getMaxStackSize() - current.getCount());
                    if (!dryRun) current.grow(move);
                    result.shrink(move);
                } else if (pass == 1 && current.isEmpty()) {
                    ItemStack part = result.split(Math.min(result.getCount(), result.getMaxStackSize()));
                    if (!dryRun) contents.setItem(i, part);
                }
            }
        }
        return result.isEmpty();
    }

    private static boolean isGridCell(int slot) {
        for (int cell : Machine.INPUTS) if (cell == slot) return true;
        return false;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ServerMenu(containerId, inventory, contents) {
            @Override
            protected boolean isStorage(int slot) {
                return slot < BUFFER;
            }

            @Override
            protected void press(int slot, int button, ContainerInput input, Player who) {
                int option = slot - BUFFER;
                if (option >= 0 && option < 9 && option < recipes.size()) {
                    selected = recipes.get(option);
                    contents.setItem(SELECTED, world.stack(selected.output(), 1));
                } else if (slot == CRAFT && craft(input == ContainerInput.QUICK_MOVE ? Integer.MAX_VALUE : 1) == 0) {
                    who.sendSystemMessage(Component.literal("§cNot enough inputs or room to craft."));
                }
            }
        };
    }
}
