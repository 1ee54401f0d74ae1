// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** The line to the server. A chat line goes to whoever waits for typed input, else to chat. */
public class ClientPacketListener {
    private final Consumer<String> chat;
    private Consumer<String> pendingInput;

    public ClientPacketListener(Consumer<String> chat) {
        this.chat = chat;
    }

    /** The server asks for the next chat line, as a search prompt does. */
    public void awaitChatInput(Consumer<String> handler) {
        pendingInput = handler;
    }

    /**
     * No packet is sent. The line goes to the one waiting handler, which is cleared first, or else
     * to chat.
     */
    public void sendChat(String message) {
        Consumer<String> handler = pendingInput;
        pendingInput = null;
        if (handler != null) handler.accept(message); else chat.accept(message);
    }
}
