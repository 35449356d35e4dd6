// Stand-in for Minecraft's AbstractTexture, written for this mod's calls; not the real thing. No GPU texture exists.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    private final GpuSampler sampler = new GpuSampler();
    private boolean closed;
    public GpuSampler getSampler() { return sampler; }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
