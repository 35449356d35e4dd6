// Stand-in for Minecraft's WeighedSoundEvents, written for this mod's calls; not the real thing.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    /**
     * Stores neither argument, unlike Minecraft.
     */
    public WeighedSoundEvents(Identifier location, String subtitle) {}
}
