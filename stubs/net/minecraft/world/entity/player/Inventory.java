// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** 0-8 hotbar, 9-35 main, 36-39 armor, 40 offhand; one hotbar slot is selected. */
public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;

    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /** Merges into matching stacks of the 36 player slots, then fills empty ones; what stays is left in stack. */
    public boolean add(ItemStack stack) {
        // Merges in slot order 0 to 35, unlike the game, which first tops up the selected and
        // offhand stacks. For example, 70 added onto a slot holding 60 of 64 moves 4 there, then
        // places 64 and 2 in empty slots.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack current = getItem(i);
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    int move = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
                    if (move > 0) {
                        current.grow(move);
                        stack.shrink(move);
                    }
                } else if (pass == 1 && current.isEmpty()) {
                    setItem(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                }
            }
        }
        return stack.isEmpty();
    }
}
