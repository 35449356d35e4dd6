// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

/** The server's outside services; here only the name cache of players seen on this server. */
public record Services(UserNameToIdResolver nameToIdCache) {}
