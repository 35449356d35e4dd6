// Stand-in for Minecraft's GpuTextureView (com.mojang.renderpearl), written for this mod's calls; not the real thing.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTextureView {}
