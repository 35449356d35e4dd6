// Stand-in for Minecraft's GpuTextureView (com.mojang.blaze3d), written for this mod's calls; not the real thing.
package com.mojang.blaze3d.textures;

/**
 * Empty here; Minecraft's view exposes its texture and mip range.
 */
public abstract class GpuTextureView {}
