/*
 * Runs each of eight server-side menu packet handlers on the server thread and inside
 * ScreenCallbacks for the player's open menu. Each per-packet wrapper forwards to screenPacket
 * with its packet and the wrapped original handler. Only the container-close wrapper passes
 * closing=true, which picks ScreenCallbacks.close instead of run. The vanilla handler body runs
 * inside the lambda given to ScreenCallbacks, so whether and when it runs is decided there.
 */
package dev.drasafen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.drasafen.runtime.ScreenCallbacks;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Routes menu packets on the server thread through the screen callbacks of the open menu. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GeneratedScreenPacketsMixin {
    /**
     * The connection's player; its containerMenu is read at dispatch time, not cached.
     */
    @Shadow public ServerPlayer player;

    /**
     * Shared body of every wrapper; the packet type only ties the packet to the game listener.
     */
    @Unique
    private <P extends Packet<ServerGamePacketListener>> void screenPacket(
            P packet,
            Operation<Void> original,
            boolean closing) {
        // The thread check comes before the menu is read, so the menu lookup and callbacks below
        // happen on the server thread. The cast through Object is needed because the mixin class
        // is not statically the listener type.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.level());
        // Captured before the original handler runs, so it is the menu open when the packet
        // arrived, even if the handler then replaces player.containerMenu.
        AbstractContainerMenu screen = player.containerMenu;
        if (closing) ScreenCallbacks.close(screen, player, () -> original.call(packet));
        else ScreenCallbacks.run(screen, player, () -> original.call(packet));
    }

    /**
     * Each WrapMethod replaces the whole handler with a call to screenPacket, and op.call runs the
     * vanilla body.
     */
    @WrapMethod(method = "handleContainerClick")
    private void click(ServerboundContainerClickPacket p, Operation<Void> op) { screenPacket(p, op, false); }
    @WrapMethod(method = "handleContainerButtonClick")
    private void button(ServerboundContainerButtonClickPacket p, Operation<Void> op) { screenPacket(p, op, false); }
    @WrapMethod(method = "handleRenameItem")
    private void rename(ServerboundRenameItemPacket p, Operation<Void> op) { screenPacket(p, op, false); }
    @WrapMethod(method = "handlePlaceRecipe")
    private void craft(ServerboundPlaceRecipePacket p, Operation<Void> op) { screenPacket(p, op, false); }
    /**
     * The only wrapper that passes closing=true.
     */
    @WrapMethod(method = "handleContainerClose")
    private void close(ServerboundContainerClosePacket p, Operation<Void> op) { screenPacket(p, op, true); }
    @WrapMethod(method = "handleSetCreativeModeSlot")
    private void creative(ServerboundSetCreativeModeSlotPacket p, Operation<Void> op) { screenPacket(p, op, false); }
    @WrapMethod(method = "handleSelectTrade")
    private void trade(ServerboundSelectTradePacket p, Operation<Void> op) { screenPacket(p, op, false); }
    @WrapMethod(method = "handleSetBeaconPacket")
    private void beacon(ServerboundSetBeaconPacket p, Operation<Void> op) { screenPacket(p, op, false); }
}
