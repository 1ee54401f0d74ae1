// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: 0 result, 1-4 crafting, 5-8 armor, 9-35 main, 36-44 hotbar, 45 offhand. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        // Slot 0 is a plain slot here, so nothing is crafted, and the armor slots take any item,
        // unlike the game's result and armor slots.
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 98 + i * 18, 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Main moves to the hotbar and back; anything else goes to main and hotbar. */
    @Override
    public void quickMoveStack(Player player, int slotId) {
        ItemStack stack = slots.get(slotId).getItem();
        if (slotId >= 9 && slotId < 36) {
            moveItemStackTo(stack, 36, 45, false);
        } else if (slotId >= 36 && slotId < 45) {
            moveItemStackTo(stack, 9, 36, false);
        } else {
            moveItemStackTo(stack, 9, 45, false);
        }
        slots.get(slotId).set(stack);
    }
}
