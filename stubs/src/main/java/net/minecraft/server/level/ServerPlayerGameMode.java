// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL, previous;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameMode; }
    public GameType getPreviousGameModeForPlayer() { return previous; }
    public boolean isCreative() { return gameMode.isCreative(); }
    public boolean isSurvival() { return gameMode.isSurvival(); }
    /** Switches mode and the abilities that go with it; false when unchanged. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameMode) return false;
        previous = gameMode; gameMode = type;
        var a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.mayfly = a.invulnerable;
        if (!a.mayfly) a.flying = false;
        a.mayBuild = !type.isBlockPlacingRestricted();
        player.onUpdateAbilities();
        return true;
    }
}
