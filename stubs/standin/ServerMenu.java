// Stand-in for the host: a plain stand-in of a Slimefun server's block and item menus.
package standin;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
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

    /** Whether a stack may be put into the slot: only into storage. */
    protected boolean accepts(int slot) {
        return isStorage(slot);
    }

    @Override
    protected Slot createSlot(Container container, int index, int x, int y) {
        return new Slot(container, index, x, y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return accepts(index);
            }
        };
    }

    /** A click on a button slot. */
    protected void press(int slot, int button, ContainerInput input, Player player) {
    }

    /** Shift-click from the player's slots: into the menu's slots that take it. */
    protected void moveFromPlayer(int slotId) {
        ItemStack stack = slots.get(slotId).getItem();
        moveItemStackTo(stack, 0, size, false);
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
