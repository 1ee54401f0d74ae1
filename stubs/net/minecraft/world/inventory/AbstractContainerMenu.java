// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A container's slots followed by the player's 27 main and 9 hotbar slots, and the stack on the
 * cursor. Clicks follow the usual stacking rules; a server menu overrides what it handles itself.
 */
public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** 27 main slots (inventory 9-35), then the hotbar (inventory 0-8). */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, left + col * 18, top + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId == -999) {
            // Clicking outside only shrinks or clears the cursor stack here; the game throws those
            // items into the world as a dropped item.
            if (input == ContainerInput.PICKUP) setCarried(button == 0 ? ItemStack.EMPTY : carried.copyWithCount(carried.getCount() - 1));
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            if (slot.hasItem() && slot.mayPickup(player)) quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(put));
                setCarried(carried);
            }
        } else if (carried.isEmpty()) {
            if (slot.mayPickup(player)) {
                int take = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                setCarried(inSlot.split(take));
                slot.set(inSlot);
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            if (slot.mayPlace(carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int put = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (put > 0) {
                    inSlot.grow(put);
                    carried.shrink(put);
                    setCarried(carried);
                }
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            setCarried(inSlot);
        }
    }

    /** Shift-click: a container stack goes to the player slots, a player stack to the container slots. */
    public void quickMoveStack(Player player, int slotId) {
        // The game leaves quick-moving to each menu and returns the moved stack; here a default
        // moves between container and player slots, so menus that don't override it still
        // shift-click.
        int playerStart = slots.size() - 36;
        ItemStack stack = slots.get(slotId).getItem();
        if (slotId < playerStart) {
            moveItemStackTo(stack, playerStart, slots.size(), true);
        } else {
            moveItemStackTo(stack, 0, playerStart, false);
        }
        slots.get(slotId).set(stack);
    }

    /** Merges into matching stacks in the range, then fills empty slots; returns whether anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot target = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack current = target.getItem();
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack) && target.mayPlace(stack)) {
                    int move = Math.min(stack.getCount(), target.getMaxStackSize(current) - current.getCount());
                    if (move > 0) {
                        current.grow(move);
                        stack.shrink(move);
                    }
                } else if (pass == 1 && current.isEmpty() && target.mayPlace(stack)) {
                    target.set(stack.split(Math.min(stack.getCount(), target.getMaxStackSize(stack))));
                }
            }
        }
        return stack.getCount() != before;
    }

    /** Closing hands the cursor stack back to the player. */
    public void removed(Player player) {
        // The game drops the stack instead when the player is dead or removed.
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
