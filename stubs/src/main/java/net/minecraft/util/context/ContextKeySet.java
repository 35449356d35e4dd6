// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.util.context;

import java.util.Set;

/** The keys a kind of loot context may carry. */
public record ContextKeySet(Set<ContextKey<?>> allowed) {}
