// Stand-in for Minecraft's RenderType, written for this mod's calls; not the real thing: a name and a texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {}
