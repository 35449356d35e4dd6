// Stand-in for Minecraft's RenderPipeline (com.mojang.blaze3d), written for this mod's calls; not the real thing.
package com.mojang.blaze3d.pipeline;

/**
 * The location is a plain string here.
 */
public record RenderPipeline(String location) {}
