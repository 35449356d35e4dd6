// Stand-in for Minecraft's TextureAtlasSprite, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {}
