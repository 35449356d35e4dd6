// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: the packets sent to it are kept (there is no network). */
public class ServerGamePacketListenerImpl implements net.minecraft.network.protocol.game.ServerGamePacketListener {
    public ServerPlayer player;   // a respawn puts the new player here
    private final MinecraftServer server;
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }
    public void send(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }

    // packets from the player's client
    /** Host/client: hands a packet from this player's client to its handler; off the server thread it waits for the next tick. */
    public void receive(Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> packet) {
        try { packet.handle(this); } catch (net.minecraft.network.protocol.RunningOnDifferentThreadException queued) {}
    }
    private void onServerThread(Packet<net.minecraft.network.protocol.game.ServerGamePacketListener> packet) {
        net.minecraft.network.protocol.PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
    }
    @Override public void handleContainerClick(ServerboundContainerClickPacket packet) {
        onServerThread(packet);
        AbstractContainerMenu menu = player.containerMenu;
        // Unlike Minecraft, the menu's stillValid is not checked, the click's state id is not
        // compared, and changes are not broadcast to the client afterwards.
        if (menu.containerId == packet.containerId() && !player.isSpectator()) menu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
    }
    @Override public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        onServerThread(packet);
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == packet.containerId() && menu.clickMenuButton(player, packet.buttonId())) menu.broadcastChanges();
    }
    @Override public void handleRenameItem(ServerboundRenameItemPacket packet) {
        onServerThread(packet);
        if (player.containerMenu instanceof net.minecraft.world.inventory.AnvilMenu anvil) anvil.setItemName(packet.name());
    }
    /** There is no recipe book here. */
    @Override public void handlePlaceRecipe(ServerboundPlaceRecipePacket packet) { onServerThread(packet); }
    @Override public void handleContainerClose(ServerboundContainerClosePacket packet) {
        onServerThread(packet);
        if (player.containerMenu.containerId == packet.containerId()) player.closeContainer();
    }
    @Override public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        onServerThread(packet);
        if (player.isCreative() && packet.slotNum() >= 0 && packet.slotNum() < player.inventoryMenu.slots.size()) {
            player.inventoryMenu.getSlot(packet.slotNum()).set(packet.itemStack());
            player.inventoryMenu.broadcastChanges();
        }
    }
    /** There are no merchants here. */
    @Override public void handleSelectTrade(ServerboundSelectTradePacket packet) { onServerThread(packet); }
    /** There are no beacons here. */
    @Override public void handleSetBeaconPacket(ServerboundSetBeaconPacket packet) { onServerThread(packet); }
    /** Respawn: a dead player comes back as a new player (PlayerList.respawn); its client then stands it on the block below. */
    @Override public void handleClientCommand(net.minecraft.network.protocol.game.ServerboundClientCommandPacket packet) {
        onServerThread(packet);
        if (packet.action() != net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN || player.getHealth() > 0) return;
        server.getPlayerList().respawn(player, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);   // puts the new player here
        player.move(net.minecraft.world.entity.MoverType.PLAYER, new net.minecraft.world.phys.Vec3(0, -1.0E-4, 0));
    }
    @Override public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        onServerThread(packet);
        if (player.isSpectator()) return;
        var inventory = player.getInventory();
        // Only swapping and dropping are handled. Minecraft also handles the block-breaking and
        // item-release actions here; those are ignored.
        switch (packet.getAction()) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, off);
                player.stopUsingItem();
            }
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                ItemStack held = inventory.getSelectedItem();
                int count = packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS ? held.getCount() : 1;
                player.drop(inventory.removeItem(inventory.getSelectedSlot(), count), false, net.minecraft.util.Prediction.SERVER_ONLY);
            }
        }
    }
}
