/*
 * Draws script body entities in the world. extractRenderState copies the entity and partial tick
 * into State, and submit() opens a GeometryBuffer for submitBody before letting the base renderer
 * add its parts. submitBody orients the body either along its velocity or toward the camera at
 * half scale. It then gives LiveVisuals the first chance to draw a model; if none is drawn, it
 * falls back to the copied source art, then the visual item, then a small gray cube. beginModel
 * and endModel always run as a pair around that choice.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.ScriptBodyEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders script body entities with their own model, copied source art, a visual item or a neutral marker. */
public final class LiveBodyRenderer extends EntityRenderer<ScriptBodyEntity, LiveBodyRenderer.State> {
    /**
     * Snapshot of one frame's entity, partial tick and yaw.
     */
    public static class State extends EntityRenderState {
        ScriptBodyEntity body;
        float delta;
        float yaw;
    }
    public LiveBodyRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public State createRenderState() { return new State(); }
    @Override
    public void extractRenderState(ScriptBodyEntity body, State state, float delta) {
        super.extractRenderState(body, state, delta);
        state.body = body; state.delta = delta; state.yaw = body.getViewYRot(delta);
    }
    public Identifier getTexture(ScriptBodyEntity body) {
        // Copied source art when the body has a discovery and copies its visual; the plain solid
        // texture otherwise.
        return body.discovery() != null && body.copiesSourceVisual() ? ArtCache.texture(body.discovery(), false) : ArtCache.solid();
    }
    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = state.lightCoords;
        try (GeometryBuffer consumers = new GeometryBuffer(collector)) {
            submitBody(state, matrices, collector, consumers, light, camera);
        }
        // The buffer is already closed when the base renderer submits.
        super.submit(state, matrices, collector, camera);
    }

    private void submitBody(State state, PoseStack matrices, SubmitNodeCollector collector, GeometryBuffer consumers, int light, CameraRenderState camera) {
        ScriptBodyEntity body = state.body;
        float delta = state.delta;
        float yaw = state.yaw;
        {
            Discovery d = body.discovery();
            // Without a discovery nothing is drawn here, though submit still runs the base
            // renderer.
            if (d == null) return;
            matrices.pushPose();
            if (body.velocityAligned()) {
                Vec3 v = body.getDeltaMovement();
                // Heading comes from the horizontal velocity, so v (1, 0, 0) gives 90 degrees;
                // below a squared speed of 1e-10 the entity yaw is used instead.
                float heading = v.lengthSqr() > 1.0E-10 ? (float) Math.toDegrees(Math.atan2(v.x, v.z)) : body.getYRot();
                // Entity pitch is positive downward, so it is negated to match the velocity pitch.
                float pitch = v.lengthSqr() > 1.0E-10 ? (float) Math.toDegrees(Math.atan2(v.y, Math.hypot(v.x, v.z))) : -body.getXRot();
                matrices.rotate(Axis.YP.rotationDegrees(heading)); matrices.rotate(Axis.XP.rotationDegrees(-pitch));
                // Model space 0 to 1 is shifted to center on the origin and then halved, so it
                // spans -0.25 to 0.25.
                matrices.scale(0.5f, 0.5f, 0.5f); matrices.translate(-0.5, -0.5, -0.5);
            } else {
                // Billboard: turns with the camera, then 180 degrees so the front faces the
                // viewer.
                matrices.rotate(camera.orientation);
                matrices.rotate(Axis.YP.rotationDegrees(180f));
                // Only x and y are centered, so depth runs from 0 to 0.5 from the pivot rather
                // than around it.
                matrices.scale(0.5f, 0.5f, 0.5f); matrices.translate(-0.5, -0.5, 0);
            }
            boolean fallback = false;
            boolean sourceCopy = false;
            String kind = "none";
            // Gives the body's script the first chance to draw; drewOwnModel reports whether it
            // did.
            LiveVisuals.beginModel(d, "e:" + body.getId(), body.getItem(), body, body.position(), body.scriptState, matrices, consumers, delta, null, light);
            try {
                if (!LiveVisuals.drewOwnModel()) {
                    ItemStack visual = body.visualItem();
                    if (body.copiesSourceVisual()) {
                        // Animated by tick count plus partial tick.
                        DiscoveryRenderer.render(d, matrices, consumers, light, OverlayTexture.NO_OVERLAY, body.tickCount + delta);
                        sourceCopy = true;
                        kind = "legacy_source_art"; fallback = true;
                    } else if (!visual.isEmpty()) {
                        matrices.pushPose();
                        try {
                            // Moves to the cube center, where the FIXED-context item model is
                            // drawn.
                            matrices.translate(0.5, 0.5, 0.5);
                            ItemStackRenderState itemState = new ItemStackRenderState();
                            Minecraft.getInstance().getItemModelResolver().updateForNonLiving(itemState, visual, ItemDisplayContext.FIXED, body);
                            itemState.submit(matrices, collector, light, OverlayTexture.NO_OVERLAY, 0);
                        } finally {
                            matrices.popPose();
                        }
                        kind = "visual_item"; fallback = true;
                    } else {
                        marker(matrices, consumers, light);
                        kind = "neutral_marker"; fallback = true;
                    }
                }
            } finally {
                // In finally so endModel always pairs with beginModel and the pose is popped even
                // if drawing throws; kind records which fallback ran, or none.
                LiveVisuals.endModel(fallback, kind, sourceCopy, body.velocityAligned());
                matrices.popPose();
            }
        }
    }

    private static void marker(PoseStack m, GeometryBuffer consumers, int light) {
        // Opaque gray cube from 0.375 to 0.625, a quarter of the unit edge and centered on the
        // unit cube's middle; each face is listed with its outward normal.
        VertexConsumer v = consumers.getBuffer(RenderTypes.entityCutout(ArtCache.solid()));
        float a = 0.375f, b = 0.625f;
        markerFace(m, v, new float[][] {{a, a, a}, {a, b, a}, {b, b, a}, {b, a, a}}, 0, 0, -1, light);
        markerFace(m, v, new float[][] {{b, a, b}, {b, b, b}, {a, b, b}, {a, a, b}}, 0, 0, 1, light);
        markerFace(m, v, new float[][] {{a, a, b}, {a, b, b}, {a, b, a}, {a, a, a}}, -1, 0, 0, light);
        markerFace(m, v, new float[][] {{b, a, a}, {b, b, a}, {b, b, b}, {b, a, b}}, 1, 0, 0, light);
        markerFace(m, v, new float[][] {{a, b, a}, {a, b, b}, {b, b, b}, {b, b, a}}, 0, 1, 0, light);
        markerFace(m, v, new float[][] {{a, a, b}, {a, a, a}, {b, a, a}, {b, a, b}}, 0, -1, 0, light);
    }

    private static void markerFace(PoseStack m, VertexConsumer v, float[][] points, float nx, float ny, float nz, int light) {
        for (int i = 0; i < 4; i++) {
            float[] p = points[i];
            // Corners get UVs (0,1), (0,0), (1,0), (1,1) in order, covering the whole solid
            // texture; each vertex is also reported to LiveVisuals.
            v.addVertex(m.last().pose(), p[0], p[1], p[2])
                    .setColor(0xFF929292).setUv(i < 2 ? 0 : 1, i == 0 || i == 3 ? 1 : 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(m.last(), nx, ny, nz);
            LiveVisuals.nativeModelVertex(m, p[0], p[1], p[2]);
        }
    }
}
