// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A text field; a changed value is passed to the responder. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        // No filter or length cap applies, unlike the game's field, which cuts values down to its
        // maximum length.
        if (text.equals(value)) return;
        value = text;
        if (responder != null) responder.accept(text);
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public void onClick() {
        if (isActive()) focused = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (visible) graphics.text(null, "[" + value + "]", getX(), getY(), 0xFFFFFF);
    }
}
