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
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().criteria()));
    }

    /** Meets one criterion; true when that changed anything. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        if (!wasDone && p.isDone() && holder.value().display().isPresent())
            player.sendSystemMessage(Component.literal(player.getScoreboardName() + " has made the advancement ["
                    + holder.value().display().get().title().getString() + "]"));
        return true;
    }
}
