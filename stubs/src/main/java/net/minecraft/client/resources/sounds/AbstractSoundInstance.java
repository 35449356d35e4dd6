// Stand-in for Minecraft's AbstractSoundInstance, written for this mod's calls; not the real thing.
// The fields a sound instance carries; no sound events are loaded here, so resolve finds none.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier location;
    protected float volume = 1, pitch = 1;
    protected double x, y, z;
    protected boolean looping, relative;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected final RandomSource random;

    protected AbstractSoundInstance(Identifier location, SoundSource source, RandomSource random) {
        this.location = location; this.source = source; this.random = random;
    }
    @Override public Identifier getIdentifier() { return location; }
    /**
     * Returns null and leaves sound unset, unlike Minecraft, which looks the event up in the
     * manager and picks its sound.
     */
    public WeighedSoundEvents resolve(SoundManager manager) { return null; }
}
