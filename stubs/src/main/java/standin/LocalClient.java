// Stand-in for the host's game client around the mod (what Minecraft's client does in the single-player start); not
// the real thing. Host calls it: start() shows the title screen once the client entrypoints ran; connect(player) links
// the client (Minecraft.getInstance(): LocalPlayer, ClientLevel over the integrated server's level) to the joined
// player and connects ClientPlayNetworking, so payloads flow both ways in-process; tick() runs a client tick and a
// frame after each server tick; frame() runs the queued client tasks, fires the level render hook (nothing is drawn)
// and draws the HUD and the open screen on a surface that keeps the drawn text. Printed: each screen that opens or
// changes (title and widget labels), new text drawn on the screen or HUD (lines that differ only in digits are not
// repeated), and what the client's player is told. The typed client actions: !key, !press, !type, !click, !close.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Drives the game's client in-process with no window. The public entry points mostly end in
 * frame(), which alone compares the open screen, the HUD text and the player's messages with what
 * was last printed. The static fields shownScreen, shownView, screenText, hudText and
 * messageCursor carry that printed state from one call to the next. Drawing only records text and
 * where it was placed; no pixels are produced.
 */
public final class LocalClient {
    private LocalClient() {}

    private static volatile boolean started;
    private static volatile Consumer<String> out = line -> {};
    private static Screen shownScreen;
    private static String shownView = "";
    private static Set<String> screenText = Set.of(), hudText = Set.of();
    private static volatile List<String> hudLines = List.of();
    private static volatile List<Surface.Drawn> screenSpots = List.of();
    private static int messageCursor;
    private static String lastFailure;

    /** The client side runs (its entrypoints did): screens print as they open, and the title screen shows. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> { if (screen == client.gui.screen()) show(screen); });
        Minecraft mc = Minecraft.getInstance();
        mc.setScreenAndShow(null);   // no world yet: the title screen
        mc.runPendingTasks();        // the mods' own first-screen work (an onboarding screen over the title screen)
    }
    public static boolean started() { return started; }

    /**
     * No world yet: the Create World screen opens over the title screen (as Singleplayer does with no saved worlds).
     * Its "Create New World" hands the world to the opener, which starts it; then the world replaces the screen.
     */
    public static synchronized void createWorld(LevelStorageSource saves, CreateWorldScreen.WorldOpener opener) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreenAndShow(new CreateWorldScreen(mc.gui.screen(), saves, (access, dimensions) -> {
            opener.open(access, dimensions);
            if (mc.gui.screen() instanceof CreateWorldScreen) mc.setScreenAndShow(null);
        }));
        frame();
    }

    /**
     * Links the client to the joined player: its level (a view of the player's server level), its LocalPlayer and
     * the connection; the integrated server is the client's single-player server, unless -Dstandin.remoteAddress
     * makes the client take it for a remote server at that address. The world replaces the title screen.
     */
    public static synchronized void connect(ServerPlayer player, Consumer<String> transcript) {
        if (!started) return;
        out = transcript;
        Minecraft mc = Minecraft.getInstance();
        String remote = System.getProperty("standin.remoteAddress", "");
        mc.setSingleplayerServer(remote.isBlank() ? player.getServer() : null);
        mc.setCurrentServer(remote.isBlank() ? null : new ServerData("Stand-in server", remote));
        if (!remote.isBlank()) player.getServer().setSingleplayerOwner(null);   // a remote server has no owner among its players
        link(player);
        ClientPlayNetworking.connect(player);
        if (mc.gui.screen() instanceof TitleScreen) mc.setScreenAndShow(null);
        frame();
    }

    /** The player went to another dimension, or respawned as a new player: the client gets a new level and player. */
    private static void follow() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.serverPlayer() instanceof ServerPlayer p)) return;
        ServerPlayer now = p.isRemoved() ? p.getServer().getPlayerList().getPlayer(p.getUUID()) : p;
        if (now != null && now != p) { ClientPlayNetworking.respawned(now); link(now); }
        else if (mc.level.source() != p.level()) link(p);
    }
    private static void link(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(player.level());
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
        local.setServerPlayer(player);
        local.syncFromServer();
        mc.level = level;
        mc.particleEngine.setLevel(level);
        mc.player = local;
        messageCursor = 0;
    }

    /** The client leaves the player's server (DISCONNECT fires and its work runs); back to the title screen. */
    public static synchronized void disconnect(ServerPlayer player) {
        if (!started || ClientPlayNetworking.connection() != player) return;
        Minecraft mc = Minecraft.getInstance();
        ClientPlayNetworking.disconnect();
        mc.runPendingTasks();
        mc.player = null;
        mc.level = null;
        mc.particleEngine.setLevel(null);
        mc.setSingleplayerServer(null);
        mc.setCurrentServer(null);
        mc.setScreenAndShow(null);
        frame();
        out = line -> {};
    }

    public static boolean connectedTo(ServerPlayer player) { return started && player != null && ClientPlayNetworking.connection() == player; }

    /** One client tick after a server tick, then a frame. */
    public static synchronized void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!started || mc.player == null) return;
        follow();
        mc.player.syncFromServer();
        steer(mc);
        mc.tick();
        frame();
    }

    /** The movement and sneak keys, read each client tick as the game's client does: the move vector, and sneaking (the server's player's too). */
    private static void steer(Minecraft mc) {
        var o = mc.options;
        boolean free = mc.gui.screen() == null;
        float forward = free ? (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0) : 0, left = free ? (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0) : 0;
        mc.player.input.setMoveVector(new net.minecraft.world.phys.Vec2(left, forward));
        mc.player.setShiftKeyDown(free && o.keyShift.isDown());
        // The server player's sneak flag is set directly here, while the game's client sends
        // sneaking to the server in a player input packet.
        if (mc.player.serverPlayer() != null) mc.player.serverPlayer().setShiftKeyDown(free && o.keyShift.isDown());
    }

    /** A packet the server sent to the client's player: menus open and close on the client. */
    public static synchronized void packet(ServerPlayer to, Packet<?> packet) {
        Minecraft mc = Minecraft.getInstance();
        if (!connectedTo(to) || mc.player == null) return;
        // The screen is opened over the server player's own containerMenu, so client and server
        // share one menu object; the game's client instead builds its own menu from the menu type
        // in the packet.
        if (packet instanceof ClientboundOpenScreenPacket open && to.containerMenu.containerId == open.containerId()
                && !MenuScreens.open(to.containerMenu, mc.player.getInventory(), open.title()))
            say("[Host] No screen is registered for the menu " + open.type());
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket death)
            mc.setScreenAndShow(new net.minecraft.client.gui.screens.DeathScreen(death.message(), false));
        if (packet instanceof ClientboundContainerClosePacket close && mc.gui.screen() instanceof AbstractContainerScreen<?> s
                && s.getMenu().containerId == close.containerId())
            mc.setScreenAndShow(null);
    }

    /** The client's side of using the held item (the server's side follows in the host). */
    public static synchronized void use(InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        if (!started || mc.player == null) return;
        mc.player.syncFromServer();
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(mc.player, mc.level, hand);
        ItemStack stack = mc.player.getItemInHand(hand);
        if (r == InteractionResult.PASS && !stack.isEmpty() && !mc.player.getCooldowns().isOnCooldown(stack))
            stack.getItem().use(mc.level, mc.player, hand);
        frame();
    }

    /** The tooltip lines below an item's name, as the client shows them (empty without a client). */
    public static List<String> tooltip(ItemStack stack) {
        if (!started) return List.of();
        List<Component> lines = new ArrayList<>();
        // The tooltip context is always EMPTY and the flag always NORMAL. The game's client passes
        // the player's level, and the advanced flag when advanced tooltips are on, so lines that
        // depend on either differ here.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines.stream().map(Component::getString).toList();
    }

    // ---- the typed client actions ----------------------------------------------------------------------------

    /** !key, !press, !type, !click, !close; tick runs one game tick (server and client). */
    public static void action(String verb, String args, Runnable tick) {
        if (!started) { say("[Host] " + verb + ": the client side is not running."); return; }
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        switch (verb) {
            case "!key" -> key(args, tick);
            case "!press" -> {
                if (screen == null) { say("[Host] No screen is open."); return; }
                AbstractWidget widget = find(screen, args);
                Surface.Drawn row = widget == null ? drawn(args) : null;   // a row of a list: a click on its text
                if (row != null) { screen.mouseClicked(new MouseButtonEvent(row.x() + 1, row.y() + 1, new MouseButtonInfo(0, 0)), false); break; }
                if (widget == null) { say("[Host] No widget or text '" + args + "' on " + screen.getTitle().getString() + "."); return; }
                if (!widget.isActive()) { say("[Host] '" + label(widget) + "' is not active."); return; }
                screen.setFocused(widget);
                if (widget instanceof Button button) button.onPress();
            }
            case "!type" -> {
                if (screen == null) { say("[Host] No screen is open."); return; }
                AbstractWidget box = screen.getFocused() instanceof EditBox focused ? focused
                        : screen.children().stream().filter(w -> w instanceof EditBox && w.visible).findFirst().orElse(null);
                if (box != null) screen.setFocused(box);
                args.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
            }
            case "!click" -> {   // a click on a slot of the open menu screen, as the client sends it
                String[] words = args.split("\\s+");
                if (!(screen instanceof AbstractContainerScreen<?> menuScreen) || !words[0].matches("\\d+")) { say("[Host] Usage, with a menu screen open: !click <slot> [shift|right]"); return; }
                boolean shift = args.contains("shift"), right = args.contains("right");
                // The click packet goes straight into the server connection. The game's client
                // first applies the click to its own menu and sends the resulting changes with it;
                // here this packet is the only effect.
                ClientPlayNetworking.connection().connection.receive(new ServerboundContainerClickPacket(menuScreen.getMenu().containerId,
                        Integer.parseInt(words[0]), right ? 1 : 0, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP));
            }
            case "!close" -> {
                if (screen == null) { say("[Host] No screen is open."); return; }
                if (screen.shouldCloseOnEsc()) screen.keyPressed(new KeyEvent(41, 0, 0));   // Escape
                else screen.onClose();
            }
            default -> say("[Host] Unknown client action " + verb);
        }
        frame();
    }

    /**
     * !key <name> [ticks|down|up]: a key mapping by name (key.drasafen.primary, key.jump...), or a raw key by name (g,
     * enter, escape...) or code (the game's key codes are SDL scancodes; a key also presses the mappings bound to it).
     * With a screen open it goes to the screen; otherwise it is held down for the ticks, or from down until up.
     */
    private static void key(String args, Runnable tick) {
        String[] words = args.strip().split("\\s+");
        if (words[0].isEmpty()) { say("[Host] Usage: !key <mapping|key> [ticks|down|up]"); return; }
        KeyMapping named = KeyMapping.get(words[0]) != null ? KeyMapping.get(words[0]) : KeyMapping.get("key." + words[0]);
        int code = named != null ? named.getDefaultKey() : keyCode(words[0]);
        KeyMapping mapping = named != null ? named : KeyMapping.all().stream().filter(m -> m.getDefaultKey() == code && m.getCategory() == KeyMapping.Category.MOVEMENT).findFirst().orElse(null);
        if (mapping == null && code < 0) { say("[Host] No key mapping or key named " + words[0]); return; }
        if (words.length > 1 && words[1].matches("down|up")) {   // held across lines; each client tick reads it
            boolean down = words[1].equals("down");
            if (mapping != null) mapping.setDown(down);
            if (named == null) InputConstants.setKeyDown(code, down);
            if (Minecraft.getInstance().player != null) steer(Minecraft.getInstance());
            return;
        }
        int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null && mapping == null && code == 41) { Minecraft.getInstance().setScreenAndShow(new PauseScreen(true)); return; }   // Escape in game: the game menu
        if (screen != null) {
            screen.keyPressed(new KeyEvent(code, 0, 0));
            if (Minecraft.getInstance().gui.screen() == screen) screen.keyReleased(new KeyEvent(code, 0, 0));
            return;
        }
        if (mapping != null) mapping.setDown(true);
        if (named == null) InputConstants.setKeyDown(code, true);
        try { for (int i = 0; i < ticks; i++) tick.run(); }
        finally { if (mapping != null) mapping.setDown(false); if (named == null) InputConstants.setKeyDown(code, false); }
    }
    /** The game's key codes are SDL scancodes: letters a..z 4..29, digits 1..9, 0 30..39, a few named keys, else a number. */
    private static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.matches("[a-z]")) return 4 + n.charAt(0) - 'a';
        if (n.matches("[0-9]")) return n.equals("0") ? 39 : 29 + n.charAt(0) - '0';
        if (n.matches("f([1-9]|1[0-2])")) return 57 + Integer.parseInt(n.substring(1));
        return switch (n) {
            case "enter" -> 40; case "escape" -> 41; case "backspace" -> 42; case "tab" -> 43; case "space" -> 44;
            case "right" -> 79; case "left" -> 80; case "down" -> 81; case "up" -> 82;
            case "control", "left_control" -> 224; case "shift", "left_shift" -> 225;
            default -> n.matches("\\d+") ? Integer.parseInt(n) : -1;
        };
    }

    /** The visible widget with that label: the same text (any case), else the first that starts with or contains it. */
    private static AbstractWidget find(Screen screen, String text) {
        String want = text.strip().toLowerCase(Locale.ROOT);
        List<AbstractWidget> shown = screen.children().stream().filter(w -> w.visible).toList();
        for (int pass = 0; pass < 3; pass++)
            for (AbstractWidget w : shown) {
                String label = label(w).toLowerCase(Locale.ROOT);
                if (pass == 0 ? label.equals(want) : pass == 1 ? label.startsWith(want) : label.contains(want)) return w;
            }
        return null;
    }
    /** The text drawn on the open screen in the last frame with that text: the same (any case), else the first that starts with or contains it. */
    private static Surface.Drawn drawn(String text) {
        String want = text.strip().toLowerCase(Locale.ROOT);
        for (int pass = 0; pass < 3; pass++)
            for (Surface.Drawn d : screenSpots) {
                String t = d.text().toLowerCase(Locale.ROOT);
                if (pass == 0 ? t.equals(want) : pass == 1 ? t.startsWith(want) : t.contains(want)) return d;
            }
        return null;
    }
    private static String label(AbstractWidget w) { return w.getMessage() == null ? "" : w.getMessage().getString(); }

    // ---- what the player sees ---------------------------------------------------------------------------------

    /** Runs the queued client work, then draws the HUD and the open screen, printing what changed. */
    public static synchronized void frame() {
        if (!started) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            follow();
            mc.runPendingTasks();
            if (mc.player != null) {
                List<LocalPlayer.Message> told = mc.player.messages();
                synchronized (told) { for (; messageCursor < told.size(); messageCursor++) out.accept(told.get(messageCursor).text().getString()); }
            }
            Screen screen = mc.gui.screen();
            if (screen != shownScreen || screen != null && !view(screen).equals(shownView)) {
                if (screen != null) show(screen);
                else { shownScreen = null; shownView = ""; say("[Screen] (none)"); }
            }
            var window = mc.getWindow();
            if (mc.level != null) {
                // the world's frame: the level render hook gets a collector that draws nothing
                com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
                LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
                    @Override public SubmitNodeCollector submitNodeCollector() { return (stack, type, renderer) -> {}; }
                    @Override public com.mojang.blaze3d.vertex.PoseStack poseStack() { return pose; }
                });
                Surface hud = new Surface(window.getGuiScaledWidth(), window.getGuiScaledHeight());
                HudElementRegistry.extractAll(hud, DeltaTracker.ONE);
                hudLines = hud.lines();
                hudText = printNew("[HUD] ", hudText, hudLines);
            } else { hudText = Set.of(); hudLines = List.of(); }
            if (screen != null) {
                Surface surface = new Surface(window.getGuiScaledWidth(), window.getGuiScaledHeight());
                screen.extractRenderState(surface, -1, -1, 1f);
                screenSpots = List.copyOf(surface.spots);
                screenText = printNew("[Screen text] ", screenText, surface.lines());
            } else { screenText = Set.of(); screenSpots = List.of(); }
            lastFailure = null;
        } catch (RuntimeException | LinkageError e) {
            String failure = String.valueOf(e);
            if (!failure.equals(lastFailure)) { say("[Host] The client failed: " + failure); e.printStackTrace(System.out); }
            lastFailure = failure;
        }
    }

    /** The text drawn in the last frame on the open screen, and on the HUD. */
    public static List<String> screenLines() { return screenSpots.stream().map(Surface.Drawn::text).toList(); }
    public static List<String> hudLines() { return hudLines; }

    private static void show(Screen screen) {
        if (screen != shownScreen) screenText = Set.of();
        shownScreen = screen;
        shownView = view(screen);
        say("[Screen] " + shownView);
    }

    /** "Title: (button) (inactive button, off) [edit box: text]". */
    static String view(Screen screen) {
        StringBuilder b = new StringBuilder(screen.getTitle().getString()).append(':');
        for (AbstractWidget w : List.copyOf(screen.children())) {
            if (!w.visible) continue;
            if (w instanceof EditBox box) b.append(" [").append(label(box)).append(box.getValue().isEmpty() ? "" : ": " + box.displayedText()).append(']');
            else b.append(" (").append(label(w)).append(w.active ? "" : ", off").append(')');
        }
        return b.toString();
    }

    /** Prints the lines not drawn in the previous frame (ignoring changes of digits only); returns this frame's. */
    private static Set<String> printNew(String prefix, Set<String> before, List<String> drawn) {
        Set<String> now = new LinkedHashSet<>();
        for (String line : drawn) if (!line.isBlank()) now.add(line.replaceAll("\\d", "#"));
        List<String> fresh = new ArrayList<>();
        for (String line : drawn) if (!line.isBlank() && !before.contains(line.replaceAll("\\d", "#")) && !fresh.contains(line)) fresh.add(line);
        if (!fresh.isEmpty()) say(prefix + String.join(" | ", fresh));
        return now;
    }

    private static void say(String line) {
        System.out.println(line);
        int cut = line.indexOf("] ");
        out.accept(line.startsWith("[") && cut > 0 ? line.substring(1, cut) + " " + line.substring(cut + 2) : line);   // "Screen …", "HUD …"
    }

    /** A drawing surface that keeps the text drawn on it, in order, and where each was drawn. */
    private static final class Surface extends GuiGraphicsExtractor {
        record Drawn(String text, int x, int y) {}
        final List<Drawn> spots = new ArrayList<>();
        Surface(int w, int h) { super(w, h); }
        List<String> lines() { return spots.stream().map(Drawn::text).toList(); }
        private void add(String t, int x, int y) { spots.add(new Drawn(t, x, y)); }
        /**
         * These overrides ignore the font, colour and shadow arguments and draw nothing, only
         * recording the text and its position, unlike the game's drawing, which renders the
         * glyphs.
         */
        @Override public void text(Font f, String t, int x, int y, int c) { add(t, x, y); }
        @Override public void text(Font f, String t, int x, int y, int c, boolean s) { add(t, x, y); }
        @Override public void text(Font f, Component t, int x, int y, int c) { add(t.getString(), x, y); }
        @Override public void text(Font f, Component t, int x, int y, int c, boolean s) { add(t.getString(), x, y); }
        @Override public void text(Font f, FormattedCharSequence t, int x, int y, int c) { add(t.plainText(), x, y); }
        @Override public void text(Font f, FormattedCharSequence t, int x, int y, int c, boolean s) { add(t.plainText(), x, y); }
        @Override public void centeredText(Font f, String t, int x, int y, int c) { add(t, x, y); }
        @Override public void centeredText(Font f, Component t, int x, int y, int c) { add(t.getString(), x, y); }
    }
}
