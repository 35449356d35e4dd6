/*
 * Keeps per-world research data in the overworld's saved-data storage, with one `Profile` per
 * player UUID string holding seen discovery ids, favorites, per-family counts and the deepest
 * depth reached. On save each profile is written as a JSON string under the "players" compound,
 * and on load that string is parsed back. `discovered` records a new discovery, marks the data
 * dirty, grants advancements from family and threshold checks, and sends a celebration message to
 * the player.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ResearchState extends SavedData {
    public static class Profile {
        public Set<String> seen = new HashSet<>();
        public Set<String> favorites = new HashSet<>();
        public Map<String, Integer> families = new HashMap<>();
        public int maxDepth = 0;
    }

    /**
     * The codec maps the whole tag through `read` and `save`; both ignore the registries argument,
     * so passing null works.
     */
    private static final SavedDataType<ResearchState> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("drasafen_research"), ResearchState::new, CompoundTag.CODEC.xmap(nbt->read(nbt,null),state->state.save(new CompoundTag(),null)), null);
    private final Map<String, Profile> players = new HashMap<>();

    public static ResearchState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Profile profile(UUID id) {
        // Creates and stores an empty profile on first lookup without marking the data dirty.
        return players.computeIfAbsent(id.toString(), x -> new Profile());
    }

    public static ResearchState read(CompoundTag nbt, HolderLookup.Provider registries) {
        ResearchState state = new ResearchState();
        CompoundTag records = nbt.getCompoundOrEmpty("players");
        // Entries whose JSON fails to parse or yields null are skipped, so they are absent from
        // the next save.
        for (String key : records.keySet())
            try {
                var profile = Discovery.JSON.fromJson(records.getStringOr(key, ""), Profile.class);
                if (profile != null) state.players.put(key, profile);
            } catch (RuntimeException ignored) {}
        return state;
    }

    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        CompoundTag records = new CompoundTag();
        players.forEach((id, p) -> records.putString(id, Discovery.JSON.toJson(p)));
        nbt.put("players", records);
        return nbt;
    }

    public void discovered(ServerPlayer player, Discovery d, boolean firstWorld) {
        var p = profile(player.getUUID());
        // A repeated discovery id returns here, with no counting, grants or message.
        if (!p.seen.add(d.id())) return;
        p.families.merge(d.family(), 1, Integer::sum);
        p.maxDepth = Math.max(p.maxDepth, d.depth());
        setDirty();
        grant(player, "first");
        if (d.family().equals("food")) grant(player, "food");
        if (d.family().equals("robot")) grant(player, "robot");
        if (d.family().equals("block")) grant(player, "builder");
        // "chain" needs a depth of 5 or more, and "diversity" needs six distinct families with at
        // least one discovery each.
        if (p.maxDepth >= 5) grant(player, "chain");
        if (p.families.size() >= 6) grant(player, "diversity");
        Network.send(player,
            "celebrate",
            Discovery.JSON.toJson(Map.of("name", d.readableName(), "world", firstWorld, "color", d.color()))
        );
    }

    public static void grant(ServerPlayer player, String path) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(DrasaFen.id(path));
        // An advancement id that isn't registered yields null and is silently skipped.
        if (holder != null) player.getAdvancements().award(holder, "discovered");
    }
}
