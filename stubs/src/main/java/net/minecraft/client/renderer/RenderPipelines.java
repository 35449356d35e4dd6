// Stand-in for Minecraft's RenderPipelines, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");
    public static final RenderPipeline OPAQUE_PARTICLE = new RenderPipeline("minecraft:pipeline/opaque_particle");
    private RenderPipelines() {}
}
