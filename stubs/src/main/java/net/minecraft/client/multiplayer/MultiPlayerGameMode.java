// Stand-in for Minecraft's MultiPlayerGameMode, written for this mod's calls; not the real thing.
// The client's actions on the server, handed in-process to the server player it plays as
// (set as Minecraft.gameMode by ClientPlayNetworking.connect).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;
    public MultiPlayerGameMode(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    /** A menu button: reaches the server player's open menu when its container id matches. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.clickMenuButton(serverPlayer, buttonId)) menu.broadcastChanges();
    }
}
