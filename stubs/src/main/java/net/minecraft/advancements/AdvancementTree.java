// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The advancements linked by their parents; those without a (known) parent are roots. */
public final class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new HashMap<>();
    private final List<AdvancementNode> roots = new ArrayList<>();

    public AdvancementTree(Collection<AdvancementHolder> holders) {
        Map<Identifier, AdvancementHolder> byId = new HashMap<>();
        for (AdvancementHolder h : holders) byId.put(h.id(), h);
        for (AdvancementHolder h : holders) node(h, byId);
    }
    private AdvancementNode node(AdvancementHolder holder, Map<Identifier, AdvancementHolder> byId) {
        AdvancementNode known = nodes.get(holder.id());
        if (known != null) return known;
        // A parent id not among the holders makes this one a root here; Minecraft instead leaves
        // such an advancement out.
        AdvancementHolder parentHolder = holder.value().parent().map(byId::get).orElse(null);
        AdvancementNode parent = parentHolder == null || parentHolder == holder ? null : node(parentHolder, byId);
        AdvancementNode node = new AdvancementNode(holder, parent);
        nodes.put(holder.id(), node);
        if (parent == null) roots.add(node); else parent.children.add(node);
        return node;
    }

    public AdvancementNode get(Identifier id) { return nodes.get(id); }
    public Iterable<AdvancementNode> roots() { return roots; }
}
