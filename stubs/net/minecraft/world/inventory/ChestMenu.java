// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A plain container of rows of 9 slots over the player's slots. */
public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        // The game's ChestMenu takes a menu type and row count; here rows follow container size.
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(createSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        addStandardInventorySlots(inventory, 8, 30 + (container.getContainerSize() / 9) * 18);
    }

    protected Slot createSlot(Container container, int index, int x, int y) {
        return new Slot(container, index, x, y);
    }
}
