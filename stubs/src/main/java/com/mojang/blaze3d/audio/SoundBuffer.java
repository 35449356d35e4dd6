// Stand-in for Minecraft's SoundBuffer (com.mojang.blaze3d), written for this mod's calls; not the real thing.
// Decoded audio kept in memory; nothing is played.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    private final ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) { this.data = data; this.format = format; }
    public ByteBuffer data() { return data; }
    public AudioFormat format() { return format; }
    /**
     * Empty here; Minecraft's frees its OpenAL buffer.
     */
    public void discardAlBuffer() {}
}
