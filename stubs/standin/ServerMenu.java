// Stand-in for the host: a plain stand-in of a Slimefun server's block and item menus.
package standin;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * A menu over a block's or an item's container. Its own slots either act as buttons or hold
 * items as usual, as the subclass says; the player's slots behave as usual.
 */
abstract class ServerMenu extends ChestMenu {
    protected final int size;

    ServerMenu(int containerId, Inventory inventory, Container container) {
        super(containerId, inventory, container);
        this.size = container.getContainerSize();
    }

    /** Whether the slot holds items (true) or is a button or decoration (false). */
    protected abstract boolean isStorage(int slot);

    /** A click on a button slot. */
    protected void press(int slot, int button, ContainerInput input, Player player) {
    }

    /** Shift-click from the player's slots: into the storage slots that take it. */
    protected void moveFromPlayer(int slotId) {
        ItemStack stack = slots.get(slotId).getItem();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < size && !stack.isEmpty(); i++) {
                if (!isStorage(i) || !slots.get(i).mayPlace(stack)) continue;
                ItemStack current = slots.get(i).getItem();
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    int move = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
                    current.grow(move);
                    stack.shrink(move);
                } else if (pass == 1 && current.isEmpty()) {
                    slots.get(i).set(stack.split(stack.getCount()));
                }
            }
        }
        slots.get(slotId).set(stack);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId >= 0 && slotId < size && !isStorage(slotId)) {
            press(slotId, button, input, player);
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    @Override
    public void quickMoveStack(Player player, int slotId) {
        if (slotId >= size) {
            moveFromPlayer(slotId);
        } else {
            super.quickMoveStack(player, slotId);
        }
    }
}
