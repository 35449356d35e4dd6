// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// A server with a tick counter, player list, levels, world folder and a task queue (execute). No world generation.
// The host drives it: startServer() (SERVER_STARTING, commands, SERVER_STARTED), tickServer() per tick, stopServer().
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private final Path worldDir;
    private final boolean dedicated;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private volatile Thread serverThread;
    private volatile boolean running;
    private int tickCount;
    private Commands commands;
    private NameAndId singleplayerOwner;

    public MinecraftServer(Path worldDir, boolean dedicated) { this.worldDir = worldDir.toAbsolutePath().normalize(); this.dedicated = dedicated; }

    // levels
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }
    private final Services services = new Services(new net.minecraft.server.players.UserNameToIdResolver());
    public Services services() { return services; }
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() { return structureTemplates; }
    /** The world spawn lives on its level. */
    public void setRespawnData(net.minecraft.world.level.storage.LevelData.RespawnData data) {
        ServerLevel level = getLevel(data.dimension());
        if (level != null) level.setRespawnData(data);
    }
    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        ServerLevel level = overworld();
        return level == null ? net.minecraft.world.level.storage.LevelData.RespawnData.DEFAULT : level.getRespawnData();
    }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() { return new net.minecraft.server.packs.repository.PackRepository(worldDir.resolve("datapacks")); }
    public Path getServerDirectory() { return Path.of("").toAbsolutePath(); }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean isSingleplayer() { return !dedicated; }
    public void setSingleplayerOwner(NameAndId owner) { singleplayerOwner = owner; }
    public NameAndId getSingleplayerProfile() { return singleplayerOwner; }
    public boolean isSingleplayerOwner(NameAndId profile) { return singleplayerOwner != null && singleplayerOwner.id().equals(profile.id()); }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }

    // commands
    public Commands getCommands() {
        if (commands == null) commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED, CommandBuildContext.of(registryAccess()));
        return commands;
    }
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, level, PermissionSet.ALL_PERMISSIONS, "Server", Component.literal("Server"), this, null);
    }
    @Override public void sendSystemMessage(Component message) {
        synchronized (consoleMessages) { consoleMessages.add(message); }
        System.out.println("[Server] " + message.getString());
    }
    public List<Component> consoleMessages() { synchronized (consoleMessages) { return List.copyOf(consoleMessages); } }

    // thread and tasks: execute() runs at once on the server thread, otherwise the task waits for the next tick
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    @Override public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> f = new CompletableFuture<>();
        tasks.add(() -> { try { f.complete(task.get()); } catch (Throwable t) { f.completeExceptionally(t); } });
        return f;
    }
    public CompletableFuture<Void> submit(Runnable task) { return submit(() -> { task.run(); return null; }); }
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            try { r.run(); } catch (RuntimeException e) { org.slf4j.LoggerFactory.getLogger("MinecraftServer").error("Task failed", e); }
        }
    }

    // lifecycle, driven by the host on its own thread
    public void startServer() {
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        for (ServerLevel level : getAllLevels()) level.load();   // the levels' saved blocks and entities, as chunks load
        getCommands();
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runAllTasks();
        for (ServerLevel level : getAllLevels()) tickLevel(level);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
    /** Ticks one level between the world tick events; ServerLevel.tick does the level's own work. */
    protected void tickLevel(ServerLevel level) {
        ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(level);
        level.tick(() -> true);
        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
    }
    public void stopServer() {
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        running = false;
        runAllTasks();
        saveAllChunks(false, true, true);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
    /** The players, then each level: its saved data, blocks, block entities and entities, under the world folder. */
    public boolean saveAllChunks(boolean silent, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) level.save();
        return true;
    }
}
