// Stand-in for Minecraft's LocalPlayer, written for this mod's calls; not the real thing.
// The client's player. Messages shown to it are kept (messages()) and printed like the server player's.
// It may stand for a server player (setServerPlayer): then its game mode follows that player's, closing a
// container also closes the server player's, and syncFromServer() copies position, rotation and inventory.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public record Message(Component text, boolean overlay) {}

    public ClientInput input = new ClientInput();
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private GameType gameMode = GameType.SURVIVAL;
    private Player serverPlayer;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setServerPlayer(Player serverPlayer) { this.serverPlayer = serverPlayer; }
    public Player serverPlayer() { return serverPlayer; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    @Override public boolean isCreative() { return serverPlayer != null ? serverPlayer.isCreative() : gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return serverPlayer != null ? serverPlayer.isSpectator() : gameMode == GameType.SPECTATOR; }

    /** Standing for a server player, it rides what that player rides. */
    @Override public net.minecraft.world.entity.Entity getVehicle() { return serverPlayer != null ? serverPlayer.getVehicle() : super.getVehicle(); }
    /**
     * Records and prints the message instead of showing it in the chat or action bar as Minecraft
     * does.
     */
    @Override public void displayClientMessage(Component message, boolean overlay) {
        messages.add(new Message(message, overlay));
        System.out.println("[" + getScoreboardName() + (overlay ? " (action bar)" : "") + "] " + message.getString());
    }
    public List<Message> messages() { return messages; }

    @Override public void closeContainer() {
        super.closeContainer();
        if (serverPlayer != null) serverPlayer.closeContainer();
    }

    /** Asks the server to respawn this (dead) player, on the connection of the server player it stands for. */
    public void respawn() {
        // Passes the packet straight to the server player's connection, unlike Minecraft, which
        // sends it over the client's network connection.
        if (serverPlayer instanceof net.minecraft.server.level.ServerPlayer p)
            p.connection.receive(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                    net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    /** Copies the server player's position, rotation, selected slot and inventory (the same stacks). */
    public void syncFromServer() {
        if (serverPlayer == null) return;
        snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        var from = serverPlayer.getInventory();
        var to = getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i));
        to.setSelectedSlot(from.getSelectedSlot());
    }
}
