/*
 * Keeps mono audio clips that are defined at run time, grouped by namespace, and hands them to the
 * game's sound engine as 16-bit PCM buffers. define checks the limits and converts float samples
 * to little-endian bytes in a shared static map. play confirms that the clip exists and starts an
 * Instance whose id carries the namespace and the name. The engine then resolves that instance and
 * asks load for the file, which splits the id back apart and builds the native buffer once. clear
 * frees every cached buffer and empties the map; because every map access holds the class lock, a
 * clip cleared between play and load just yields null.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

/**
 * Mono PCM clips that client programs define, kept per module namespace (the client source hash).
 * A clip plays as a sound in the {@code drasafen_pcm} namespace, whose buffer the sound loader
 * mixin takes from {@link #load}. The limits are those AudioProbe checks on the server: names of
 * [a-z0-9_.-]{1,32}, 8 to 48 kHz, at most 6 seconds, 24 clips per module, first definition wins.
 */
public final class CustomSounds {
    /**
     * Played clips get ids in this namespace, and load returns null for any other namespace.
     */
    private static final String NAMESPACE = "drasafen_pcm";
    private static final class Clip {
        final int rate;
        final byte[] pcm;
        /** Made on the first load and reused for every later play, so OpenAL holds one buffer per clip. */
        SoundBuffer buffer;

        Clip(int rate, byte[] pcm) { this.rate = rate; this.pcm = pcm; }
    }

    /**
     * Maps a namespace to its clips by name. define creates the inner maps and drop removes them
     * whole.
     */
    private static final Map<String, Map<String, Clip>> MODULES = new HashMap<>();

    /**
     * Neither name pattern allows '/', so load can split <ns>/<name> at the last slash without
     * ambiguity.
     */
    public static synchronized void define(String ns, String name, int rate, float[] mono) {
        // Same rule as AudioProbe.define: 48000 Hz allows up to 288000 samples.
        if (ns == null || !ns.matches("[a-z0-9_.-]{1,64}") || name == null || !name.matches("[a-z0-9_.-]{1,32}")
                || rate < 8000 || rate > 48000 || mono == null || mono.length < 1 || mono.length > rate * 6)
            throw new IllegalArgumentException("Invalid sound definition (name [a-z0-9_.-]{1,32}, 8000..48000 Hz, 1 sample to 6 seconds)");
        var clips = MODULES.get(ns);
        if (clips == null) {
            clips = new HashMap<>();
            MODULES.put(ns, clips);
        }
        // The first definition wins, and a repeated name does not count toward the limit.
        if (clips.containsKey(name)) return;
        if (clips.size() >= 24) throw new IllegalArgumentException("Module sound limit (24) reached");
        // Signed 16-bit little-endian, as AudioProbe exports it: non-finite samples become 0 and
        // the rest are clamped to -1..1.
        ByteBuffer pcm = ByteBuffer.allocate(mono.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float raw : mono) {
            // Worked values: 0.5 becomes round(16383.5) = 16384, 2.0 is clamped to 32767, -1.0
            // gives -32767 and NaN gives 0. Each sample takes two bytes, so one second at 8000 Hz
            // is 16000 bytes.
            float s = Float.isFinite(raw) ? Math.clamp(raw, -1.0F, 1.0F) : 0;
            pcm.putShort((short) Math.round(s * 32767));
        }
        clips.put(name, new Clip(rate, pcm.array()));
    }

    public static synchronized boolean defined(String ns, String name) {
        var clips = MODULES.get(ns);
        return clips != null && clips.containsKey(name);
    }

    /**
     * Plays a defined clip at the position, or without position or distance when at is null (a
     * sound for the player only). An unknown clip plays nothing.
     */
    public static void play(String ns, String name, Vec3 at, float volume, float pitch) {
        // The lock is held only for this check and is released before the sound manager is called.
        if (!defined(ns, name)) return;
        Minecraft.getInstance().getSoundManager().play(new Instance(
                Identifier.fromNamespaceAndPath(NAMESPACE, ns + "/" + name), at, volume, pitch));
    }

    /**
     * The buffer for a {@code drasafen_pcm} id, or null when that clip is not defined (any more).
     * The sound engine asks with the file path of the sound, {@code sounds/<ns>/<name>.ogg}; the
     * bare {@code <ns>/<name>} is accepted too.
     */
    public static synchronized SoundBuffer load(Identifier id) {
        if (!id.getNamespace().equals(NAMESPACE)) return null;
        String path = id.getPath();
        if (path.startsWith("sounds/")) path = path.substring("sounds/".length());
        if (path.endsWith(".ogg")) path = path.substring(0, path.length() - ".ogg".length());
        // For example, sounds/abc/boom.ogg is trimmed to abc/boom and split into namespace abc and
        // name boom. A path with no slash left cannot name a clip.
        int slash = path.lastIndexOf('/');
        if (slash < 0) return null;
        var clips = MODULES.get(path.substring(0, slash));
        Clip clip = clips == null ? null : clips.get(path.substring(slash + 1));
        if (clip == null) return null;
        // This runs under the class lock, so two loads of the same clip still build only one
        // buffer.
        if (clip.buffer == null) {
            // OpenAL reads the samples from native memory, so they are copied into a direct buffer.
            ByteBuffer data = ByteBuffer.allocateDirect(clip.pcm.length).order(ByteOrder.LITTLE_ENDIAN);
            data.put(clip.pcm).flip();
            clip.buffer = new SoundBuffer(data, new AudioFormat(clip.rate, 16, 1, true, false));
        }
        return clip.buffer;
    }

    /** Forgets every clip and frees the buffers already handed to the sound engine. */
    public static synchronized void clear() {
        // The keys are copied first because drop removes map entries, and that would break
        // iteration over the live key set.
        for (String ns : MODULES.keySet().toArray(String[]::new)) drop(ns);
    }

    /**
     * Only clear calls this, and it does so while holding the lock. Clips that were never loaded
     * have no buffer to discard.
     */
    private static void drop(String ns) {
        var clips = MODULES.remove(ns);
        if (clips == null) return;
        for (Clip clip : clips.values()) if (clip.buffer != null) clip.buffer.discardAlBuffer();
    }

    /**
     * A one-shot sound whose single variant is the clip itself, so no sounds.json entry is needed:
     * it resolves to a plain file sound at the clip's id, loaded through {@link #load}.
     */
    private static final class Instance extends SimpleSoundInstance {
        Instance(Identifier id, Vec3 at, float volume, float pitch) {
            // Without a position the sound is relative to the listener and not attenuated.
            super(id, SoundSource.PLAYERS, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                    at == null ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR,
                    at == null ? 0 : at.x, at == null ? 0 : at.y, at == null ? 0 : at.z, at == null);
        }

        @Override
        public WeighedSoundEvents resolve(SoundManager manager) {
            // Volume and pitch come from the instance; 16 blocks is the usual attenuation distance.
            sound = new Sound(location, ConstantFloat.of(1f), ConstantFloat.of(1f), 1, Sound.Type.FILE, false, false, 16);
            // A fresh event set is built for each resolve, so nothing has to be registered with
            // the manager beforehand.
            return new WeighedSoundEvents(location, null);
        }
    }

    private CustomSounds() {}
}
