// Stand-in for the host: a plain stand-in of a Slimefun backpack item (server side).
package standin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A backpack: each stack carries its own stored contents (its custom data), and using it opens
 * them as "<name> [Size N]", where items move as in any chest.
 */
final class BackpackItem extends Item {
    private final int size;

    BackpackItem(String name, int size) {
        super(name, 1);
        this.size = size;
    }

    /** A backpack stack with empty contents of its own. */
    ItemStack create() {
        return new ItemStack(this, 1).setCustomData(new SimpleContainer(size));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        SimpleContainer contents = (SimpleContainer) stack.getCustomData();
        String title = stack.getHoverName().getString() + " [Size " + size + "]";
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal(title);
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player who) {
                return new ChestMenu(containerId, inventory, contents);
            }
        });
        return InteractionResult.SUCCESS;
    }
}
