// Stand-in for the host: a plain stand-in of a Slimefun 3x3 crafting machine (server side).
package standin;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * A 45-slot menu: the 3x3 input grid at 3-5, 12-14 and 21-23, the output at 25 and a "Craft"
 * button at 40; the rest is decoration. Craft matches the grid cell by cell against the world's
 * recipes for this machine, uses up one of each input and adds the output. What lies in the
 * grid and the output stays with the block.
 */
final class Machine implements MenuProvider {
    static final int[] INPUTS = {3, 4, 5, 12, 13, 14, 21, 22, 23};
    static final int OUTPUT = 25;
    static final int CRAFT = 40;

    private final World world;
    private final String title;
    private final SimpleContainer contents = new SimpleContainer(45);

    Machine(World world, String title) {
        this.world = world;
        this.title = title;
        for (int i = 0; i < 45; i++) {
            if (!isStorageSlot(i)) contents.setItem(i, world.stack(i == CRAFT ? "Craft" : " ", 1));
        }
    }

    private static boolean isStorageSlot(int slot) {
        if (slot == OUTPUT) return true;
        for (int input : INPUTS) if (input == slot) return true;
        return false;
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(title);
    }

    /** Crafts once when the grid holds a recipe of this machine and the output has room. */
    void craft(Player player) {
        for (World.Recipe recipe : world.recipesOf(title)) {
            if (!matches(recipe)) continue;
            ItemStack result = world.stack(recipe.output(), recipe.count());
            ItemStack output = contents.getItem(OUTPUT);
            if (!output.isEmpty() && (!ItemStack.isSameItemSameComponents(output, result)
                    || output.getCount() + result.getCount() > output.getMaxStackSize())) {
                player.sendSystemMessage(Component.literal("§cThe output slot is full."));
                return;
            }
            for (int i = 0; i < INPUTS.length; i++) {
                if (!recipe.ingredients().get(i).isEmpty()) contents.getItem(INPUTS[i]).shrink(recipe.countAt(i));
                if (contents.getItem(INPUTS[i]).isEmpty()) contents.setItem(INPUTS[i], ItemStack.EMPTY);
            }
            if (output.isEmpty()) contents.setItem(OUTPUT, result); else output.grow(result.getCount());
            return;
        }
        player.sendSystemMessage(Component.literal("§cThese items do not make a recipe here."));
    }

    private boolean matches(World.Recipe recipe) {
        List<String> ingredients = recipe.ingredients();
        if (ingredients.size() != INPUTS.length) return false;
        for (int i = 0; i < INPUTS.length; i++) {
            ItemStack stack = contents.getItem(INPUTS[i]);
            String wanted = ingredients.get(i);
            if (wanted.isEmpty() != stack.isEmpty()) return false;
            if (!wanted.isEmpty() && (!stack.getHoverName().getString().equals(wanted) || stack.getCount() < recipe.countAt(i))) return false;
        }
        return true;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ServerMenu(containerId, inventory, contents) {
            /** The output only gives. */
            @Override
            protected boolean accepts(int slot) {
                return slot != OUTPUT && isStorageSlot(slot);
            }

            @Override
            protected boolean isStorage(int slot) {
                return isStorageSlot(slot);
            }

            @Override
            protected void press(int slot, int button, ContainerInput input, Player who) {
                if (slot == CRAFT) craft(who);
            }
        };
    }
}
