// Stand-in for Minecraft's SoundManager, written for this mod's calls; not the real thing.
// Nothing is heard: played sounds are only kept (played()), the latest 256.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
        if (played.size() > 256) played.remove(0);
    }
    public synchronized void stop() { played.clear(); }
    public synchronized List<SoundInstance> played() { return List.copyOf(played); }
}
