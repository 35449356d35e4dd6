// Stand-in for Fabric API (level render context), written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext {
    SubmitNodeCollector submitNodeCollector();
    PoseStack poseStack();
}
