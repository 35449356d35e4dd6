// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

/** The server's side of a player's connection: one method per packet from the client. */
public interface ServerGamePacketListener {
    void handleContainerClick(ServerboundContainerClickPacket packet);
    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);
    void handleRenameItem(ServerboundRenameItemPacket packet);
    void handlePlaceRecipe(ServerboundPlaceRecipePacket packet);
    void handleContainerClose(ServerboundContainerClosePacket packet);
    void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet);
    void handleSelectTrade(ServerboundSelectTradePacket packet);
    void handleSetBeaconPacket(ServerboundSetBeaconPacket packet);
    void handlePlayerAction(ServerboundPlayerActionPacket packet);
    void handleClientCommand(ServerboundClientCommandPacket packet);
}
