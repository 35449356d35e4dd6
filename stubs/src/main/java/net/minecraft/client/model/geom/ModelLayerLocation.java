// Stand-in for Minecraft's ModelLayerLocation, written for this mod's calls; not the real thing.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {}
