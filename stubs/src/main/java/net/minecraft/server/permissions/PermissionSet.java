// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.permissions;

/** What a player or command source may do: here an operator level. */
public interface PermissionSet {
    int level();
    default boolean hasPermission(Permission p) { return level() >= p.level(); }

    PermissionSet NO_PERMISSIONS = ofLevel(0);
    PermissionSet ALL_PERMISSIONS = ofLevel(4);
    static PermissionSet ofLevel(int level) { return () -> level; }
}
