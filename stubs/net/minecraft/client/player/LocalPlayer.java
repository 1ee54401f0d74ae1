// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void sendSystemMessage(Component message) {
        minecraft.gui.addChatMessage(message);
    }

    public void sendOverlayMessage(Component message) {
        minecraft.gui.setOverlayMessage(message);
    }

    /** The server's open-screen answer reaches the client on its next tick. */
    @Override
    public AbstractContainerMenu openMenu(MenuProvider provider) {
        AbstractContainerMenu menu = super.openMenu(provider);
        Component title = provider.getDisplayName();
        minecraft.execute(() -> {
            // The screen opens only if no other menu has replaced this one before that tick.
            if (containerMenu == menu) minecraft.setScreen(new ContainerScreen(menu, getInventory(), title));
        });
        return menu;
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
