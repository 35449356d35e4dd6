// Stand-in for Minecraft's client (Minecraft), written for this mod's calls; not the real thing.
// One client object (getInstance): the player, level, open screen (gui), options, window, textures, sounds and
// particles. Nothing is drawn or heard. execute() always queues the task; tick() runs the queued tasks, ticks the
// open screen and fires Fabric's client tick events. setScreenAndShow(s) removes the old screen, then calls s.added()
// and s.init(this, w, h) (which fires the screen init events); null with no level shows a TitleScreen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public static Minecraft getInstance() { return INSTANCE; }

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public HitResult hitResult;
    /** Set while connected to a server (ClientPlayNetworking.connect). */
    public volatile net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile MinecraftServer singleplayerServer;
    private volatile ServerData currentServer;
    private volatile ClientPacketListener connection;
    /**
     * Nothing sets enforceUnicode, so isEnforceUnicode is always false here, while Minecraft reads
     * its force-Unicode-font option.
     */
    private boolean enforceUnicode, windowActive = true, controlDown;

    protected Minecraft() {}

    // screens
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        // A null screen while a level is loaded gives no screen here even when the player is dead,
        // unlike Minecraft, whose setScreen then shows a DeathScreen or respawns the player.
        if (screen == null && level == null) screen = new TitleScreen();
        gui.setScreen(screen);
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // tasks and ticks
    public void execute(Runnable task) { tasks.add(task); }
    /** Runs the queued tasks (also those queued while running). */
    public void runPendingTasks() { Runnable task; while ((task = tasks.poll()) != null) task.run(); }
    /** One client tick: START event, queued tasks, the open screen's tick, particles, END event. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runPendingTasks();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (level != null && level.source() == null) level.tickTime();
        particleEngine.tick();
        gameRenderer.mainCamera().alignWithEntity(1.0F);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // parts
    public Window getWindow() { return window; }
    /**
     * This always returns the fixed DeltaTracker.ONE, unlike Minecraft, which returns its running
     * frame timer.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    // connection
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    /** Host: the integrated server this client plays on (null: none). */
    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }
    public ServerData getCurrentServer() { return currentServer; }
    /** Host: the remote server this client pretends to be connected to (null in singleplayer). */
    public void setCurrentServer(ServerData server) { currentServer = server; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    // input and window state
    public boolean isEnforceUnicode() { return enforceUnicode; }
    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean active) { windowActive = active; }
    public boolean hasControlDown() { return controlDown; }
    public void setControlDown(boolean down) { controlDown = down; }
    public void onTextInputFocusChange(Screen screen, boolean focused) {}
}
