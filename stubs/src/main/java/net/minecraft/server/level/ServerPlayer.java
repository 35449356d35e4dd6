// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// A player on the server: game mode, permissions (from the player list's operators), connection, and the
// messages it gets (kept in a list and printed to standard output).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public record Message(Component text, boolean overlay) {}

    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public PermissionSet permissions() { return server.getPlayerList().permissionsOf(getGameProfile()); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), permissions(), getScoreboardName(), getDisplayName(), server, this);
    }
    public Component getDisplayName() { return getName(); }

    // what the player is told
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * Messages are only stored in the list and printed; Minecraft instead sends them to the
     * player's client as a system chat packet.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(new Message(message, overlay));
        System.out.println("[" + getScoreboardName() + (overlay ? " (action bar)" : "") + "] " + message.getString());
    }
    public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }
    public List<Message> messages() { return messages; }

    public boolean hasDisconnected() { return disconnected; }
    private net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements(this);
    public net.minecraft.server.PlayerAdvancements getAdvancements() { return advancements; }
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    /** Adds experience points; levels are counted with a flat 17 points each (no vanilla curve here). */
    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        experienceLevel = totalExperience / 17;
        experienceProgress = (totalExperience % 17) / 17f;
    }
    public void disconnect() { disconnected = true; }
    /** Opening a menu also tells the client to show its screen; closing one tells it to close that screen. */
    @Override public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(id.getAsInt(), containerMenu.getType(), provider.getDisplayName()));
        return id;
    }
    @Override public void closeContainer() {
        if (containerMenu != inventoryMenu) connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }
    @Override public void tick() { super.tick(); advancements.flushDirty(this, true); }

    /** Dying: the death message goes to everyone, and the client is told (it shows the death screen). */
    @Override public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        // The message names only the killer or says "died"; in Minecraft the combat tracker builds
        // a translated death message, and the showDeathMessages game rule decides whether it is
        // broadcast.
        Component message = Component.literal(getScoreboardName() + (source.getEntity() != null && source.getEntity() != this
                ? " was slain by " + source.getEntity().getName().getString() : " died"));
        connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket(getId(), message));
        server.getPlayerList().broadcastSystemMessage(message, false);
    }
    /**
     * The new player of a respawn takes over the old one's game mode and advancements, and its items when it did not
     * die (a dead one dropped them); Fabric's COPY_FROM fires.
     */
    public void restoreFrom(ServerPlayer old, boolean alive) {
        setGameMode(old.gameMode.getGameModeForPlayer());
        advancements = old.advancements;
        advancements.setPlayer(this);
        // Items carry over only when the player did not die; Minecraft also keeps them after death
        // under the keepInventory game rule, and copies experience as well.
        if (alive) for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, old.getInventory().getItem(i));
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(old, this, alive);
    }
    /** The game mode and the level the player is in. */
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the current mode is written; Minecraft also saves the previous game mode.
        output.putString("GameMode", gameMode.getGameModeForPlayer().getName());
        output.putString("Dimension", level().dimension().identifier().toString());
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        GameType mode = GameType.byName(input.getStringOr("GameMode", ""), null);
        if (mode != null) setGameMode(mode);
        ServerLevel saved = server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.Identifier.parse(input.getStringOr("Dimension", "minecraft:overworld"))));
        if (saved != null) setLevel(saved);
    }
}
