/*
 * Collects the drawing, camera, screen and sound operations that visual code issues, with most of
 * them left to implementations. The two default methods turn higher-level requests into these
 * primitives: box builds an axis-aligned box from six quad calls, and the five-parameter
 * defineSound renders samples with SoundSynthesis and passes them to the three-parameter
 * defineSound.
 */
package dev.drasafen.runtime;

import net.minecraft.world.phys.Vec3;

public interface VisualCanvas {
    /** Draws an axis-aligned box as six quads; rejects non-finite or empty extents. */
    default void box(String texture, Vec3 min, Vec3 max, int argb, boolean luminous) {
        // Squared lengths are summed so that any NaN or infinite component makes the sum
        // non-finite and the box is rejected. The strict comparisons also reject zero thickness:
        // min (0,0,0) with max (1,0,1) fails because max.y equals min.y.
        if (min == null || max == null || !Double.isFinite(min.lengthSqr() + max.lengthSqr())
                || max.x <= min.x || max.y <= min.y || max.z <= min.z)
            throw new IllegalArgumentException("Box needs finite positive dimensions");
        // Each digit in a corner name gives the x, y and z choice, with 0 for the min value and 1
        // for the max value, so c110 is (max.x, max.y, min.z).
        Vec3 c000 = new Vec3(min.x, min.y, min.z), c010 = new Vec3(min.x, max.y, min.z),
                c110 = new Vec3(max.x, max.y, min.z), c100 = new Vec3(max.x, min.y, min.z),
                c001 = new Vec3(min.x, min.y, max.z), c011 = new Vec3(min.x, max.y, max.z),
                c111 = new Vec3(max.x, max.y, max.z), c101 = new Vec3(max.x, min.y, max.z);
        // The faces are, in order, min z, max z, min x, max x, max y and min y. Each lists its
        // four corners by walking around its edges and maps the full 0 to 1 texture range.
        quad(texture, c000, c010, c110, c100, 0, 0, 1, 1, argb, luminous);
        quad(texture, c101, c111, c011, c001, 0, 0, 1, 1, argb, luminous);
        quad(texture, c001, c011, c010, c000, 0, 0, 1, 1, argb, luminous);
        quad(texture, c100, c110, c111, c101, 0, 0, 1, 1, argb, luminous);
        quad(texture, c010, c011, c111, c110, 0, 0, 1, 1, argb, luminous);
        quad(texture, c001, c000, c100, c101, 0, 0, 1, 1, argb, luminous);
    }

    void texture(String key, int width, int height, int[] argb);
    void quad(String texture, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1, int argb, boolean emissive);
    void billboard(String texture, Vec3 center, float width, float height, float rotation, int argb, boolean emissive);
    void line(Vec3 from, Vec3 to, float width, int argb);
    void text(String text, int x, int y, int argb);
    void rect(int x, int y, int width, int height, int argb);
    void image(String texture, int x, int y, int width, int height, int argb);
    void pose(int bone, Vec3 translation, Vec3 rotationDegrees, Vec3 scale);
    void camera(float yaw, float pitch, float roll);
    void screen(String title, boolean open);
    void defineSound(String id, int sampleRate, float[] mono);

    /** Synthesizes a mono sound at 22050 Hz and defines it under the given name. */
    default void defineSound(String name, String voice, double seconds, double fromHz, double toHz,
            double texture, long seed) {
        // This overload only renders samples and registers them under name through the
        // three-parameter overload.
        defineSound(name, SoundSynthesis.RATE, SoundSynthesis.render(voice, seconds, fromHz, toHz, texture, seed));
    }
    void playSound(String id, Vec3 position, float volume, float pitch);
}
