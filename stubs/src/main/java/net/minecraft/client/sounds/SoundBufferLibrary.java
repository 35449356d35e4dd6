// Stand-in for Minecraft's SoundBufferLibrary, written for this mod's calls; not the real thing.
// Loads a sound's decoded buffer by id, once. There are no sound files here, so every load fails.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    private final Map<Identifier, CompletableFuture<SoundBuffer>> cache = new ConcurrentHashMap<>();

    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier id) {
        // Minecraft's library decodes the file from resources instead of failing.
        return cache.computeIfAbsent(id, key -> CompletableFuture.failedFuture(new FileNotFoundException("No sound file for " + key)));
    }
    public void clear() { cache.clear(); }
}
