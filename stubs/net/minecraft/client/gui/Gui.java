// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Chat and the action bar: lines are kept and handed to a listener as they arrive. */
public class Gui {
    public final List<String> chat = new ArrayList<>();
    private Consumer<String> chatListener = line -> {};
    private Consumer<String> overlayListener = line -> {};

    /**
     * These listeners exist only in this stub; they let a caller read each line that reaches chat
     * or the action bar.
     */
    public void setListeners(Consumer<String> chatListener, Consumer<String> overlayListener) {
        this.chatListener = chatListener;
        this.overlayListener = overlayListener;
    }

    public void addChatMessage(Component message) {
        chat.add(message.getString());
        chatListener.accept(message.getString());
    }

    public void setOverlayMessage(Component message) {
        overlayListener.accept(message.getString());
    }
}
