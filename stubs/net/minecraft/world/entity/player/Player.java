// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Level level;
    /**
     * Fixed; the player never moves in this stub.
     */
    private final BlockPos position = new BlockPos(0, 64, 0);
    private int nextContainerId = 1;

    public Player(Level level) {
        this.level = level;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Level level() {
        return level;
    }

    public BlockPos blockPosition() {
        return position;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(40);
    }

    public void sendSystemMessage(Component message) {
    }

    /** Closes what is open and opens the provider's menu under a new container id. */
    public AbstractContainerMenu openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) doCloseContainer();
        int id = nextContainerId;
        nextContainerId = nextContainerId % 100 + 1;
        containerMenu = provider.createMenu(id, inventory, this);
        return containerMenu;
    }

    public void closeContainer() {
        doCloseContainer();
    }

    protected void doCloseContainer() {
        containerMenu.removed(this);
        inventoryMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
