// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key for a value in a loot context. */
public record ContextKey<T>(Identifier name) {
    public static <T> ContextKey<T> vanilla(String name) { return new ContextKey<>(Identifier.withDefaultNamespace(name)); }
    @Override public String toString() { return "<parameter " + name + ">"; }
}
