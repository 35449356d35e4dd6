// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/** A player profile for a skin; here always already resolved. */
public record ResolvableProfile(GameProfile profile) {
    public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile); }
}
