/*
 * Helpers the bridge uses to report a version string and to reach a player's level and a level's
 * dimension identifier.
 */
package dev.drasafen.agent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class BridgeVersion {
    static String minecraft() {
        return "26.3";
    }

    static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    static ServerLevel level(ServerPlayer player) {
        return player.level();
    }
}
