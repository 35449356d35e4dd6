// Stand-in for Minecraft's GpuSampler (com.mojang.renderpearl), written for this mod's calls; not the real thing.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {}
