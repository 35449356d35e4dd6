// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

/** The whole world border, as the client should show it. */
public record ClientboundInitializeBorderPacket(double centerX, double centerZ, double size, int warningBlocks, int warningTime) implements Packet<Object> {
    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this(border.getCenterX(), border.getCenterZ(), border.getSize(), border.getWarningBlocks(), border.getWarningTime());
    }
}
