// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// The players on the server and who is an operator (and at which level).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> operators = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p; return null; }
    public String[] getPlayerNamesArray() { return players.stream().map(ServerPlayer::getScoreboardName).toArray(String[]::new); }

    /** Adds a player that has joined (the host fires the join event). */
    public void addPlayer(ServerPlayer player) { players.add(player); server.services().nameToIdCache().add(new NameAndId(player.getGameProfile())); }
    public void remove(ServerPlayer player) { players.remove(player); player.disconnect(); }
    /**
     * A player comes back as a new player entity at the world's spawn, on the same connection: the old one leaves its
     * level, the new one takes over what it keeps (restoreFrom, COPY_FROM), joins the spawn's level; AFTER_RESPAWN fires.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean alive, net.minecraft.world.entity.Entity.RemovalReason reason) {
        players.remove(old);
        old.level().removePlayerImmediately(old, reason);
        old.remove(reason);
        // The new player is always placed at the world spawn, with no bed or respawn anchor taken
        // into account, unlike Minecraft.
        var spawn = server.getRespawnData();
        var level = java.util.Objects.requireNonNullElse(server.getLevel(spawn.dimension()), server.overworld());
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.connection = old.connection;
        player.connection.player = player;
        player.restoreFrom(old, alive);
        player.snapTo(spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5, spawn.yaw(), spawn.pitch());
        players.add(player);
        level.addNewPlayer(player);
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, alive);
        return player;
    }

    public void op(NameAndId profile, int level) { operators.put(profile.id(), level); }
    /**
     * The level is always 4 here; Minecraft takes it from the server's op-permission-level
     * setting.
     */
    public void op(NameAndId profile) { op(profile, 4); }
    public void deop(NameAndId profile) { operators.remove(profile.id()); }
    public boolean isOp(NameAndId profile) { return operators.containsKey(profile.id()); }
    public PermissionSet permissionsOf(GameProfile profile) { return PermissionSet.ofLevel(operators.getOrDefault(profile.id(), 0)); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[broadcast" + (overlay ? " (action bar)" : "") + "] " + message.getString());
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }
    /** Player data, written and read through the player's own save methods, in <world>/playerdata/<uuid>.snbt. */
    private java.nio.file.Path file(ServerPlayer player) { return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".snbt"); }
    public void save(ServerPlayer player) {
        var output = net.minecraft.world.level.storage.TagValueOutput.createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(output);
        player.getAdvancements().save();
        try {
            java.nio.file.Files.createDirectories(file(player).getParent());
            // Writes SNBT text; Minecraft stores player data as compressed binary NBT in a .dat
            // file.
            java.nio.file.Files.writeString(file(player), output.buildResult().toString());
        } catch (java.io.IOException e) { System.out.println("[Server] Could not save " + file(player) + ": " + e); }
    }
    /** Reads a joining player's saved data, if any. */
    public void load(ServerPlayer player) {
        player.getAdvancements().reload(server.getAdvancements());
        if (!java.nio.file.Files.isRegularFile(file(player))) return;
        try { player.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, server.registryAccess(),
                net.minecraft.nbt.TagParser.parseCompoundFully(java.nio.file.Files.readString(file(player))))); }
        catch (java.io.IOException | com.mojang.brigadier.exceptions.CommandSyntaxException | RuntimeException e) { System.out.println("[Server] Could not read " + file(player) + ": " + e); }
    }
    public void saveAll() { for (ServerPlayer p : players) save(p); }
    public MinecraftServer getServer() { return server; }
}
