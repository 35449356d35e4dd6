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
    /**
     * The player breaks the block at pos: Fabric's before-break listeners may stop it; then the block's own
     * playerWillDestroy, its removal, the held tool's mineBlock (not in creative) and the after-break listeners.
     * Outside creative a block harvested with the right tool (or needing none) drops what its getDrops gives, as item
     * entities at the block. False when nothing was broken.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        ServerLevel level = player.level();
        var state = level.getBlockState(pos);
        // Unlike Minecraft, nothing here stops a spectator, an adventure-mode player or an
        // operator-only block. Any non-air block is broken when the BEFORE listeners allow it.
        if (state.isAir()) return false;
        var blockEntity = level.getBlockEntity(pos);
        if (!net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        var tool = player.getMainHandItem();
        var usedTool = tool.copy();
        boolean harvest = !isCreative() && (!state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state));
        state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        if (!isCreative() && !tool.isEmpty()) tool.getItem().mineBlock(tool, level, state, pos, player);
        if (harvest) for (var drop : state.getBlock().dropsFrom(state, new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, usedTool)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity)))
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
        return true;
    }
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
