// Stand-in for Minecraft's SoundInstance, written for this mod's calls; not the real thing.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    Identifier getIdentifier();
    static RandomSource createUnseededRandom() { return RandomSource.create(); }
    enum Attenuation { NONE, LINEAR }
}
