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
        // The message goes only to this player, and rewards are never granted, while Minecraft's
        // grants the rewards and broadcasts the message to all players when the display and game
        // rule allow it.
        if (!wasDone && p.isDone() && holder.value().display().isPresent())
            player.sendSystemMessage(Component.literal(player.getScoreboardName() + " has made the advancement ["
                    + holder.value().display().get().title().getString() + "]"));
        return true;
    }

    /** Each tick: works out again what the player sees of the trees that changed. */
    public void flushDirty(ServerPlayer player, boolean showAdvancements) {
        // Both arguments are ignored and nothing is sent, while Minecraft's sends the changed
        // progress and visibility to the client in a packet.
        for (var root : java.util.List.copyOf(rootsToUpdate)) updateTreeVisibility(root);
        rootsToUpdate.clear();
        isFirstPacket = false;
    }
    private void updateTreeVisibility(net.minecraft.advancements.AdvancementNode root) {
        net.minecraft.server.advancements.AdvancementVisibilityEvaluator.evaluateVisibility(root, node -> getOrStartProgress(node.holder()).isDone(),
                (node, shown) -> { if (shown) visible.add(node.holder()); else visible.remove(node.holder()); });
    }
    /** The met criteria by advancement id, kept in <world>/advancements/<uuid>.json. */
    private java.nio.file.Path file() { return player.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("advancements").resolve(player.getUUID() + ".json"); }
    public void save() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        // Only the names of met criteria are written, without the time each was met, which
        // Minecraft records.
        progress.forEach((holder, p) -> { var met = new com.google.gson.JsonArray(); p.getCompletedCriteria().forEach(met::add); if (!met.isEmpty()) json.add(holder.id().toString(), met); });
        try { java.nio.file.Files.createDirectories(file().getParent()); java.nio.file.Files.writeString(file(), json.toString()); }
        catch (java.io.IOException e) { System.out.println("[Server] Could not save " + file() + ": " + e); }
    }
    /** Reads the saved progress back (nothing is announced); the trees' visibility is worked out at the next flush. */
    public void reload(ServerAdvancementManager manager) {
        // Progress already held is kept and the file is merged into it, while Minecraft's reload
        // clears the progress first.
        if (!java.nio.file.Files.isRegularFile(file())) return;
        try {
            for (var e : com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file())).getAsJsonObject().entrySet()) {
                AdvancementHolder holder = manager.get(net.minecraft.resources.Identifier.parse(e.getKey()));
                if (holder == null) continue;
                for (var criterion : e.getValue().getAsJsonArray()) getOrStartProgress(holder).grantProgress(criterion.getAsString());
                var node = manager.tree().get(holder.id());
                if (node != null) rootsToUpdate.add(node.root());
            }
        } catch (java.io.IOException | RuntimeException e) { System.out.println("[Server] Could not read " + file() + ": " + e); }
    }
    /** The advancements the player was last shown. */
    public java.util.Set<AdvancementHolder> visible() { return java.util.Set.copyOf(visible); }
}
