/*
 * Holds a design's palette, vector marks, pixel rows and model parts, validates them against fixed
 * limits, and rasterizes its 2D art. checked(family) tests the palette before the pixel rows and
 * marks, because those checks and the later color lookups index into it; it returns this so a call
 * can be chained. raster prefers authored pixel rows and falls back to marks drawn in list order,
 * so later marks overwrite earlier ones. Tile rendering fills empty pixels with palette entry 0,
 * while icon rendering leaves them as transparent zero.
 */
package dev.drasafen.core;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Code-drawn item artwork and/or voxel object model. */
public record VisualDesign(List<String> palette, List<Mark> icon, List<Mark> surface,
 List<Part> parts, List<String> rows, List<String> tileRows, String layout, String armorTexture,
 List<ArmorCubes.Cube> armorCubes, HeldFrame held) {
    /**
     * SIZE is the side of the mark canvas and the upper bound for texture coordinates;
     * MAX_MODEL_PARTS caps the parts list in checked.
     */
    public static final int SIZE = 32, MAX_MODEL_PARTS = 48;
    /**
     * Each shorter constructor delegates to the next longer one with null for the dropped trailing
     * component, so every path ends at the canonical constructor.
     */
    public VisualDesign(List<String> palette, List<Mark> icon, List<Mark> surface, List<Part> parts,
     List<String> rows, List<String> tileRows, String layout, String armorTexture, List<ArmorCubes.Cube> armorCubes) {
        this(palette, icon, surface, parts, rows, tileRows, layout, armorTexture, armorCubes, null);
    }

    public VisualDesign(List<String> palette, List<Mark> icon, List<Mark> surface, List<Part> parts,
     List<String> rows, List<String> tileRows, String layout, String armorTexture) {
        this(palette, icon, surface, parts, rows, tileRows, layout, armorTexture, null);
    }

    public VisualDesign(List<String> palette, List<Mark> icon, List<Mark> surface, List<Part> parts,
     List<String> rows, List<String> tileRows, String layout) { this(palette, icon, surface, parts, rows, tileRows, layout, null); }

    public VisualDesign(List<String> palette, List<Mark> icon, List<Mark> surface, List<Part> parts, List<String> rows,
     List<String> tileRows) { this(palette, icon, surface, parts, rows, tileRows, null); }

    /**
     * Points are flattened x,y pairs; width 0 fills a rect or ellipse, a larger width draws only
     * an outline that thick, and for lines it sets stroke thickness with a minimum of 1.
     */
    public record Mark(String op, int ink, List<Integer> points, int width) {}
    /**
     * A box at x,y,z with size w,h,d; parent is an index into the parts list, or -1 for none, and
     * pivot is the joint used when a parent is set.
     */
    public record Part(float x, float y, float z, float w, float h, float d, int ink,
     String role, List<Integer> uv, List<Integer> sideUv, String primitive, boolean emissive,
     int parent, List<Float> pivot, Integer face) {
        public Part(float x, float y, float z, float w, float h, float d, int ink,
         String role, List<Integer> uv, List<Integer> sideUv, String primitive, boolean emissive,
         int parent, List<Float> pivot) {
            this(x, y, z, w, h, d, ink, role, uv, sideUv, primitive, emissive, parent, pivot,
             null);
        }

        /**
         * These shorter forms default to no primitive, not emissive, parent -1 and no pivot, which
         * passes checked only outside the model layout.
         */
        public Part(float x, float y, float z, float w, float h, float d, int ink,
         String role, List<Integer> uv, List<Integer> sideUv) {
            this(x, y, z, w, h, d, ink, role, uv, sideUv, null, false, -1, null);
        }

        public Part(float x, float y, float z, float w, float h, float d, int ink,
         String role, List<Integer> uv, List<Integer> sideUv, String primitive,
         boolean emissive) {
            this(x, y, z, w, h, d, ink, role, uv, sideUv, primitive, emissive, -1, null);
        }
        /**
         * An unset face counts as 4; checked accepts 0 through 5.
         */
        public int planeFace() { return face == null ? 4 : face; }
    }

    /**
     * The model layout turns on the stricter primitive, texture and hierarchy checks in checked.
     */
    public boolean model() { return "model".equals(layout); }

    /** Returns a copy that uses the given held frame. */
    public VisualDesign withHeld(HeldFrame frame) {
        return new VisualDesign(palette, icon, surface, parts, rows, tileRows, layout,
         armorTexture, armorCubes, frame);
    }

    public VisualDesign checked(String family) {
        if (held != null) held.checked();
        // 64 * 1024 is a 65536-character limit.
        if (armorTexture != null && armorTexture.length() > 64 * 1024)
            throw new IllegalArgumentException("Armor texture is too large");
        if (armorCubes != null && palette != null) ArmorCubes.checkStored(armorCubes, palette.size());
        if (palette == null || palette.size() < 3 || palette.size() > 16 || palette.stream()
         .anyMatch(c -> c == null || !c.matches("#[0-9a-fA-F]{6}")))
            throw new IllegalArgumentException("Art palette needs 3–16 RGB colors");
        // The icon may be empty only when pixel rows supply the art instead; the surface may
        // always be empty.
        checkRows(rows); checkRows(tileRows); checkMarks(icon, rows != null && !rows.isEmpty());
        checkMarks(surface, true);
        if (parts == null || parts.size() > MAX_MODEL_PARTS)
            throw new IllegalArgumentException("Too many model parts (maximum " + MAX_MODEL_PARTS + ")");
        for (var part : parts) {
            // Parts must fit a 16-unit floor with 0.001 slack for float rounding, and may rise to
            // 24 units unless the family is block. Example: x=10, w=6 ends at 16 and passes, while
            // w=6.01 ends at 16.01 and fails.
            if (part == null || part.x < 0 || part.z < 0 || part.y < 0 || part.w <= 0
             || part.h <= 0 || part.d <= 0 || part.x + part.w > 16.001f
             || part.z + part.d > 16.001f || part.y + part.h >
             (family.equals("block") ? 16.001f : 24.001f)
             || part.ink < 0 || part.ink >= palette.size()
             || !Set.of("fixed","head","left","right").contains(part.role))
                throw new IllegalArgumentException("Invalid model part");
        }
        for (var part : parts) {
            checkUv(part.uv); checkUv(part.sideUv);
            // In the model layout every part needs a box, cross or plane primitive, a main texture
            // rectangle and a face index from 0 to 5.
            if (model() && (!Set.of("box","cross","plane").contains(part.primitive)
             || part.uv == null || part.planeFace() < 0 || part.planeFace() > 5))
                throw new IllegalArgumentException("Invalid model face");
        }
        if (model()) {
            for (int n = 0; n < parts.size(); n++) {
                var p = parts.get(n);
                // Requiring parent to be -1 or an earlier index keeps the hierarchy free of cycles
                // and lets parents be handled before their children; a parented part also needs a
                // pivot of three finite numbers.
                if (p.parent < -1 || p.parent >= n || (p.parent >= 0 && p.pivot == null)
                 || (p.pivot != null && (p.pivot.size() != 3 || p.pivot.stream().anyMatch(
                 v -> v == null || !Float.isFinite(v)))))
                    throw new IllegalArgumentException(
                     "Model parts need an earlier parent and a finite joint");
            }
        }
        // Block and robot families need at least one part, while other families may have none.
        if ((family.equals("block") || family.equals("robot")) && parts.isEmpty())
            throw new IllegalArgumentException("A placed object needs model geometry");
        return this;
    }

    private static void checkUv(List<Integer> uv) {
        // Four coordinates from 0 to SIZE inclusive, so a rectangle can reach the far edge at 32.
        if (uv != null && (uv.size() != 4 || uv.stream().anyMatch(
         n -> n == null || n < 0 || n > SIZE)))
            throw new IllegalArgumentException("Invalid texture coordinates");
    }
    private void checkRows(List<String> a) {
        if (a == null || a.isEmpty()) return;
        // Art must be square: 16 or 32 rows, each exactly as long as the row count.
        if (a.size() != 16 && a.size() != SIZE)
            throw new IllegalArgumentException("Pixel art must be 16 or 32 pixels square");
        for (String r : a) {
            if (r == null || r.length() != a.size()) throw new IllegalArgumentException("Invalid pixel row");
            // Each character is '.' for empty or a hex digit below the palette size; with 5 colors
            // only '0' to '4' pass.
            for (char c : r.toCharArray()) if (c != '.' && (Character.digit(c, 16) < 0 ||
             Character.digit(c, 16) >= palette.size())) throw new IllegalArgumentException("Unknown palette entry");
        }
    }
    private void checkMarks(List<Mark> marks, boolean emptyAllowed) {
        // Between 0 and 40 marks are allowed.
        if (marks == null || marks.size() > 40 || (!emptyAllowed && marks.isEmpty()))
            throw new IllegalArgumentException("Invalid drawing layer count");
        for (var m : marks) {
            // Coordinates are pixel indexes 0 to 31, and the even count of 4 to 32 gives 2 to 16
            // points.
            if (m == null || !Set.of("rect", "ellipse", "poly", "line").contains(m.op)
             || m.ink < 0 || m.ink >= palette.size() || m.width < 0 || m.width > 8
             || m.points == null || m.points.size() < 4 || m.points.size() > 32
             || m.points.size() % 2 != 0 || m.points.stream().anyMatch(
             p -> p == null || p < 0 || p >= SIZE))
                throw new IllegalArgumentException("Invalid drawing command");
            if ((m.op.equals("rect") || m.op.equals("ellipse")) && m.points.size() != 4)
                throw new IllegalArgumentException("Bounds need four coordinates");
            if (m.op.equals("poly") && m.points.size() < 6)
                throw new IllegalArgumentException("A polygon needs three points");
        }
    }
    /**
     * Parses "#rrggbb" as hex and forces full alpha; "#ff8000" becomes 0xffff8000.
     */
    public int color(int i) { return 0xff000000 | Integer.parseInt(palette.get(i).substring(1), 16); }
    public boolean hasTile() { return (tileRows != null && !tileRows.isEmpty()) || (surface != null && !surface.isEmpty()); }

    /** Renders authored pixels or marks into a square ARGB raster. */
    public int[] raster(boolean tile) {
        var rows = tile ? tileRows : this.rows;
        if (rows != null && !rows.isEmpty()) {
            int n = rows.size(), out[] = new int[n * n];
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                char c = rows.get(y).charAt(x);
                // An empty pixel becomes palette entry 0 in a tile and transparent zero in an
                // icon.
                out[y * n + x] = c == '.' ? tile ? color(0) : 0 : color(Character.digit(c, 16));
            }
            return out;
        }
        int[] out = new int[SIZE * SIZE];
        if (tile) Arrays.fill(out, color(0));
        var marks = tile ? surface : icon; if (marks == null) return out;
        // Every pixel is tested against every mark, so a later mark paints over an earlier one.
        for (var m : marks)
            for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++)
                if (covers(m, x, y)) out[y * SIZE + x] = color(m.ink);
        return out;
    }
    private static boolean covers(Mark m, double x, double y) {
        // The bounding box from the first two points is used only by rect and ellipse, and works
        // whichever corner comes first.
        var p = m.points; double x0 = Math.min(p.get(0), p.get(2)), x1 = Math.max(p.get(0), p.get(2));
        double y0 = Math.min(p.get(1), p.get(3)), y1 = Math.max(p.get(1), p.get(3));
        return switch (m.op) {
            // Bounds are inclusive; with x0=2, x1=9 and width 2, columns 2, 3, 8 and 9 form the
            // border.
            case "rect" -> x >= x0 && x <= x1 && y >= y0 && y <= y1 && (m.width == 0 ||
             x < x0 + m.width || x > x1 - m.width || y < y0 + m.width || y > y1 - m.width);
            case "ellipse" -> {
                // Radii add 1 so the ellipse spans whole pixels; v is the normalized squared
                // distance, and a nonzero width cuts out an inner ellipse. With rx=ry=4 and width
                // 1, inner is 0.75² = 0.5625, leaving a ring between 0.5625 and 1.
                double rx = (x1 - x0 + 1) / 2, ry = (y1 - y0 + 1) / 2, cx = (x0 + x1) / 2,
                       cy = (y0 + y1) / 2, v = (x - cx) * (x - cx) / (rx * rx) + (y - cy) * (y - cy) / (ry * ry),
                       inner = m.width == 0 ? -1 : Math.pow(Math.max(0, 1 - m.width / Math.min(rx, ry)), 2);
                yield v <= 1 && v >= inner;
            }
            case "poly" -> inside(p, x, y);
            // Consecutive points form a polyline; a pixel is drawn if it lies within half the
            // stroke width of any segment, so widths 0 and 1 both give 0.5.
            case "line" -> { boolean v = false; double th = Math.max(1, m.width) * .5;
                for (int i = 0; i < p.size() - 2; i += 2) if (distance(x, y, p.get(i), p.get(i+1),
                 p.get(i+2), p.get(i+3)) <= th) { v = true; break; }
                yield v;
            }
            default -> false;
        };
    }
    private static boolean inside(List<Integer> p, double x, double y) {
        // Even-odd ray casting, with j starting at the last vertex to close the shape; points
        // within 0.35 of any edge also count as inside, so thin edges still draw.
        boolean v = false; int n = p.size() / 2; for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = p.get(i*2), yi = p.get(i*2+1), xj = p.get(j*2), yj = p.get(j*2+1);
            if (distance(x, y, xi, yi, xj, yj) < .35) return true;
            if (((yi > y) != (yj > y)) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) v = !v;
        } return v;
    }
    private static double distance(double x, double y, double ax, double ay, double bx, double by) {
        // Projects the point onto the segment with t clamped to 0..1; a zero-length segment uses
        // t=0, which measures to the endpoint.
        double dx = bx - ax, dy = by - ay,
         t = dx * dx + dy * dy == 0 ? 0 : Math.clamp(((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy), 0, 1);
        return Math.hypot(x - ax - t * dx, y - ay - t * dy);
    }
}
