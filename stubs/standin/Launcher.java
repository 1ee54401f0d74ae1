// Stand-in for the host: the game launcher and console of the stand-in game (loader, client and world in one process).
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Does the loader's part (fabric.mod.json entrypoints, then command registration), loads the
 * world file and then serves console lines from standard input. The working directory is the
 * game directory.
 */
public final class Launcher {
    public final Minecraft mc = new Minecraft();
    public final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    public World world;
    private final PrintStream out;

    /** The loader's part: entrypoints, then command registration. */
    public Launcher(PrintStream out) throws Exception {
        this.out = out;
        mc.gui.setListeners(line -> out.println("[CHAT] " + line), line -> out.println("[ACTION BAR] " + line));
        runEntrypoints();
        // The commands are registered once, here at start-up, into one dispatcher that stays
        // through later loadWorld calls; Fabric API instead fires
        // ClientCommandRegistrationCallback each time the client joins a world, with a fresh
        // dispatcher and a CommandBuildContext built from that world's registries.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
    }

    /** Joins the world of the file: a new level, player and server side. */
    public void loadWorld(String worldJson) {
        mc.setScreen(null);
        mc.hitResult = null;
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc, mc.level, new ClientPacketListener(line -> mc.gui.addChatMessage(Component.literal("<Player> " + line))));
        mc.gameMode = new MultiPlayerGameMode();
        world = new World(JsonParser.parseString(worldJson).getAsJsonObject(), mc);
    }

    public static void main(String[] args) throws Exception {
        String worldJson = args.length > 0 ? Files.readString(Path.of(args[0])) : resource("world.json");
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Launcher launcher = new Launcher(out);
        launcher.loadWorld(worldJson);
        out.println("Stand-in game ready. Type console lines ('quit' ends).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) break;
            launcher.run(line.stripLeading());
        }
        System.exit(0);
    }

    public static String resource(String name) throws Exception {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls every "main" entrypoint, then every "client" one, of each fabric.mod.json on the class path. */
    private void runEntrypoints() throws Exception {
        Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        JsonArray mains = new JsonArray();
        JsonArray clients = new JsonArray();
        while (mods.hasMoreElements()) {
            try (InputStream in = mods.nextElement().openStream()) {
                JsonObject entrypoints = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null) continue;
                if (entrypoints.has("main")) mains.addAll(entrypoints.getAsJsonArray("main"));
                if (entrypoints.has("client")) clients.addAll(entrypoints.getAsJsonArray("client"));
            }
        }
        // Each entrypoint is read only as a plain class name and built with its no-argument
        // constructor. The Fabric loader also accepts an entrypoint written as an object with
        // "adapter" and "value" fields, and a "Class::member" reference; such entries fail here on
        // getAsString or Class.forName.
        for (JsonElement name : mains) ((ModInitializer) create(name.getAsString())).onInitialize();
        for (JsonElement name : clients) ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** One console line. */
    public void run(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        try {
            if (line.startsWith("/")) {
                command(line.substring(1));
                return;
            }
            switch (words[0]) {
                case "tick" -> {
                    int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < n; i++) mc.tick();
                }
                case "screen" -> printScreen();
                case "click" -> click(rest);
                case "type" -> type(rest);
                case "slot" -> slot(Integer.parseInt(words[1]), words.length > 2 ? words[2] : "");
                case "look" -> mc.hitResult = words[1].equals("none") ? null : hit(pos(words));
                case "use" -> {
                    BlockHitResult hit = hit(pos(words));
                    mc.hitResult = hit;
                    mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit);
                }
                case "guide" -> world.openGuide(mc.player);
                case "inventory" -> mc.setScreen(new InventoryScreen(mc.player));
                case "close" -> {
                    if (mc.screen != null) mc.screen.onClose();
                }
                case "hotbar" -> mc.player.getInventory().setSelectedSlot(Integer.parseInt(words[1]));
                case "clipboard" -> out.println("[CLIPBOARD] " + mc.keyboardHandler.getClipboard());
                default -> out.println("? unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            out.println("? " + e);
        }
    }

    /** A client command as typed in chat; errors show in chat as the game shows them. */
    private void command(String text) {
        try {
            dispatcher.execute(text, new FabricClientCommandSource(mc));
        } catch (CommandSyntaxException e) {
            mc.gui.addChatMessage(Component.literal("§c" + e.getMessage()));
        }
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private void click(String label) {
        if (mc.screen == null) throw new IllegalStateException("no screen is open");
        for (AbstractWidget widget : mc.screen.widgets()) {
            if (widget.visible && widget.getMessage().getString().contains(label)) {
                widget.onClick();
                return;
            }
        }
        throw new IllegalStateException("no visible widget labelled '" + label + "'");
    }

    private void type(String text) {
        EditBox target = null;
        if (mc.screen != null) {
            for (AbstractWidget widget : mc.screen.widgets()) {
                if (widget instanceof EditBox box && box.visible) {
                    if (box.isFocused()) {
                        target = box;
                        break;
                    }
                    if (target == null) target = box;
                }
            }
        }
        if (target == null) throw new IllegalStateException("no visible edit box");
        target.setValue(text);
    }

    private void slot(int slot, String how) {
        if (!(mc.screen instanceof AbstractContainerScreen<?> screen)) throw new IllegalStateException("no container is open");
        ContainerInput input = how.equals("shift") ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
        mc.gameMode.handleContainerInput(screen.getMenu().containerId, slot, how.equals("right") ? 1 : 0, input, mc.player);
    }

    private void printScreen() {
        Screen screen = mc.screen;
        if (screen == null) {
            out.println("[SCREEN] none");
        } else {
            out.println("[SCREEN] " + screen.getTitle().getString());
            if (screen instanceof AbstractContainerScreen<?> container) {
                out.println("  container " + container.getMenu().containerId + ", cursor: " + container.getMenu().getCarried());
                for (Slot slot : container.getMenu().slots) {
                    if (slot.hasItem()) out.println("  slot " + slot.index + ": " + slot.getItem());
                }
            }
            for (AbstractWidget widget : screen.widgets()) {
                out.println("  widget '" + widget.getMessage().getString() + "'" + (widget instanceof EditBox box ? " = '" + box.getValue() + "'" : "")
                        + (widget.visible ? "" : " hidden") + (widget.active ? "" : " inactive"));
            }
        }
        GuiGraphicsExtractor frame = mc.render();
        for (String text : frame.texts) out.println("  text: " + text);
    }
}
