// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/** A player action that is not a click in a menu. */
public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    public enum Action { DROP_ALL_ITEMS, DROP_ITEM, SWAP_ITEM_WITH_OFFHAND }

    private final Action action;
    private final BlockPos pos;
    private final Direction direction;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) { this.action = action; this.pos = pos; this.direction = direction; }

    public Action getAction() { return action; }
    public BlockPos getPos() { return pos; }
    public Direction getDirection() { return direction; }
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerAction(this); }
}
