// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on each advancement; completing one tells the player. */
public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private boolean isFirstPacket = true;
    /** Trees whose visibility must be worked out again at the next flushDirty. */
    private final java.util.Set<net.minecraft.advancements.AdvancementNode> rootsToUpdate = new java.util.LinkedHashSet<>();
    private final java.util.Set<AdvancementHolder> visible = new java.util.HashSet<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }
    /** The same progress for the player's new entity (after a respawn). */
    public void setPlayer(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().criteria()));
    }

    /** Meets one criterion; true when that changed anything. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        var node = player.level().getServer().getAdvancements().tree().get(holder.id());
        if (node != null) rootsToUpdate.add(node.root());
        if (!wasDone && p.isDone() && holder.value().display().isPresent())
            player.sendSystemMessage(Component.literal(player.getScoreboardName() + " has made the advancement ["
                    + holder.value().display().get().title().getString() + "]"));
        return true;
    }

    /** Each tick: works out again what the player sees of the trees that changed. */
    public void flushDirty(ServerPlayer player, boolean showAdvancements) {
        for (var root : java.util.List.copyOf(rootsToUpdate)) updateTreeVisibility(root);
        rootsToUpdate.clear();
        isFirstPacket = false;
    }
    private void updateTreeVisibility(net.minecraft.advancements.AdvancementNode root) {
        net.minecraft.server.advancements.AdvancementVisibilityEvaluator.evaluateVisibility(root, node -> getOrStartProgress(node.holder()).isDone(),
                (node, shown) -> { if (shown) visible.add(node.holder()); else visible.remove(node.holder()); });
    }
    /** The advancements the player was last shown. */
    public java.util.Set<AdvancementHolder> visible() { return java.util.Set.copyOf(visible); }
}
