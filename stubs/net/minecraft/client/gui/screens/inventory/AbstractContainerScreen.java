// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a menu; the image sits centred in the screen. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        // Done for every menu here, where the game sizes this only in the chest screen. A 63-slot
        // menu gives (63-36)/9 = 3 rows, so 114 + 54 = 168.
        this.imageHeight = 114 + Math.max(0, menu.slots.size() - 36) / 9 * 18;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title.getString(), leftPos + 8, topPos + 6, 0x404040);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /** Escape closes the container. */
    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }
}
