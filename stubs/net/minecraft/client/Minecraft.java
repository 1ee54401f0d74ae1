// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

/** The client: the open screen, the player and level, and a tick that runs queued tasks and the tick event. */
public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window(480, 270);
    private final Deque<Runnable> tasks = new ArrayDeque<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public void setScreen(Screen newScreen) {
        if (screen != null && screen != newScreen) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues the task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: tasks queued before it, the level's time, the tick event, then one frame. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        for (Runnable task : due) task.run();
        if (level != null) level.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
    }

    /** Draws the open screen, or the HUD elements when none is open. */
    public GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (screen != null) {
            screen.extractRenderState(graphics, 0, 0, 1.0f);
        } else {
            // HUD elements are drawn only when no screen is open, unlike the game, which draws the
            // HUD beneath an open screen as well.
            for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(graphics, new DeltaTracker());
        }
        return graphics;
    }
}
