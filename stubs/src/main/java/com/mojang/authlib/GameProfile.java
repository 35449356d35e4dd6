// Stand-in for Mojang authlib's GameProfile, written for this mod's calls; not the real library.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Holds no property map, unlike authlib's GameProfile.
 */
public record GameProfile(UUID id, String name) {
    public UUID getId() { return id; }
    public String getName() { return name; }
}
