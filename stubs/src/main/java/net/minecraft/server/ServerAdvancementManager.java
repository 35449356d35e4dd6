// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The loaded advancements by id (none unless added; data packs are not read). */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new ConcurrentHashMap<>();

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return List.copyOf(advancements.values()); }
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); tree = null; }
    private volatile net.minecraft.advancements.AdvancementTree tree;
    /** The advancements linked to their parents; made again after an add. */
    public net.minecraft.advancements.AdvancementTree tree() {
        var t = tree;
        if (t == null) tree = t = new net.minecraft.advancements.AdvancementTree(getAllAdvancements());
        return t;
    }
}
