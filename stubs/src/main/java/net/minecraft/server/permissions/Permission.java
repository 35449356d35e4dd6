// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.permissions;

/** A permission needs an operator level (0 = everyone, 2 = game master, 4 = owner). */
public record Permission(String name, int level) {}
