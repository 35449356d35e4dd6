// Stand-in for Minecraft's EntityRenderer, written for this mod's calls; not the real thing.
// extractRenderState copies the entity's position into the state; submit draws nothing (but asks for the name tag).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Font font;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) { this.font = context.getFont(); }

    public abstract S createRenderState();
    /** A fresh state filled from the entity. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }
    public void extractRenderState(T entity, S state, float partialTick) {
        // Takes the current position and full brightness and ignores partialTick, unlike
        // Minecraft, which interpolates between the last and current tick's positions and reads
        // the light.
        state.x = entity.getX(); state.y = entity.getY(); state.z = entity.getZ();
        state.lightCoords = 0xF000F0;
    }
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) submitNameDisplay(state, poseStack, collector, camera);
    }
    protected void submitNameDisplay(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}
    public Font getFont() { return font; }
    public float shadowRadius() { return shadowRadius; }
}
