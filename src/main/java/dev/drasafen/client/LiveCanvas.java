/*
 * Implements the canvas that module scripts draw through. Texture, quad, billboard, line, HUD and
 * pose calls become client rendering, sound calls go to CustomSounds, and screen calls go to a
 * callback. A frame runs begin, then drawing calls, then flushModel in model mode, then end; begin
 * resets the per-frame counter, pose table and model evidence. In world mode each quad is emitted
 * at once in camera-relative coordinates. In model mode quads queue in modelQuads and flushModel
 * emits them under the whole-model pose, recording transformed vertices and light range. Textures
 * are shared per namespace through a static reference-counted registry that close releases when
 * its last user goes.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.drasafen.runtime.GeometryEvidence;
import dev.drasafen.runtime.VisualCanvas;
import dev.drasafen.runtime.VisualLighting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class LiveCanvas implements VisualCanvas, AutoCloseable {
    record Texture(Identifier id, int width, int height, boolean visible) {}
    /**
     * Translates first, then rotates and scales about the pivot, so a point at the pivot only
     * moves by the translation. Rotations apply X, then Y, then Z.
     */
    record Pose(Vec3 translation, Vec3 rotation, Vec3 scale) {
        void apply(PoseStack m, Vec3 pivot) {
            m.translate(translation.x, translation.y, translation.z);
            m.translate(pivot.x, pivot.y, pivot.z);
            m.rotate(Axis.XP.rotationDegrees((float) rotation.x));
            m.rotate(Axis.YP.rotationDegrees((float) rotation.y));
            m.rotate(Axis.ZP.rotationDegrees((float) rotation.z));
            m.scale((float) scale.x, (float) scale.y, (float) scale.z);
            m.translate(-pivot.x, -pivot.y, -pivot.z);
        }
    }
    /**
     * Points are already camera-relative in world mode or model-local in model mode; uv holds one
     * (u, v) pair per corner in the same order as points.
     */
    private record Quad(Texture texture, Vec3[] points, float[][] uv, int argb, int light, Vec3 normal) {}
    /**
     * users counts the live canvases sharing this namespace's texture map, so the map is only
     * released by the last close.
     */
    private static final class Assets { final Map<String, Texture> textures = new HashMap<>(); int users; }
    /**
     * Static, so every canvas created for the same namespace sees the same textures and the same
     * 16-texture limit.
     */
    private static final Map<String, Assets> ASSETS = new HashMap<>();

    final String namespace;
    /**
     * Defaults to a no-op so screen calls are harmless until an owner installs a handler.
     */
    BiConsumer<String, Boolean> screen = (title, open) -> {};
    final Map<String, Texture> textures; private final Assets assets;
    /**
     * Key -1 holds the whole-model pose, which flushModel applies; pose accepts keys -1 to 63 and
     * a later call for a key replaces the earlier one.
     */
    final Map<Integer, Pose> poses = new HashMap<>();
    private final List<Quad> modelQuads = new ArrayList<>();
    final GeometryEvidence modelEvidence = new GeometryEvidence();
    PoseStack matrices; GeometryBuffer consumers; GuiGraphicsExtractor hud;
    /**
     * modelMinLight and modelMaxLight use -1 to mean no model quad has been emitted yet; yaw,
     * pitch and roll are summed by camera and zeroed by begin.
     */
    boolean model; int operations, modelGeometry, modelLight, modelMinLight = -1, modelMaxLight = -1; float yaw, pitch, roll;

    LiveCanvas(String namespace) {
        this.namespace = namespace;
        // computeIfAbsent makes the first canvas for a namespace create the entry and later ones
        // join it; close undoes this increment.
        this.assets = ASSETS.computeIfAbsent(namespace, key -> new Assets()); assets.users++; this.textures = assets.textures;
    }
    /**
     * Leaves the operations counter alone; only begin resets that.
     */
    void resetModel() { modelGeometry = 0; modelMaxLight = -1; modelMinLight = -1; modelQuads.clear(); poses.clear(); modelEvidence.reset(); }

    void begin(PoseStack matrices, GeometryBuffer consumers, GuiGraphicsExtractor hud, boolean model) {
        // 15728880 is the packed full-bright light value
        begin(matrices, consumers, hud, model, 15728880);
    }
    /**
     * Every frame starts from zero operations, an empty pose table and queue, cleared evidence and
     * zero camera deltas.
     */
    void begin(PoseStack matrices, GeometryBuffer consumers, GuiGraphicsExtractor hud, boolean model, int modelLight) {
        this.matrices = matrices; this.consumers = consumers; this.hud = hud; this.model = model; this.modelLight = modelLight; operations = 0; resetModel(); yaw = pitch = roll = 0;
    }
    /**
     * Does nothing before begin or after end. The try/finally restores the pose stack and drops
     * the queue even if emitting throws, so a failed frame never leaks quads into the next one.
     * modelGeometry counts only quads that emit actually drew.
     */
    void flushModel() {
        if (matrices == null || consumers == null || modelQuads.isEmpty()) return;
        matrices.pushPose();
        try {
            Pose wholeModel = poses.get(-1);
            if (wholeModel != null) wholeModel.apply(matrices, Vec3.ZERO);
            for (Quad quad : modelQuads) if (emit(quad)) modelGeometry++;
        } finally { matrices.popPose(); modelQuads.clear(); }
    }
    /**
     * After this, quad returns early and HUD calls draw nothing, though they still count against
     * the frame limit.
     */
    void end() { matrices = null; consumers = null; hud = null; }
    /**
     * Every drawing and pose call counts, including ones that draw nothing; the 4097th call in a
     * frame throws.
     */
    private void count() { if (++operations > 4096) throw new IllegalStateException("Visual frame exceeds 4096 primitives"); }

    @Override public void texture(String name, int width, int height, int[] argb) {
        // Names are 1 to 48 characters from the allowed set with no "..", each side is 1 to 128,
        // and the array length must equal width times height; for example a 16x16 texture needs
        // exactly 256 ints.
        if (!name.matches("[a-z0-9_/.-]{1,48}") || name.contains("..") || width < 1 || height < 1 || width > 128 || height > 128 || argb == null || argb.length != width * height) throw new IllegalArgumentException("Texture must be 1..128 pixels with ARGB data");
        // A repeated name is silently ignored, so the first definition wins even if the new pixels
        // differ.
        if (textures.containsKey(name)) return;
        if (textures.size() >= 16) throw new IllegalStateException("Module texture limit reached");
        NativeImage image = new NativeImage(width, height, false);
        boolean visible = false;
        // Pixels are read row by row as y * width + x. A texture whose every pixel has zero alpha
        // is marked invisible, and quads using it are skipped.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int value = argb[y * width + x]; if ((value >>> 24) != 0) visible = true; image.setPixel(x, y, value);
        }
        // The namespace is part of the path so two namespaces can both use the same texture name.
        Identifier id = Identifier.fromNamespaceAndPath("drasafen", "live/" + namespace + "/" + name);
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "imagine dynamic texture", image));
        textures.put(name, new Texture(id, width, height, visible));
    }
    private Texture texture(String name) {
        // A null or empty name selects a 1x1 solid texture, which line relies on; any other
        // unknown name throws.
        if (name == null || name.isEmpty()) return new Texture(ArtCache.solid(), 1, 1, true);
        Texture texture = textures.get(name); if (texture == null) throw new IllegalArgumentException("Unknown local texture: " + name); return texture;
    }
    /**
     * A NaN or infinite component makes the squared length non-finite, so one check covers all
     * three. World-mode points are made camera-relative; model-mode points stay in model space.
     */
    private Vec3 at(Vec3 point) {
        if (!Double.isFinite(point.lengthSqr())) throw new IllegalArgumentException("Non-finite visual coordinates");
        return model ? point : point.subtract(Minecraft.getInstance().gameRenderer.mainCamera().position());
    }
    @Override public void quad(String texture, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1, int argb, boolean fullbright) {
        // count runs before the null checks, and the texture lookup runs before the visibility
        // test, so an unknown texture throws even for a transparent quad.
        count(); if (matrices == null || consumers == null) return; Texture image = texture(texture);
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize(); Vec3[] points = {at(a), at(b), at(c), at(d)};
        // Corner a gets (u0, v1), b (u0, v0), c (u1, v0) and d (u1, v1), so with full UVs a is the
        // bottom-left of the image and c the top-right.
        float[][] uv = {{u0,v1},{u0,v0},{u1,v0},{u1,v1}};
        // A colour with zero alpha or a fully transparent texture draws nothing, but at has
        // already rejected non-finite points by this step.
        if ((argb >>> 24) == 0 || !image.visible) {
            return;
        }
        // The normal comes from triangle a-b-c; if that collapses (for example a equals b) it
        // falls back to a-c-d. If both have a squared area below 1e-16, the quad is dropped.
        Vec3 rawNormal = b.subtract(a).cross(c.subtract(a));
        if (rawNormal.lengthSqr() < 1.0E-16) rawNormal = c.subtract(a).cross(d.subtract(a));
        if (rawNormal.lengthSqr() < 1.0E-16) return;
        normal = rawNormal.normalize();
        // The world light lookup is passed lazily and uses the original point a, not the
        // camera-relative one.
        int light = VisualLighting.select(fullbright, model, modelLight, 15728880,
                () -> LightCoordsUtil.getLightCoords(Minecraft.getInstance().level, BlockPos.containing(a)));
        Quad recorded = new Quad(image, points, uv, argb, light, normal);
        // Model quads wait for flushModel so the whole-model pose can be applied to all of them
        // together.
        if (model) modelQuads.add(recorded);
        else emit(recorded);
    }
    /**
     * Returns whether the quad was drawn, which flushModel uses to count geometry.
     */
    private boolean emit(Quad quad) {
        // The current pose can flatten a quad, for example with a zero scale on one axis, so model
        // quads are checked again after transformation.
        if (model) {
            Vec3 first = transformedDirection(quad.points[1].subtract(quad.points[0]));
            Vec3 second = transformedDirection(quad.points[2].subtract(quad.points[0]));
            Vec3 third = transformedDirection(quad.points[3].subtract(quad.points[0]));
            // The quad is skipped only when both triangles collapse, matching the two-triangle
            // test in quad.
            if (first.cross(second).lengthSqr() < 1.0E-16 && second.cross(third).lengthSqr() < 1.0E-16) return false;
        }
        VertexConsumer buffer = consumers.getBuffer(RenderTypes.entityTranslucent(quad.texture.id));
        for (int i = 0; i < 4; i++) {
            Vec3 at = quad.points[i];
            buffer.addVertex(matrices.last().pose(), (float) at.x, (float) at.y, (float) at.z)
                    .setColor(quad.argb).setUv(quad.uv[i][0], quad.uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(quad.light).setNormal(matrices.last(), (float) quad.normal.x, (float) quad.normal.y, (float) quad.normal.z);
            if (model) {
                Matrix4f matrix = matrices.last().pose();
                // The point is cast to float first so the recorded evidence uses exactly the
                // values sent to addVertex. The column-major matrix then gives its pose-space
                // position, with m30, m31 and m32 as the translation.
                double x = (float) at.x, y = (float) at.y, z = (float) at.z;
                modelEvidence.vertex(matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30(),
                        matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31(),
                        matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32());
            }
        }
        if (model) {
            // Tracks the light range over drawn model quads; the -1 sentinel lets the first quad
            // set the minimum directly.
            modelMinLight = modelMinLight < 0 ? quad.light : Math.min(modelMinLight, quad.light); modelMaxLight = Math.max(modelMaxLight, quad.light);
        }
        return true;
    }
    /**
     * Applies only the 3x3 part of the pose, leaving out translation, because the inputs are edge
     * vectors rather than positions.
     */
    private Vec3 transformedDirection(Vec3 direction) {
        Matrix4f matrix = matrices.last().pose();
        return new Vec3(
                matrix.m00() * direction.x + matrix.m10() * direction.y + matrix.m20() * direction.z,
                matrix.m01() * direction.x + matrix.m11() * direction.y + matrix.m21() * direction.z,
                matrix.m02() * direction.x + matrix.m12() * direction.y + matrix.m22() * direction.z);
    }
    /**
     * Turns the camera orientation by rotation degrees about its Z axis and builds half-size
     * vectors. For width 2 and height 1 the corners lie 1 unit sideways and 0.5 units up or down
     * from center, ordered bottom-left, top-left, top-right, bottom-right, with full 0..1 UVs.
     */
    @Override public void billboard(String texture, Vec3 center, float width, float height, float rotation, int argb, boolean fullbright) {
        Quaternionf orientation = new Quaternionf(Minecraft.getInstance().gameRenderer.mainCamera().rotation()).rotateZ((float) Math.toRadians(rotation));
        Vec3 horizontal = new Vec3(orientation.transform(new Vector3f(width / 2, 0, 0)));
        Vec3 vertical = new Vec3(orientation.transform(new Vector3f(0, height / 2, 0)));
        quad(texture, center.subtract(horizontal).subtract(vertical), center.subtract(horizontal).add(vertical),
            center.add(horizontal).add(vertical), center.add(horizontal).subtract(vertical), 0, 0, 1, 1, argb, fullbright);
    }
    @Override public void line(Vec3 from, Vec3 to, float width, int argb) {
        // The side vector is perpendicular to both the segment and the view direction, so the
        // ribbon faces the camera. It extends width/2 on each side, uses the solid texture and is
        // always fullbright.
        Vec3 forward = to.subtract(from); Vec3 toCamera = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(from);
        Vec3 side = forward.cross(toCamera).normalize().scale(width / 2); quad("", from.subtract(side), to.subtract(side), to.add(side), from.add(side), 0, 0, 1, 1, argb, true);
    }
    /**
     * Both HUD calls count toward the frame limit even when no HUD is attached.
     */
    @Override public void text(String text, int x, int y, int argb) { count(); if (hud != null) hud.text(Minecraft.getInstance().font, text, x, y, argb, true); }
    @Override public void rect(int x, int y, int width, int height, int argb) { count(); if (hud != null) hud.fill(x, y, x + width, y + height, argb); }
    @Override public void image(String texture, int x, int y, int width, int height, int argb) {
        count(); if (hud == null) return; Texture image = texture(texture);
        // Stretches the whole texture into the given width and height, tinted by argb.
        hud.blit(RenderPipelines.GUI_TEXTURED, image.id, x, y, 0, 0, width, height, image.width, image.height, image.width, image.height, argb);
    }
    @Override public void pose(int part, Vec3 translation, Vec3 rotation, Vec3 scale) {
        // Summing the three squared lengths checks all nine components in one test.
        count(); if (part < -1 || part > 63 || !Double.isFinite(translation.lengthSqr() + rotation.lengthSqr() + scale.lengthSqr())) throw new IllegalArgumentException("Invalid part pose");
        poses.put(part, new Pose(translation, rotation, scale));
    }
    @Override public void camera(float yawDegrees, float pitchDegrees, float rollDegrees) {
        if (!Float.isFinite(yawDegrees + pitchDegrees + rollDegrees)) throw new IllegalArgumentException("Invalid camera pose");
        // Deltas accumulate within a frame. Yaw, pitch and roll are in degrees.
        yaw += yawDegrees; pitch += pitchDegrees; roll += rollDegrees;
    }
    @Override public void screen(String title, boolean open) { screen.accept(title, open); }
    @Override public void defineSound(String name, int sampleRate, float[] samples) { CustomSounds.define(namespace, name, sampleRate, samples); }
    @Override public void defineSound(String name, String wave, double seconds, double fromHz, double toHz, double noise, long seed) {
        // A synthesized sound is only built when the name is still undefined, so an explicit
        // sample definition is not overwritten.
        if (!CustomSounds.defined(namespace, name)) VisualCanvas.super.defineSound(name, wave, seconds, fromHz, toHz, noise, seed);
    }
    @Override public void playSound(String name, Vec3 at, float volume, float pitch) {
        // Sounds must be defined before playing; a null position is accepted and passed through.
        if (!CustomSounds.defined(namespace, name)) throw new IllegalArgumentException("Unknown local sound: " + name + " (defineSound it in on_init)");
        if (at != null && !Double.isFinite(at.lengthSqr())) throw new IllegalArgumentException("Non-finite sound position");
        CustomSounds.play(namespace, name, at, volume, pitch);
    }

    /**
     * Only the last canvas of a namespace releases its textures and removes the registry entry, so
     * a later canvas starts with an empty map. end always runs, so this canvas draws nothing
     * afterwards.
     */
    @Override public void close() {
        if (--assets.users == 0) {
            for (Texture texture : textures.values()) Minecraft.getInstance().getTextureManager().release(texture.id);
            textures.clear(); ASSETS.remove(namespace);
        }
        end();
    }
}
