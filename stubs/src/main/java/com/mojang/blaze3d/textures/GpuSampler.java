// Stand-in for Minecraft's GpuSampler (com.mojang.blaze3d), written for this mod's calls; not the real thing.
package com.mojang.blaze3d.textures;

public class GpuSampler {}
