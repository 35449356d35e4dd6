/*
 * Checks, packs, bakes and paints box-shaped armor cubes attached to body bones. checked turns raw
 * cubes into normalized copies for a slot, and it fails early if they do not fit on the texture.
 * checkStored only re-checks shape and ranges. bake and paint each call layout on the same list,
 * so every baked box and its painted texels agree on one UV origin. bake turns arm and leg cubes
 * into left and right boxes. paint produces a color layer and a glow layer, driven by the glow
 * flags that checked derives from the palette.
 */
package dev.drasafen.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ArmorCubes {
/** Cubes are packed on a 128x128 unit texture that is painted at twice that resolution. */
public static final int UNITS = 128, SCALE = 2, PIXELS = 256;
/**
 * Cap on the input list size for checked and checkStored; bake can emit more boxes than this
 * because limbs and mirrored cubes are doubled.
 */
public static final int MAX = 56;
public static final List<String> PATTERNS = List.of("plate", "trimmed", "ribbed", "crystal", "flat");
public static final List<String> BONES = List.of("head", "body", "arm", "leg");

/** One armor cube in model units, attached to a bone. */
public record Cube(String name, String bone, List<Double> from, List<Double> size,
				   List<Double> pivot, List<Double> rotation, boolean mirror, int color,
				   int trim, String pattern, boolean glow, Boolean trimGlow) {
	/**
	 * trimGlow is a nullable Boolean, and null reads as false.
	 */
	boolean litTrim() { return trimGlow != null && trimGlow; }
}

/** One concrete box after splitting mirrored limbs into left/right parts. */
public record Baked(String bone, float ox, float oy, float oz, float w, float h, float d,
					float px, float py, float pz, float pitch, float yaw, float roll,
					int u, int v, boolean mirror) {}

/**
 * Any slot other than head, chest or legs, such as feet, falls to the leg bone.
 */
public static List<String> bones(String slot) {
	return switch (slot) {
		case "head" -> List.of("head");
		case "chest" -> List.of("body", "arm");
		case "legs" -> List.of("body", "leg");
		default -> List.of("leg");
	};
}

/**
 * Returns normalized copies or throws IllegalArgumentException at the first bad cube, naming its
 * index and name. Sizes snap to 0.5, coordinates round to 0.01, names are cut to 32 characters,
 * limb mirror flags are cleared and glow flags are recomputed from the glowing palette indices.
 */
public static List<Cube> checked(List<Cube> cubes, String slot, int colors, Collection<Integer> glowing) {
	if (cubes == null) {
		throw new IllegalArgumentException("armor.cubes is required; use an empty list for a painted or close-fitting design");
	}
	if (cubes.size() > MAX) {
		throw new IllegalArgumentException("At most " + MAX + " cubes per armor piece");
	}
	List<String> allowed = bones(slot);
	List<Cube> out = new ArrayList<>();
	for (int n = 0; n < cubes.size(); n++) {
		Cube c = cubes.get(n);
		if (c == null) {
			throw new IllegalArgumentException("Cube " + n + " is null");
		}
		String label = "Cube " + n + (c.name() == null ? "" : " '" + c.name() + "'");
		if (c.bone() == null || !allowed.contains(c.bone())) {
			throw new IllegalArgumentException(label + " uses bone " + c.bone()
				+ "; " + slot + " armor may use " + allowed);
		}
		double[] from = triple(c.from(), label + " from");
		double[] size = triple(c.size(), label + " size");
		double[] pivot = triple(c.pivot(), label + " pivot");
		double[] rotation = triple(c.rotation(), label + " rotation");
		for (int i = 0; i < 3; i++) {
			// Rounding happens before the range check, so a size of 0.3 becomes 0.5 and passes,
			// while 0.2 rounds to 0 and fails.
			size[i] = Math.round(size[i] * 2.0) / 2.0;
			if (size[i] < 0.5 || size[i] > 16.0) {
				throw new IllegalArgumentException(label + " size must be 0.5..16 in steps of 0.5");
			}
			if (Math.abs(from[i]) > 24.0 || Math.abs(pivot[i]) > 24.0) {
				throw new IllegalArgumentException(label + " lies too far from its bone (coordinates are within -24..24)");
			}
			if (Math.abs(rotation[i]) > 75.0) {
				throw new IllegalArgumentException(label + " rotation is limited to -75..75 degrees");
			}
		}
		// colors is the palette size; with zero colors every cube fails here.
		if (c.color() < 0 || c.color() >= colors) {
			throw new IllegalArgumentException(label + " color must be a palette index 0.." + (colors - 1));
		}
		// A trim of -1 means the cube has no trim color.
		if (c.trim() < -1 || c.trim() >= colors) {
			throw new IllegalArgumentException(label + " trim must be a palette index or -1");
		}
		if (c.pattern() == null || !PATTERNS.contains(c.pattern())) {
			throw new IllegalArgumentException(label + " pattern must be one of " + PATTERNS);
		}
		// bake always splits arm and leg cubes into left and right copies, so the mirror flag only
		// matters for head and body.
		boolean limb = c.bone().equals("arm") || c.bone().equals("leg");
		if (c.mirror() && !limb && from[0] < -0.01) {
			throw new IllegalArgumentException(label + " has mirror=true but starts at x=" + from[0]
				+ "; mirrored cubes lie on the left half (from x >= 0), the engine copies them to the right");
		}
		// Reject cubes hidden inside the shell.
		float[] shell = shell(slot, c.bone());
		// bounds gives the axis-aligned box of the rotated cube. With the head shell -5..5 on each
		// axis, an unrotated cube from (-4,0,-4) of size 2 fits inside and is rejected.
		float[] box = bounds(from, size, pivot, rotation);
		boolean inside = box[0] >= shell[0] - 0.01 && box[1] >= shell[1] - 0.01 && box[2] >= shell[2] - 0.01
			&& box[3] <= shell[3] + 0.01 && box[4] <= shell[4] + 0.01 && box[5] <= shell[5] + 0.01;
		if (inside) {
			throw new IllegalArgumentException(label + " lies entirely inside the " + c.bone()
				+ " shell (x " + num(shell[0]) + ".." + num(shell[3]) + ", y " + num(shell[1]) + ".." + num(shell[4])
				+ ", z " + num(shell[2]) + ".." + num(shell[5]) + ") and would be invisible; make it stick out of the shell");
		}
		// Per axis, the separation is negative when the box overlaps the shell on that axis.
		// Starting at 0 keeps an overlapping cube's gap at 0. For a box spanning x 6..8 beside a
		// shell ending at x 5, the gap is 1.
		double gap = 0;
		for (int i = 0; i < 3; i++) {
			gap = Math.max(gap, Math.max(shell[i] - box[i + 3], box[i] - shell[i + 3]));
		}
		// Cubes may leave the shell, but not by more than 12 units.
		if (gap > 12.0) {
			throw new IllegalArgumentException(label + " floats " + num((float) gap)
				+ " units away from the shell; attach it to the shell or to another cube");
		}
		// Any trimGlow on the input is ignored and recomputed, so it is true only when a trim is
		// set and its palette index glows.
		out.add(new Cube(c.name() == null ? null : (c.name().length() > 32 ? c.name().substring(0, 32) : c.name()),
			c.bone(), list(from), list(size), list(pivot), list(rotation), !limb && c.mirror(),
			c.color(), c.trim(), c.pattern(),
			c.glow() || glowing.contains(c.color()),
			c.trim() >= 0 && glowing.contains(c.trim())));
	}
	// Fails early when the cubes do not fit on the texture.
	layout(out);
	// The caller gets an unmodifiable list.
	return List.copyOf(out);
}

/**
 * Revalidates data that has already been stored. Only shape and range invariants are checked,
 * not the shell placement rules.
 */
public static void checkStored(List<Cube> cubes, int colors) {
	// Bones are checked against all of BONES, not the slot, and sizes are not re-snapped, so a
	// stored size of 0.3 fails here.
	if (cubes.size() > MAX) {
		throw new IllegalArgumentException("Too many armor cubes");
	}
	for (Cube c : cubes) {
		if (c == null || !BONES.contains(c.bone()) || c.color() < 0 || c.color() >= colors
			|| c.trim() < -1 || c.trim() >= colors || !PATTERNS.contains(c.pattern())) {
			throw new IllegalArgumentException("Invalid armor cube");
		}
		double[] from = triple(c.from(), "from");
		double[] size = triple(c.size(), "size");
		double[] pivot = triple(c.pivot(), "pivot");
		double[] rotation = triple(c.rotation(), "rotation");
		for (int i = 0; i < 3; i++) {
			if (size[i] < 0.5 || size[i] > 16.0 || Math.abs(from[i]) > 24.0
				|| Math.abs(pivot[i]) > 24.0 || Math.abs(rotation[i]) > 75.0) {
				throw new IllegalArgumentException("Invalid armor cube");
			}
		}
	}
}

/**
 * Shelf packer on the 128-unit texture, tallest cubes first. Mirrored copies share their cube's UV box.
 */
public static int[][] layout(List<Cube> cubes) {
	// Each cube gets a footprint in texture units for its unfolded box: width 2·(x+z) and height
	// z+y. Size (4,6,2) gives 12 by 8.
	int n = cubes.size();
	int[][] uv = new int[n][2];
	int[] w = new int[n], h = new int[n];
	Integer[] order = new Integer[n];
	for (int i = 0; i < n; i++) {
		List<Double> s = cubes.get(i).size();
		w[i] = (int) Math.ceil(SCALE * (s.get(0) + s.get(2)));
		h[i] = (int) Math.ceil(s.get(2) + s.get(1));
		order[i] = i;
	}
	// Tallest cubes go first, so the first cube on each shelf sets its height. Arrays.sort on
	// objects is stable, so cubes of equal height keep their list order.
	Arrays.sort(order, (a, b) -> h[b] - h[a]);
	int x = 0, y = 0, row = 0;
	for (int i : order) {
		// The error names the cube's list index, not its place in the packing order.
		if (w[i] > UNITS) {
			throw new IllegalArgumentException("Cube " + i + " is too large for the armor texture");
		}
		// A cube that would cross the right edge starts a new shelf below the tallest cube of the
		// current one.
		if (x + w[i] > UNITS) {
			x = 0;
			y += row;
			row = 0;
		}
		// Packing stops once a shelf would pass the bottom edge of the 128-unit texture.
		if (y + h[i] > UNITS) {
			throw new IllegalArgumentException("The cubes need more texture area than one armor piece has; use fewer or smaller cubes");
		}
		uv[i][0] = x;
		uv[i][1] = y;
		x += w[i];
		row = Math.max(row, h[i]);
	}
	return uv;
}

/**
 * Emits boxes in input order. Each arm or leg cube yields a left box and a mirrored right box. A
 * head or body cube yields one box, plus a mirrored copy when its mirror flag is set. Every copy
 * shares its cube's UV origin.
 */
public static List<Baked> bake(List<Cube> cubes) {
	int[][] uv = layout(cubes);
	List<Baked> out = new ArrayList<>();
	for (int i = 0; i < cubes.size(); i++) {
		Cube c = cubes.get(i);
		switch (c.bone()) {
			case "arm" -> {
				out.add(baked(c, "left_arm", uv[i], false));
				out.add(baked(c, "right_arm", uv[i], true));
			}
			case "leg" -> {
				out.add(baked(c, "left_leg", uv[i], false));
				out.add(baked(c, "right_leg", uv[i], true));
			}
			default -> {
				out.add(baked(c, c.bone(), uv[i], false));
				if (c.mirror()) {
					out.add(baked(c, c.bone(), uv[i], true));
				}
			}
		}
	}
	return out;
}

/**
 * Mirroring reflects the box across x = 0. A cube from x 1 with width 3 becomes -4..-1, and
 * negating the pivot x, yaw and roll keeps the rotation reflected too.
 */
private static Baked baked(Cube c, String bone, int[] uv, boolean mirror) {
	float x = f(c.from(), 0), y = f(c.from(), 1), z = f(c.from(), 2);
	float w = f(c.size(), 0), h = f(c.size(), 1), d = f(c.size(), 2);
	float px = f(c.pivot(), 0), py = f(c.pivot(), 1), pz = f(c.pivot(), 2);
	float rx = f(c.rotation(), 0), ry = f(c.rotation(), 1), rz = f(c.rotation(), 2);
	if (mirror) {
		x = -(x + w);
		px = -px;
		ry = -ry;
		rz = -rz;
	}
	// Box origin relative to the pivot, with the Y and Z axes flipped.
	return new Baked(bone, x - px, py - y - h, pz - z - d, w, h, d,
		px, -py, -pz, (float) Math.toRadians(rx), (float) -Math.toRadians(ry), (float) -Math.toRadians(rz),
		uv[0], uv[1], mirror);
}

/** Returns the color layer and a separate glow layer, both sized 256x256. */
public static int[][] paint(List<Cube> cubes, List<String> palette) {
	// Each palette entry is parsed as hex after its first character, with alpha forced opaque, so
	// "#ff8800" becomes 0xffff8800.
	int[] colors = palette.stream()
		.mapToInt(hex -> 0xff000000 | Integer.parseInt(hex.substring(1), 16)).toArray();
	// Uses the same packing as bake, so texels land where the baked boxes sample them.
	int[][] uv = layout(cubes);
	int[] base = new int[PIXELS * PIXELS], glow = new int[PIXELS * PIXELS];
	for (int i = 0; i < cubes.size(); i++) {
		Cube c = cubes.get(i);
		// Unit sizes become pixels at SCALE. Faces are laid out as the usual box net: top and
		// bottom in the first d rows, and the four sides in a row beneath them.
		int w = px(f(c.size(), 0)), h = px(f(c.size(), 1)), d = px(f(c.size(), 2));
		int u = uv[i][0] * SCALE, v = uv[i][1] * SCALE;
		int body = colors[c.color()];
		// -1 marks a missing trim color and is only read when trim >= 0.
		int trim = c.trim() < 0 ? -1 : colors[c.trim()];
		face(base, glow, u + d, v, w, d, 1.10, body, trim, c, i);     // top
		face(base, glow, u + d + w, v, w, d, 0.68, body, trim, c, i); // bottom
		face(base, glow, u, v + d, d, h, 0.90, body, trim, c, i);     // right
		face(base, glow, u + d, v + d, w, h, 1.00, body, trim, c, i); // front
		face(base, glow, u + d + w, v + d, d, h, 0.90, body, trim, c, i); // left
		face(base, glow, u + 2 * d + w, v + d, w, h, 0.85, body, trim, c, i); // back
	}
	return new int[][]{base, glow};
}

/**
 * Fills one face rectangle and skips pixels outside the 256-pixel canvas. Each pixel starts as the
 * shaded body color, then the pattern changes it, then block noise is applied. The glow layer is
 * written only for lit pixels.
 */
private static void face(int[] base, int[] glow, int x0, int y0, int fw, int fh, double shade,
						 int body, int trim, Cube c, int seed) {
	String pattern = c.pattern();
	for (int j = 0; j < fh; j++) {
		for (int i = 0; i < fw; i++) {
			int x = x0 + i, y = y0 + j;
			if (x < 0 || y < 0 || x >= PIXELS || y >= PIXELS) {
				continue;
			}
			// edge is the outer one-pixel border and ring is the border just inside it.
			boolean edge = i == 0 || j == 0 || i == fw - 1 || j == fh - 1;
			boolean ring = !edge && (i == 1 || j == 1 || i == fw - 2 || j == fh - 2);
			boolean lit = c.glow();
			int color = scale(body, shade);
			switch (pattern) {
				case "flat" -> {}
				case "crystal" -> {
					// Diagonal brightness gradient with a darker rim and a highlight near the top-left corner.
					double t = ((fw > 1 ? (double) i / (fw - 1) : 0) + (fh > 1 ? (double) j / (fh - 1) : 0)) / 2.0;
					color = scale(body, shade * (1.4 - 0.7 * t));
					if (fw >= 4 && fh >= 4 && edge) {
						color = scale(body, shade * 0.6);
					}
					// Lights up to three pixels near the top-left corner; the extra two appear
					// only on faces at least 6 pixels wide or tall.
					if ((i == 1 && j == 1) || (i == 2 && j == 1 && fw >= 6) || (i == 1 && j == 2 && fh >= 6)) {
						color = lighten(color, 0.6);
					}
				}
				default -> {
					// This branch covers plate, trimmed and ribbed. Faces of at least 4 by 4 get a
					// dark border and an inner ring.
					if (fw >= 4 && fh >= 4) {
						if (edge) {
							color = scale(body, shade * 0.5);
						} else if (ring && c.trim() >= 0 && pattern.equals("trimmed") && fw >= 5 && fh >= 5) {
							color = scale(trim, shade);
							lit = c.glow() || c.litTrim();
						} else if (ring && c.trim() >= 0 && (i == 1 || j == 1) && i != fw - 2 && j != fh - 2) {
							color = scale(trim, shade * 1.05);
							lit = c.glow() || c.litTrim();
						} else if (ring && (i == 1 || j == 1) && i != fw - 2 && j != fh - 2) {
							color = lighten(color, 0.22);
						} else if (ring) {
							color = scale(body, shade * 0.75);
						} else if (pattern.equals("ribbed") && (j - 2) % 3 == 2) {
							color = scale(body, shade * 0.62);
						}
						// Small narrow faces show their edges as trim instead of pretending to have a central field
						if (edge && c.trim() >= 0 && pattern.equals("trimmed") && (fw < 5 || fh < 5)) {
							color = scale(trim, shade * 0.85);
							lit = c.glow() || c.litTrim();
						}
					} else if (fw >= 2 && fh >= 2) {
						if (j == 0 || i == 0) {
							color = lighten(color, 0.15);
						} else if (j == fh - 1 || i == fw - 1) {
							color = scale(body, shade * 0.72);
						}
					}
				}
			}
			if (!pattern.equals("flat")) {
				// The hash uses 2x2 pixel blocks (one texture unit) and the cube index. Of 7
				// buckets, one darkens by 0.86, one brightens by 1.10, and the other five leave
				// the color unchanged.
				int hash = ((x >> 1) * 73856093) ^ ((y >> 1) * 19349663) ^ (seed * 83492791);
				hash ^= hash >>> 13;
				int pick = Math.floorMod(hash, 7);
				if (pick == 0) {
					color = scale(color, 0.86);
				} else if (pick == 1) {
					color = scale(color, 1.10);
				}
			}
			base[y * PIXELS + x] = color;
			// Pixels that are not lit stay 0 in the glow layer.
			if (lit) {
				glow[y * PIXELS + x] = lighten(color, 0.15);
			}
		}
	}
}

/**
 * Rotates all 8 corners about the pivot by X, then Y, then Z, and returns min x, y, z then max x,
 * y, z. A 2-unit cube at the origin rolled 90° about Z spans x -2..0 and y 0..2.
 */
static float[] bounds(double[] from, double[] size, double[] pivot, double[] rotation) {
	double ax = Math.toRadians(rotation[0]), ay = Math.toRadians(rotation[1]), az = Math.toRadians(rotation[2]);
	float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
		-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
	for (int k = 0; k < 8; k++) {
		double x = from[0] + ((k & 1) == 0 ? 0 : size[0]) - pivot[0];
		double y = from[1] + ((k & 2) == 0 ? 0 : size[1]) - pivot[1];
		double z = from[2] + ((k & 4) == 0 ? 0 : size[2]) - pivot[2];
		double y1 = y * Math.cos(ax) - z * Math.sin(ax);
		double z1 = y * Math.sin(ax) + z * Math.cos(ax);
		y = y1;
		z = z1;
		double x2 = x * Math.cos(ay) + z * Math.sin(ay);
		double z2 = -x * Math.sin(ay) + z * Math.cos(ay);
		x = x2;
		z = z2;
		double x3 = x * Math.cos(az) - y * Math.sin(az);
		double y3 = x * Math.sin(az) + y * Math.cos(az);
		x = x3;
		y = y3;
		double[] p = {x + pivot[0], y + pivot[1], z + pivot[2]};
		for (int i = 0; i < 3; i++) {
			box[i] = Math.min(box[i], (float) p[i]);
			box[i + 3] = Math.max(box[i + 3], (float) p[i]);
		}
	}
	return box;
}

/**
 * Rejects a null list, a wrong length, null entries, NaN and infinities.
 */
private static double[] triple(List<Double> values, String label) {
	if (values == null || values.size() != 3 || values.stream().anyMatch(v -> v == null || !Double.isFinite(v))) {
		throw new IllegalArgumentException(label + " needs three numbers");
	}
	return new double[]{values.get(0), values.get(1), values.get(2)};
}

/**
 * Rounds to two decimals.
 */
private static List<Double> list(double[] v) {
	return List.of(Double.valueOf(Math.round(v[0] * 100.0) / 100.0),
		Double.valueOf(Math.round(v[1] * 100.0) / 100.0),
		Double.valueOf(Math.round(v[2] * 100.0) / 100.0));
}
private static float f(List<Double> v, int i) {
	return v.get(i).floatValue();
}
/**
 * A 0.5-unit size becomes 1 pixel.
 */
private static int px(float units) {
	return Math.round(units * SCALE);
}

/**
 * Whole numbers print without a fraction: 5.0 gives "5", while -12.5 stays "-12.5".
 */
private static String num(float v) {
	return v == Math.rint(v) ? Integer.toString((int) v) : Float.toString(v);
}

/**
 * Bounds of the armor shell for a slot and bone: min x, y, z followed by max x, y, z,
 * or null for combinations without a shell.
 */
static float[] shell(String slot, String bone) {
	return switch (slot + ":" + bone) {
		case "head:head" -> new float[]{-5, -1, -5, 5, 9, 5};
		case "chest:body" -> new float[]{-5, -13, -3, 5, 1, 3};
		case "chest:arm" -> new float[]{-2, -11, -3, 4, 3, 3};
		case "legs:body" -> new float[]{-4.5f, -12.5f, -2.5f, 4.5f, 0.5f, 2.5f};
		case "legs:leg" -> new float[]{-2.5f, -12.5f, -2.5f, 2.5f, 0.5f, 2.5f};
		case "feet:leg" -> new float[]{-3, -13, -3, 3, 1, 3};
		default -> null;
	};
}

/**
 * Multiplies each channel and clamps it, so 200 × 1.4 gives 255. Alpha is forced opaque.
 */
private static int scale(int rgb, double factor) {
	int r = clamp(((rgb >> 16) & 0xff) * factor), g = clamp(((rgb >> 8) & 0xff) * factor), b = clamp((rgb & 0xff) * factor);
	return 0xff000000 | (r << 16) | (g << 8) | b;
}
/**
 * Moves each channel toward white by the given fraction: 100 with 0.6 becomes 193.
 */
private static int lighten(int rgb, double amount) {
	int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
	return 0xff000000 | (clamp(r + (255 - r) * amount) << 16)
		| (clamp(g + (255 - g) * amount) << 8) | clamp(b + (255 - b) * amount);
}
/**
 * Rounds, then limits the value to 0..255.
 */
private static int clamp(double v) {
	return (int) Math.max(0, Math.min(255, Math.round(v)));
}

private ArmorCubes() {}
}
