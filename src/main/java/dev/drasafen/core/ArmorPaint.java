/*
 * Checks a model's per-face palette rows for one armor slot and then paints them into a 128×128
 * ARGB texture encoded as PNG. `checked` tests the faces against `required(slot)`, the widths and
 * heights in `SIZE` and the palette size, and returns the same record. `png` does none of these
 * checks and assumes they have already passed: it looks up the faces by name, reads the first and
 * last rows of the front faces, and indexes the palette with each digit. `body`, `put`, `repeat`
 * and `columns` place each face at fixed pixel offsets, optionally mirrored and darkened, and copy
 * glowing indices 64 rows lower.
 */
package dev.drasafen.core;

import java.util.List;
import java.util.Map;

/**
 * The exact pixel spec the model paints for a piece of creative armor.
 *
 * <p>For each body part the model supplies the colours of that part's visible
 * faces, as rows of single-hex-digit palette indices ({@code .} = clear). The
 * faces are assembled into a 128×128 texture at fixed offsets.
 *
 * <p>Optional {@code glow} lists palette indices whose pixels are also copied,
 * unshaded, 64 rows lower on the same texture.
 */
public record ArmorPaint(List<Face> faces, List<Integer> glow,
                         List<ArmorCubes.Cube> cubes) {

    /**
     * One painted face — {@code "<part>_<side>"} — a list of hex rows.
     */
    public record Face(String face, List<String> rows) {
    }

    /**
     * Pixel size (width, height) of each face.
     */
    static final Map<String, int[]> SIZE = Map.ofEntries(
            Map.entry("head_front", new int[]{16, 16}), Map.entry("head_side", new int[]{16, 16}),
            Map.entry("head_back", new int[]{16, 16}), Map.entry("head_top", new int[]{16, 16}),
            Map.entry("body_front", new int[]{16, 24}), Map.entry("body_back", new int[]{16, 24}),
            Map.entry("body_side", new int[]{8, 24}),
            Map.entry("arm_outer", new int[]{8, 24}), Map.entry("arm_front", new int[]{8, 24}),
            Map.entry("arm_back", new int[]{8, 24}), Map.entry("arm_top", new int[]{8, 8}),
            Map.entry("waist_front", new int[]{16, 24}), Map.entry("waist_back", new int[]{16, 24}),
            Map.entry("leg_front", new int[]{8, 24}), Map.entry("leg_side", new int[]{8, 24}),
            Map.entry("leg_back", new int[]{8, 24}),
            Map.entry("boot_front", new int[]{8, 24}), Map.entry("boot_side", new int[]{8, 24}),
            Map.entry("boot_back", new int[]{8, 24}));

    /**
     * The visible faces required for a slot.
     */
    public static List<String> required(String slot) {
        // A slot other than head, chest or legs falls through to the three boot faces, so the
        // lists hold 4, 7, 5 and 3 faces. A null slot throws, because a Java string switch rejects
        // null.
        return switch (slot) {
            case "head" -> List.of("head_front", "head_side", "head_back", "head_top");
            case "chest" -> List.of("body_front", "body_back", "body_side",
                    "arm_outer", "arm_front", "arm_back", "arm_top");
            case "legs" -> List.of("waist_front", "waist_back",
                    "leg_front", "leg_side", "leg_back");
            default -> List.of("boot_front", "boot_side", "boot_back");
        };
    }

    /**
     * Validate against the slot + palette size and return the checked paint.
     */
    public ArmorPaint checked(String slot, int colors) {
        // Only faces is mandatory; a null glow is accepted below and means that nothing glows.
        if (faces == null) {
            throw new IllegalArgumentException("armor.faces is required for armor");
        }
        // Each valid face is removed from this ordered copy, so whatever is left at the end names
        // the missing faces in required order. A face listed twice passes both times, because
        // removing it again has no effect.
        var need = new java.util.LinkedHashSet<>(required(slot));
        for (var f : faces) {
            var size = SIZE.get(f.face());
            // The SIZE lookup rejects unknown names, and the contains test rejects real faces from
            // another slot, for example head_front sent for chest armor.
            if (size == null || !required(slot).contains(f.face())) {
                throw new IllegalArgumentException("Face " + f.face()
                        + " does not belong to " + slot + " armor; paint exactly "
                        + required(slot));
            }
            // SIZE stores {width, height}, so size[1] is the row count and size[0] the characters
            // per row; body_side must be 24 rows of 8.
            if (f.rows() == null || f.rows().size() != size[1]) {
                throw new IllegalArgumentException("Face " + f.face() + " needs "
                        + size[1] + " rows of " + size[0] + " characters");
            }
            for (var row : f.rows()) {
                if (row.length() != size[0]) {
                    throw new IllegalArgumentException("Face " + f.face()
                            + " rows must be " + size[0] + " characters wide");
                }
                for (var c : row.toCharArray()) {
                    // Character.digit accepts 0-9 and a-f in either case. With colors = 12, the
                    // digits 0 through b pass, while c (12) and any non-hex character are
                    // rejected.
                    if (c != '.' && (Character.digit(c, 16) < 0
                            || Character.digit(c, 16) >= colors)) {
                        throw new IllegalArgumentException("Face " + f.face()
                                + " uses an unknown palette index '" + c + "'");
                    }
                }
            }
            need.remove(f.face());
        }
        // Missing faces are reported only after every supplied face has been checked, so a bad
        // face is reported before an incomplete set.
        if (!need.isEmpty()) {
            throw new IllegalArgumentException(slot + " armor is missing faces " + need);
        }
        if (glow != null) {
            for (var g : glow) {
                if (g < 0 || g >= colors) {
                    throw new IllegalArgumentException("glow lists palette indices 0.." + (colors - 1));
                }
            }
        }
        return this;
    }

    /**
     * Compose the painted slot into a texture (PNG bytes); when glow is given,
     * the glowing pixels are repeated unshaded 64 rows lower.
     *
     * @param hex single-digit-index palette lookup, index &rarr; {@code "#RRGGBB"}
     */
    public byte[] png(String slot, List<String> hex) {
        // Dropping the leading '#' and ORing in 0xFF000000 makes each colour opaque, so "#336699"
        // becomes 0xFF336699; the list position is the digit used in the rows.
        var palette = hex.stream().mapToInt(c -> 0xFF000000
                | Integer.parseInt(c.substring(1), 16)).toArray();
        var glowSet = new java.util.HashSet<>(glow == null ? List.<Integer>of() : glow);
        // A new TYPE_INT_ARGB image starts fully transparent, so clear '.' pixels and unpainted
        // areas stay see-through.
        var img = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // index faces by name
        var by = new java.util.HashMap<String, List<String>>();
        // If a face name appears twice, the later entry replaces the earlier one here.
        for (var f : faces) {
            by.put(f.face(), f.rows());
        }
        switch (slot) {
            case "head" -> {
                // The head strip at y 16 is side, front, mirrored side and back at x 0, 16, 32 and
                // 48. The top face is drawn again at (32,0) at 0.7 brightness to serve as the
                // underside.
                put(img, by.get("head_side"), 0, 16, false, palette, glowSet, 1.0);
                put(img, by.get("head_front"), 16, 16, false, palette, glowSet, 1.0);
                put(img, by.get("head_side"), 32, 16, true, palette, glowSet, 1.0);
                put(img, by.get("head_back"), 48, 16, false, palette, glowSet, 1.0);
                put(img, by.get("head_top"), 16, 0, false, palette, glowSet, 1.0);
                put(img, by.get("head_top"), 32, 0, false, palette, glowSet, 0.7);
            }
            case "chest" -> {
                body(img, by.get("body_front"), by.get("body_back"), by.get("body_side"),
                        palette, glowSet);
                put(img, by.get("arm_outer"), 80, 40, false, palette, glowSet, 1.0);
                put(img, by.get("arm_front"), 88, 40, false, palette, glowSet, 1.0);
                // The inner arm side reuses arm_outer, mirrored and darkened to 0.75, because no
                // separate inner face exists.
                put(img, by.get("arm_outer"), 96, 40, true, palette, glowSet, 0.75);
                put(img, by.get("arm_back"), 104, 40, false, palette, glowSet, 1.0);
                put(img, by.get("arm_top"), 88, 32, false, palette, glowSet, 1.0);
                put(img, by.get("arm_top"), 96, 32, false, palette, glowSet, 0.7);
            }
            default -> { // legs (pants) and boots
                // There is no waist side face, so the first 8 columns of waist_front stand in for
                // the side in the body layout.
                var pants = slot.equals("legs");
                if (pants) {
                    body(img, by.get("waist_front"), by.get("waist_back"),
                            columns(by.get("waist_front"), 0, 8), palette, glowSet);
                }
                var front = by.get(pants ? "leg_front" : "boot_front");
                var side = by.get(pants ? "leg_side" : "boot_side");
                var back = by.get(pants ? "leg_back" : "boot_back");
                // The leg or boot strip is side, front, mirrored side and back at x 0, 8, 16 and
                // 24 on row 40, with the inner side shaded to 0.8.
                put(img, side, 0, 40, false, palette, glowSet, 1.0);
                put(img, front, 8, 40, false, palette, glowSet, 1.0);
                put(img, side, 16, 40, true, palette, glowSet, 0.8);
                put(img, back, 24, 40, false, palette, glowSet, 1.0);
                // The 8-wide front's first row, copied 8 times, forms an 8×8 top; its last row,
                // copied 8 times and darkened to 0.7, forms the bottom at (16,32).
                put(img, repeat(front.get(0), 8), 8, 32, false, palette, glowSet, 1.0);
                put(img, repeat(front.get(front.size() - 1), 8), 16, 32, false, palette, glowSet, 0.7);
            }
        }
        try {
            var out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // IOException is checked, so it is wrapped in an unchecked exception to keep png's
            // signature free of throws.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The shared body/waist layout: side, front, mirrored side, back, then top
     * and bottom built from the front's first and last rows.
     */
    private static void body(java.awt.image.BufferedImage img, List<String> front,
                             List<String> back, List<String> side, int[] palette,
                             java.util.Set<Integer> glow) {
        // The front is 16 pixels wide and spans x 40 to 55, so the mirrored side starts at 56 and
        // the back at 64.
        put(img, side, 32, 40, false, palette, glow, 1.0);
        put(img, front, 40, 40, false, palette, glow, 1.0);
        put(img, side, 56, 40, true, palette, glow, 1.0);
        put(img, back, 64, 40, false, palette, glow, 1.0);
        // These are 16×8 blocks: the top at (40,32) and the bottom, 0.7 darker, at (56,32), each
        // repeating one edge row of the front.
        put(img, repeat(front.get(0), 8), 40, 32, false, palette, glow, 1.0);
        put(img, repeat(front.get(front.size() - 1), 8), 56, 32, false, palette, glow, 0.7);
    }

    private static List<String> repeat(String row, int times) {
        // nCopies returns an immutable list holding the same string `times` times, which is enough
        // because put only reads the rows.
        return java.util.Collections.nCopies(times, row);
    }

    private static List<String> columns(List<String> rows, int from, int width) {
        // Math.min clips a short row instead of throwing, so a 16-character row with from 0 and
        // width 8 yields characters 0 to 7.
        return rows.stream().map(r -> r.substring(from, Math.min(r.length(), from + width))).toList();
    }

    /**
     * Paint one face's rows at (x0,y0), optionally mirrored and shaded; glowing
     * pixels are also written unshaded 64 rows lower.
     */
    private static void put(java.awt.image.BufferedImage img, List<String> rows, int x0,
                            int y0, boolean mirror, int[] palette, java.util.Set<Integer> glow, double tint) {
        // A null face writes nothing, leaving that area transparent.
        if (rows == null) {
            return;
        }
        for (var y = 0; y < rows.size(); y++) {
            var row = rows.get(y);
            for (var x = 0; x < row.length(); x++) {
                // When mirrored, x = 0 reads the row's last character, so the face is flipped left
                // to right.
                var c = row.charAt(mirror ? row.length() - 1 - x : x);
                if (c == '.') {
                    continue;
                }
                var index = Character.digit(c, 16);
                // Darken each channel by the face's shade factor.
                var base = palette[index];
                int pixel;
                // Each channel is scaled and then truncated by the int cast, so a red of 255 at
                // tint 0.7 becomes 178; alpha is forced back to opaque.
                if (tint < 1.0) {
                    var tr = (int) (((base >> 16) & 0xFF) * tint);
                    var tg = (int) (((base >> 8) & 0xFF) * tint);
                    var tb = (int) ((base & 0xFF) * tint);
                    pixel = 0xFF000000 | (tr << 16) | (tg << 8) | tb;
                } else {
                    pixel = base;
                }
                img.setRGB(x0 + x, y0 + y, pixel);
                // The glow copy uses the unshaded palette colour. Painted faces reach at most row
                // 63, so the copy lands between rows 64 and 127 and stays inside the 128-pixel
                // image.
                if (glow.contains(index)) {
                    img.setRGB(x0 + x, y0 + y + 64, palette[index]);
                }
            }
        }
    }
}
