// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The screen the client shows for a menu the server opened. */
public class ContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /**
     * Accepts any menu, unlike the game's screen of this name, which takes a chest menu.
     */
    public ContainerScreen(AbstractContainerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }
}
