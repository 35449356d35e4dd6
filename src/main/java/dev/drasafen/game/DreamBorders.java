package dev.drasafen.game;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Keeps clients' world borders in step with the level they are in. The Dream
 * gets a maximal border at startup; each tick, players who changed level get
 * their new level's border, and players in the Dream get it again whenever the
 * Overworld's border changes.
 */
public final class DreamBorders {
    /**
     * Border diameter in blocks, centred on 0, 0.
     */
    private static final double SIZE = 59_999_968.0;

    /** Overworld border state; equality gates the resend. */
    private record Snapshot(
            double size, double target, double x, double z,
            int warningBlocks, int warningTime) {
        static Snapshot of(WorldBorder border) {
            return new Snapshot(border.getSize(), border.getLerpTarget(),
                    border.getCenterX(), border.getCenterZ(),
                    border.getWarningBlocks(), border.getWarningTime());
        }
    }

    /** Per-server state: the Dream level and the last level seen per player. */
    private static final class State {
        final ServerLevel dream;
        final Map<UUID, ServerLevel> dimensions = new HashMap<>();
        Snapshot main;
        State(ServerLevel dream) { this.dream = dream; }
    }

    /**
     * Keyed by server instance. The weak map lets a server that never reached SERVER_STOPPED be
     * collected.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(DreamBorders::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(STATES::remove);
        ServerTickEvents.END_SERVER_TICK.register(DreamBorders::sync);
    }

    /** At startup: gives the Dream a maximal border. A world without the Dream is skipped. */
    private static void load(MinecraftServer server) {
        ServerLevel dream = server.getLevel(DreamCourse.WORLD);
        // Without the Dream no state is stored, and sync does nothing.
        if (dream == null) return;
        server.overworld().getWorldBorder();
        WorldBorder border = dream.getWorldBorder();
        border.setCenter(0, 0);
        border.setSize(SIZE);
        STATES.put(server, new State(dream));
    }

    private static void sync(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) return; // no Dream on this server
        Snapshot next = Snapshot.of(server.overworld().getWorldBorder());
        // main starts as null, so the first tick always counts as changed.
        boolean changed = !next.equals(state.main);
        state.main = next;
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel current = player.level();
            // A player seen for the first time has no previous level and so always gets a resend.
            ServerLevel previous = state.dimensions.put(player.getUUID(), current);
            online.add(player.getUUID());
            // Resend on a level change, or in the Dream when the Overworld border changed.
            if (previous != current || (changed && current == state.dream)) {
                // The packet carries the full border of the player's current level, not the
                // Overworld's.
                player.connection.send(new ClientboundInitializeBorderPacket(current.getWorldBorder()));
            }
        }
        // Forget players who are no longer online.
        state.dimensions.keySet().retainAll(online);
    }

    private DreamBorders() {}
}
