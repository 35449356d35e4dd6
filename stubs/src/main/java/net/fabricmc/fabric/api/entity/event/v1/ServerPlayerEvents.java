// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** Fired when a player entity is replaced by a new one (respawn, leaving the End). */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {}

    public static final Event<CopyFrom> COPY_FROM = EventFactory.createArrayBacked(CopyFrom.class, ls -> (o, n, a) -> { for (CopyFrom l : ls) l.copyFromPlayer(o, n, a); });
    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class, ls -> (o, n, a) -> { for (AfterRespawn l : ls) l.afterRespawn(o, n, a); });

    @FunctionalInterface public interface CopyFrom { void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
    @FunctionalInterface public interface AfterRespawn { void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
}
