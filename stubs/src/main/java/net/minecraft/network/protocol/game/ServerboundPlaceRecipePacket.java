// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlaceRecipePacket(int containerId, net.minecraft.resources.Identifier recipe, boolean useMaxItems) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlaceRecipe(this); }
}
