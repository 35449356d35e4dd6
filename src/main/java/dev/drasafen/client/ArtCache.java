package dev.drasafen.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.drasafen.core.ArmorCubes;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ProceduralArt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Textures and derived geometry of discoveries, made on first use on the render thread and
 * registered with the TextureManager: the item/block rasters, the worn armor layers, the extra
 * armor cubes and the sprite's silhouette walls. Entries are shared by art key (the same design
 * gives the same key), and released once unused for a minute or on disconnect.
 */
public final class ArtCache {
    /**
     * One wall of the extruded sprite, in sprite units (0..1, y up). Direction 0 faces -x and 1
     * faces +x, both at x0 from y0 to y1; 2 faces +y and 3 faces -y, both at y0 from x0 to x1.
     */
    public record Edge(int direction, float x0, float y0, float x1, float y1, int color) {}

    /**
     * Extra armor cubes: one child of root per wearer bone (head, body, left_arm, ...), each
     * holding its cubes with their own pivots, so loading the wearer's bone pose moves them along.
     */
    public record Worn(Identifier texture, Identifier glow, List<String> bones, ModelPart root) {}

    private record Image(int width, int height, int[] argb) {}

    private static final class Entry {
        final String key;
        /** Texture ids by kind; a kind mapped to null was made and has nothing to show. */
        final Map<String, Identifier> textures = new HashMap<>();
        List<Edge> silhouette;
        Worn worn;
        boolean wornMade;
        long used;

        Entry(String key) { this.key = key; }
    }

    /** Entries unused for this many ticks (one minute) are released; the sweep runs every 10 s. */
    private static final int IDLE_TICKS = 1200, SWEEP_TICKS = 200;
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    /**
     * artKey hashes the whole design, so it is computed once per Discovery instance; decoded
     * definitions are cached by the game, so the same instance comes back every frame.
     */
    private static final Map<Discovery, String> KEYS = new IdentityHashMap<>();
    private static Identifier solid;
    private static long ticks;

    /** A 1x1 white texture, tinted by vertex colour; kept for the whole session. */
    public static Identifier solid() {
        if (solid == null) {
            Identifier id = Identifier.fromNamespaceAndPath("drasafen", "art/solid");
            register(id, new Image(1, 1, new int[]{0xFFFFFFFF}));
            solid = id;
        }
        return solid;
    }

    /** The item/block raster: the authored pixels or marks, or the procedural art without a design. */
    public static Identifier texture(Discovery d, boolean tile) {
        return texture(entry(d), tile ? "tile" : "icon", () -> square(raster(d, tile)));
    }

    /** The worn armor layer on the humanoid armor layout (64 by 32 units). */
    public static Identifier armor(Discovery d) {
        Entry entry = entry(d);
        armorTextures(entry, d);
        return entry.textures.get("armor");
    }

    /** The full-bright layer of the worn armor, or null when no pixel glows. */
    public static Identifier armorGlow(Discovery d) {
        Entry entry = entry(d);
        armorTextures(entry, d);
        return entry.textures.get("armor_glow");
    }

    /** The extra cubes of a worn armor design, or null when it has none (or they no longer lay out). */
    public static Worn armorCubes(Discovery d) {
        Entry entry = entry(d);
        if (!entry.wornMade) {
            entry.wornMade = true;
            entry.worn = worn(entry, d);
        }
        return entry.worn;
    }

    /** The walls that give the flat item sprite its thickness, one per run of same-coloured edge pixels. */
    public static Iterable<Edge> silhouette(Discovery d) {
        Entry entry = entry(d);
        if (entry.silhouette == null) entry.silhouette = edges(square(raster(d, false)));
        return entry.silhouette;
    }

    /** Counts client ticks and now and then releases what was not drawn for a minute. */
    public static void tick() {
        if (++ticks % SWEEP_TICKS != 0) return;
        for (var it = ENTRIES.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (ticks - entry.used < IDLE_TICKS) continue;
            release(entry);
            it.remove();
        }
        KEYS.values().removeIf(key -> !ENTRIES.containsKey(key));
    }

    /** Releases every discovery texture (the solid one stays); used when leaving a server. */
    public static void clear() {
        for (Entry entry : ENTRIES.values()) release(entry);
        ENTRIES.clear();
        KEYS.clear();
    }

    private static Entry entry(Discovery d) {
        String key = KEYS.computeIfAbsent(d, Discovery::artKey);
        Entry entry = ENTRIES.computeIfAbsent(key, Entry::new);
        entry.used = ticks;
        return entry;
    }

    private static Identifier texture(Entry entry, String kind, Supplier<Image> pixels) {
        if (entry.textures.containsKey(kind)) return entry.textures.get(kind);
        Image image = pixels.get();
        Identifier id = null;
        if (image != null) {
            id = Identifier.fromNamespaceAndPath("drasafen", "art/" + entry.key + "/" + kind);
            register(id, image);
        }
        entry.textures.put(kind, id);
        return id;
    }

    /** Both armor layers come from one decode, so they are made together. */
    private static void armorTextures(Entry entry, Discovery d) {
        if (entry.textures.containsKey("armor")) return;
        Image[] layers = armorLayers(d);
        texture(entry, "armor", () -> layers[0]);
        texture(entry, "armor_glow", () -> layers[1]);
    }

    private static void register(Identifier id, Image image) {
        // Same upload as LiveCanvas: a NativeImage with ARGB pixels behind a DynamicTexture.
        NativeImage pixels = new NativeImage(image.width(), image.height(), false);
        for (int y = 0; y < image.height(); y++)
            for (int x = 0; x < image.width(); x++) pixels.setPixel(x, y, image.argb()[y * image.width() + x]);
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "drasafen art " + id, pixels));
    }

    private static void release(Entry entry) {
        for (Identifier id : entry.textures.values())
            if (id != null) Minecraft.getInstance().getTextureManager().release(id);
        entry.textures.clear();
    }

    private static int[] raster(Discovery d, boolean tile) {
        if (d.art() != null) {
            try {
                return d.art().raster(tile);
            } catch (RuntimeException broken) {
                // A stored design that no longer rasterises falls back to the procedural art.
            }
        }
        return ProceduralArt.pixels(d, tile);
    }

    /** Rasters are square; the side is the square root of the pixel count (16 or 32). */
    private static Image square(int[] argb) {
        int side = (int) Math.sqrt(argb.length);
        return new Image(side, side, argb);
    }

    /**
     * The base and glow layers of the worn armor. A painted armor texture (128x128, ArmorPaint)
     * holds the base in its top 64 rows and the glowing pixels 64 rows lower. A square material
     * (ArmorTexture.merge), or the block raster when there is no armor texture at all, is repeated
     * once per 8-unit cell of the 64x32 layout, so each face shows it whole.
     */
    private static Image[] armorLayers(Discovery d) {
        String png = d.art() == null ? null : d.art().armorTexture();
        Image decoded = png == null ? null : decode(png);
        if (decoded != null && decoded.width() == 128 && decoded.height() == 128) {
            int half = 128 * 64;
            int[] base = new int[half], glow = new int[half];
            System.arraycopy(decoded.argb(), 0, base, 0, half);
            System.arraycopy(decoded.argb(), half, glow, 0, half);
            boolean lit = false;
            for (int pixel : glow) lit |= (pixel >>> 24) != 0;
            return new Image[]{new Image(128, 64, base), lit ? new Image(128, 64, glow) : null};
        }
        Image material = decoded != null && decoded.width() == decoded.height() ? decoded : square(raster(d, true));
        int side = material.width(), width = side * 8, height = side * 4;
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) out[y * width + x] = material.argb()[(y % side) * side + x % side];
        return new Image[]{new Image(width, height, out), null};
    }

    /** A Base64 PNG as ARGB pixels, or null when it does not decode. */
    private static Image decode(String png) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1
                    || image.getWidth() > 512 || image.getHeight() > 512) return null;
            int w = image.getWidth(), h = image.getHeight();
            return new Image(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException | IllegalArgumentException unreadable) {
            return null;
        }
    }

    /**
     * Bakes the design's armor cubes into model parts on the 128-unit cube texture, which
     * ArmorCubes paints at twice that resolution with a separate glow layer.
     */
    private static Worn worn(Entry entry, Discovery d) {
        if (d.art() == null || d.art().armorCubes() == null || d.art().armorCubes().isEmpty()) return null;
        List<ArmorCubes.Baked> baked;
        int[][] layers;
        try {
            baked = ArmorCubes.bake(d.art().armorCubes());
            layers = ArmorCubes.paint(d.art().armorCubes(), d.art().palette());
        } catch (RuntimeException unusable) {
            // Stored cubes that no longer fit the texture, or a palette they do not match, show
            // only the painted armor.
            return null;
        }
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        Map<String, PartDefinition> bones = new LinkedHashMap<>();
        int n = 0;
        for (ArmorCubes.Baked cube : baked) {
            PartDefinition bone = bones.computeIfAbsent(cube.bone(),
                    name -> root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO));
            // Each cube turns about its own pivot, relative to the bone it hangs on.
            bone.addOrReplaceChild("cube_" + n++, CubeListBuilder.create().texOffs(cube.u(), cube.v()).mirror(cube.mirror())
                            .addBox(cube.ox(), cube.oy(), cube.oz(), cube.w(), cube.h(), cube.d()),
                    PartPose.offsetAndRotation(cube.px(), cube.py(), cube.pz(), cube.pitch(), cube.yaw(), cube.roll()));
        }
        ModelPart model = LayerDefinition.create(mesh, ArmorCubes.UNITS, ArmorCubes.UNITS).bakeRoot();
        int size = ArmorCubes.PIXELS;
        Identifier texture = texture(entry, "cubes", () -> new Image(size, size, layers[0]));
        boolean lit = false;
        for (int pixel : layers[1]) lit |= pixel != 0;
        Identifier glow = lit ? texture(entry, "cubes_glow", () -> new Image(size, size, layers[1])) : null;
        return new Worn(texture, glow, List.copyOf(bones.keySet()), model);
    }

    /**
     * Walls wherever an opaque pixel meets a transparent one or the border. Pixel (x, y) of an n
     * by n raster covers x/n..(x+1)/n and, since the sprite's v runs downwards, 1-(y+1)/n..1-y/n.
     * Neighbouring edge pixels of one colour along the same line share one wall.
     */
    private static List<Edge> edges(Image image) {
        int n = image.width();
        int[] px = image.argb();
        float unit = 1f / n;
        List<Edge> out = new ArrayList<>();
        for (int direction = 0; direction < 4; direction++) {
            boolean vertical = direction < 2;
            // The neighbour that must be clear: left, right, above (image row - 1), below.
            int dx = direction == 0 ? -1 : direction == 1 ? 1 : 0, dy = direction == 2 ? -1 : direction == 3 ? 1 : 0;
            for (int line = 0; line < n; line++) {
                int start = -1, color = 0;
                for (int step = 0; step <= n; step++) {
                    int x = vertical ? line : step, y = vertical ? step : line;
                    boolean wall = step < n && opaque(px, n, x, y) && !opaque(px, n, x + dx, y + dy);
                    int here = wall ? 0xFF000000 | px[y * n + x] : 0;
                    if (start >= 0 && (!wall || here != color)) {
                        // Close the run start..step-1.
                        if (vertical) {
                            float at = (direction == 0 ? line : line + 1) * unit;
                            out.add(new Edge(direction, at, 1 - step * unit, at, 1 - start * unit, color));
                        } else {
                            float at = 1 - (direction == 2 ? line : line + 1) * unit;
                            out.add(new Edge(direction, start * unit, at, step * unit, at, color));
                        }
                        start = -1;
                    }
                    if (wall && start < 0) { start = step; color = here; }
                }
            }
        }
        return List.copyOf(out);
    }

    private static boolean opaque(int[] px, int n, int x, int y) {
        return x >= 0 && y >= 0 && x < n && y < n && (px[y * n + x] >>> 24) != 0;
    }

    private ArtCache() {}
}
