// Stand-in for the host: a plain replacement of Fabric, written from the mod's call sites.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The source of a client command: feedback goes to the player's chat. */
public class FabricClientCommandSource {
    private final Minecraft client;

    /**
     * Fabric's command source is an interface with no public constructor.
     */
    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public void sendFeedback(Component message) {
        client.gui.addChatMessage(message);
    }
}
