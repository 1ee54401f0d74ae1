// Stand-in for the host: a plain replacement of Fabric, written from the mod's call sites.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's live widget list: what is added here is drawn and can be clicked. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets();
    }
}
