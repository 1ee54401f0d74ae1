// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean visible = true;
    public boolean active = true;
    private int x;
    private int y;
    protected final int width;
    protected final int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isActive() {
        return visible && active;
    }

    /** A left click on the widget. */
    public abstract void onClick();

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        // Records only the message text at the widget's corner. Width and height play no part in
        // drawing or in clicks.
        if (visible) graphics.text(null, message.getString(), x, y, 0xFFFFFF);
    }
}
