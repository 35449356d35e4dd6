// Stand-in for Minecraft's MultiPlayerGameMode, written for this mod's calls; not the real thing.
// The client's actions on the server, handed in-process to the server player it plays as
// (set as Minecraft.gameMode by ClientPlayNetworking.connect).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;
    public MultiPlayerGameMode(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    /**
     * A menu button: sent as the button-click packet to the server player's connection, which clicks its open menu
     * when the container id matches (off the server thread, at the server's next tick).
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        serverPlayer.connection.receive(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(containerId, buttonId));
    }
}
