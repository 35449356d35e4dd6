// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;

/** One advancement in the tree, with its parent (null for a root) and children. */
public final class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    final List<AdvancementNode> children = new ArrayList<>();

    AdvancementNode(AdvancementHolder holder, AdvancementNode parent) { this.holder = holder; this.parent = parent; }

    public AdvancementHolder holder() { return holder; }
    public Advancement advancement() { return holder.value(); }
    public AdvancementNode parent() { return parent; }
    public Iterable<AdvancementNode> children() { return children; }
    public AdvancementNode root() { return parent == null ? this : parent.root(); }
    @Override public String toString() { return holder.id().toString(); }
}
