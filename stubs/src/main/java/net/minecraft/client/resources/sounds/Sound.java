// Stand-in for Minecraft's Sound (one variant of a sound event), written for this mod's calls; not the real thing.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    public enum Type { FILE, SOUND_EVENT }

    /**
     * Keeps no argument; Minecraft's Sound stores each.
     */
    public Sound(Identifier location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {}
}
