/*
 * Turns a generated part tree into positioned geometry for a VisualDesign, and supplies the prompt
 * text and JSON Schema that constrain the generator to that tree. prompt() and schema() take a
 * part budget checked against 1..48. partLimit() picks 16 for the block family and 48 otherwise,
 * and apply() enforces that limit again. apply() places each part relative to an earlier one and
 * maps its texture index to an atlas slot. It then scales and centres the whole assembly into a
 * 16-wide footprint before building and checking the VisualDesign.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The structured part tree and material layout requested from a model pass.
 */
public record ModelPlan(int height, List<Texture> textures, List<Piece> parts) {
  /**
   * Part budgets: 16 for the block family, and 48 as the ceiling accepted by checkedPartLimit().
   */
  public static final int SIMPLE_PART_LIMIT = 16,
      MAX_PARTS = 48;

  public record Texture(String kind, String description) {}
  /**
   * attach holds [parent, face, u, v] and size holds [width, height, depth]. texture indexes into
   * textures, and motion and form are matched against fixed word lists in apply().
   */
  public record Piece(String name, List<Integer> attach, List<Integer> size, int texture,
      String motion, String form, boolean glow) {}

  /** Detailed creatures get extra geometry, never an obligation to spend it. */
  public static int partLimit(String family) {
    // Any family other than exactly block, including either and robot, gets the 48-part ceiling.
    return family.equals("block") ? SIMPLE_PART_LIMIT : MAX_PARTS;
  }

  public static String prompt(String family) {
    return prompt(family, partLimit(family));
  }

  /** Builds the model instructions for the given family and part budget. */
  public static String prompt(String family, int maxParts) {
    // Fails fast on a budget outside 1..48 before any text is built.
    int limit = checkedPartLimit(maxParts);
    // The family sentence has three cases: either, robot, and everything else. The stated maximum
    // height is 16 only for block and 24 for all others, matching the height check in apply().
    // Guidance about detailed models is appended only when the budget exceeds 16.
    return """
        Build the actual Minecraft model now, before painting. Describe an assembled object, never stacked slices cut from a picture.
        Use the fewest purposeful connected parts that describe its construction. One solid material block needs ONE part. Do not add absent steps, tiers, plinths or accessories. Earth, rock and other bulk building materials are full 16 by 16 by 16 voxels. Grain, pebbles, cracks and strata belong in their TEXTURE, not separate boxes or decorative heaps.
        Fixtures keep their actual proportions. Light sources have tangible supports and visible luminous features, not imaginary beams standing in for an object. Bodies, heads and supports are solid. Fire and foliage are transparent features, not opaque colored boxes.
        height: the intended overall height, in Minecraft units (16 is one block).
        textures: 1–4 distinct material surfaces, each with kind surface or cutout and description of up to 22 words.
        surface: a flat opaque material close-up. Describe its grain, markings and 2–4 clear material tones. Never describe a complete object, a cube, a pile, a perspective view or a smooth featureless swatch. Reuse a material slot for all parts made of that material.
        A mixed or composite material uses ONE texture describing its whole pattern. Grout, infill, veins, painted patches and inclusions are surface details, not separate attached blocks. Do not add a large part merely to represent each consumed ingredient.
        cutout: ONE isolated thin or non-solid feature without its holder or support. Describe foreground shapes and colors only; the artist supplies the removable background. A face marking describes only eyes, nose and mouth shapes, not a complete head.
        parts: an assembly tree. FIRST name each distinct anatomical or structural part, then give its attachment, motion, form and glow. Keep the actual anatomy: no duplicate appendages or unexplained supports. Each part has ONE job.
        attach is a compact array in this EXACT order: [parent,face,u,v]. size is a SEPARATE array [width,height,depth], with three positive dimensions. texture is the zero-based material index.
        The FIRST part is the main structural body: parent=-1, face=0, u=8, v=8. Its dimensions define its proportions.
        Every subsequent part attaches directly to an EARLIER part; parent is that part's zero-based index. Parts touch at the selected face. There are no free-floating x,y,z coordinates.
        face: 0 top, 1 bottom, 2 left, 3 right, 4 front, 5 back.
        u,v are attachment positions on the parent face, 0..16; 8,8 is its center. For top/bottom, u goes left to right and v front to back. For left/right, u goes bottom to top and v front to back. For front/back, u goes left to right and v bottom to top.
        width,height,depth are positive integer proportions. For decals, width and height are the two dimensions ON THE SELECTED FACE; depth=1 is a placeholder. The renderer orients the thin layer onto that face. For top/bottom this means width across X and height across Z; for left/right width across Z and height across Y; for front/back width across X and height across Y. Use narrow dimensions for stems and limbs, broad substantial dimensions for bodies. All children are scaled together to fit the chosen overall height and at most 16 units wide and deep.
        textureIndex starts at 0. motion: fixed, head, left or right. A mobile creature's head uses head and its limbs use left/right. Stationary blocks use fixed.
        Humanoid legs attach below the body, arms to its sides, and head above. Name left and right limbs individually and use the real count. Other creatures retain their own recognizable anatomy.
        form: box for substantial solid parts with surface material; cross for non-solid fire/foliage with cutout material; decal for a thin marking, slot, label or painted detail on ANY selected face of a solid parent. Eye markings usually belong on the front of a head; markings inherit their parent's motion. Do not turn a face into a crossed shape or a limb.
        glow: true only for an intrinsically luminous feature, otherwise false. A glossy surface does not emit light.
        A solid attachment must connect to another solid, not float above fire, foliage or a face decal. Attach non-solid features last.

        """ + (family.equals("either")
        ? "Match the selected form: block is stationary (all motion=fixed, maximum height16 and 16 parts); entity can move (maximum height24); a handheld assembly has maximum height24 and keeps fixed construction unless its mechanism articulates. Vehicles are machinery, not anatomy. Do not add humanoid parts to vehicles."
        : "This is a " + (family.equals("robot")
            ? "mobile companion; use its anatomical joints."
            : "physical item or stationary block; use fixed motion unless the requested construction articulates.")
        + "\nMaximum assembled height: " + (family.equals("block") ? 16 : 24) + " units.")
        + "\nMODEL DETAIL BUDGET: at most " + limit + " connected parts. "
        + "A simple material block still needs one part; ordinary creatures and machines usually need only 8–16 purposeful parts."
        + (limit > SIMPLE_PART_LIMIT ? " Only an explicitly requested detailed boss, creature or vehicle may use up to "
           + limit + " parts: spend the extra geometry on its requested anatomy, articulated joints, wings, segmented tail, cockpit, engines or mounted equipment. "
           + "A complex requested model may need 32–48 parts, within the budget. More parts are an option, never a target. "
           + "Keep grain, small markings and shading in the existing 32×32 material atlas; do not add boxes merely to fill the budget."
           : "");
  }

  /**
   * The default schema allows the full 48-part budget.
   */
  public static JsonObject schema() { return schema(MAX_PARTS); }

  public static JsonObject schema(int maxParts) {
    int limit = checkedPartLimit(maxParts);
    JsonObject schema = JsonParser.parseString("""
        {"type":"object","additionalProperties":false,"properties":{
        "height":{"type":"integer","minimum":1,"maximum":24},
        "textures":{"type":"array","minItems":1,"maxItems":4,"items":{"type":"object","additionalProperties":false,"properties":{"kind":{"type":"string","enum":["surface","cutout"]},"description":{"type":"string","maxLength":220}},"required":["kind","description"]}},
        "parts":{"type":"array","minItems":1,"maxItems":16,"items":{"type":"object","additionalProperties":false,"properties":{
        "name":{"type":"string","maxLength":40},"attach":{"type":"array","minItems":4,"maxItems":4,"items":{"type":"integer","minimum":-1,"maximum":16}},
        "size":{"type":"array","minItems":3,"maxItems":3,"items":{"type":"integer","minimum":1,"maximum":24}},
        "texture":{"type":"integer","minimum":0,"maximum":3},"motion":{"type":"string","enum":["fixed","head","left","right"]},
        "form":{"type":"string","enum":["box","cross","decal"]},"glow":{"type":"boolean"}},
        "required":["name","attach","size","texture","motion","form","glow"]}}},
        "required":["height","textures","parts"]}
        """).getAsJsonObject();
    // The template hard-codes 16 parts, so the real budget is written over it after parsing.
    JsonObject pieces = schema.getAsJsonObject("properties").getAsJsonObject("parts");
    pieces.addProperty("maxItems", limit);
    // One maximum covers every attach item, both face/u/v values and parent indices. A 48-part
    // budget allows parent index 47, so the bound becomes max(16, limit - 1): 47 for 48 parts and
    // 16 for any budget up to 17.
    pieces.getAsJsonObject("items").getAsJsonObject("properties")
        .getAsJsonObject("attach").getAsJsonObject("items")
        .addProperty("maximum", Math.max(16, limit - 1));
    return schema;
  }

  /**
   * Shared range check for prompt() and schema(); returns the value unchanged.
   */
  private static int checkedPartLimit(int limit) {
    if (limit < 1 || limit > MAX_PARTS)
      throw new IllegalArgumentException(
          "Model part budget must be 1..48");
    return limit;
  }

  /**
   * Unscaled placement of a part in working space; x, y, z is its minimum corner.
   */
  private record Box(float x, float y, float z, float w, float h, float d) {}

  /** Assembles the complete connected part tree into deterministic geometry. */
  public VisualDesign apply(VisualDesign painted, String family) {
    // Rejects the whole plan up front unless it has 1..4 textures and 1..partLimit parts. Height
    // must be 1..16 for block and 1..24 otherwise.
    if (textures == null || textures.isEmpty() || textures.size() > 4
        || parts == null || parts.isEmpty() || parts.size() > partLimit(family)
        || height < 1 || height > (family.equals("block") ? 16 : 24))
      throw new IllegalArgumentException("Incomplete model assembly (at most "
          + partLimit(family) + " parts for " + family + ")");
    // boxes keeps unscaled placements indexed like parts, so each child can look up its parent.
    // geometry collects the matching output parts for the final rescale.
    List<Box> boxes = new ArrayList<>();
    List<VisualDesign.Part> geometry = new ArrayList<>();
    // A single texture spans the full atlas edge; with two to four textures, each takes a 16-pixel
    // slot.
    int edge = textures.size() == 1 ? VisualDesign.SIZE : 16;
    for (int n = 0; n < parts.size(); n++) {
      Piece piece = parts.get(n);
      List<Integer> p = piece.attach();
      if (p == null || p.size() != 4 || p.stream().anyMatch(Objects::isNull)
          || piece.size() == null || piece.size().size() != 3
          || piece.size().stream().anyMatch(Objects::isNull))
        throw new IllegalArgumentException("A model part needs an attachment and three dimensions");
      // An unknown or null motion or form name gives -1 from indexOf and fails the range check
      // below.
      int parent = p.get(0), face = p.get(1), index = piece.texture(),
          role = List.of("fixed", "head", "left", "right").indexOf(piece.motion()),
          form = List.of("box", "cross", "decal").indexOf(piece.form()), glow = piece.glow() ? 1 : 0;
      // The root must name parent -1, and every later part must point to an earlier index. This
      // keeps the tree free of cycles and guarantees the parent's box exists when its child is
      // placed.
      if ((n == 0 ? parent != -1 : parent < 0 || parent >= n)
          || face < 0 || face > 5 || p.get(2) < 0 || p.get(2) > 16
          || p.get(3) < 0 || p.get(3) > 16
          || index < 0 || index >= textures.size() || role < 0 || role > 3
          || form < 0 || form > 2 || glow < 0 || glow > 1)
        throw new IllegalArgumentException("Invalid model attachment");
      // Sizes become floats because cutout fitting and scaling produce fractional dimensions.
      float w = piece.size().get(0), h = piece.size().get(1), d = piece.size().get(2);
      if (w <= 0 || h <= 0 || d <= 0) throw new IllegalArgumentException("Model dimensions must be positive");
      // With 16-pixel slots, textures fill a 2 by 2 grid row by row: 0 at (0,0), 1 at (16,0), 2 at
      // (0,16), 3 at (16,16).
      int tx = index % 2 * edge, ty = index / 2 * edge;
      List<Integer> uv = List.of(tx, ty, tx + edge, ty + edge);
      if ("cutout".equals(textures.get(index).kind())) {
        // Crop the cutout's UV rectangle to its painted pixels
        int[] pixels = painted.raster(false);
        // Scans only this texture's slot in the painted raster for non-zero pixels, tracking their
        // bounding box. left/top start past the slot and right/bottom before it, so the first
        // painted pixel sets all four.
        int left = tx + edge, top = ty + edge, right = tx, bottom = ty;
        for (int y = ty; y < ty + edge; y++)
          for (int x = tx; x < tx + edge; x++)
            if (pixels[y * VisualDesign.SIZE + x] != 0) {
              left = Math.min(left, x);
              top = Math.min(top, y);
              right = Math.max(right, x + 1);
              bottom = Math.max(bottom, y + 1);
            }
        // A slot with no painted pixels keeps the full slot UV and the requested size. Otherwise
        // the part shrinks to the painted aspect ratio inside its requested width and height: with
        // w=8, h=8 and a 4 by 8 painted region, fit = min(2, 1) = 1, giving w=4, h=8.
        if (right > left && bottom > top) {
          uv = List.of(left, top, right, bottom);
          float fit = Math.min(w / (right - left), h / (bottom - top));
          w = (right - left) * fit;
          h = (bottom - top) * fit;
          // Cross parts keep their depth no larger than the fitted width.
          if (form == 1) d = Math.min(d, w);
        }
      }
      // Decals become a 0.01-thick layer lying on the parent face, with the two given sizes mapped
      // onto that face's axes. Top and bottom move height into depth, left and right move width
      // into depth, and front and back just thin the depth.
      if (form == 2) if (face <= 1) { d = h; h = 0.01f; }
          else if (face <= 3) { d = w; w = 0.01f; }
          else d = 0.01f;
      // The root is centred on x and z, stands on y=0, and keeps its pivot at the origin.
      float x = -w / 2, y = 0, z = -d / 2, px = 0, py = 0, pz = 0;
      if (n > 0) {
        Box b = boxes.get(parent);
        // u and v become fractions of the parent's extent along the face's axes, so 8 marks the
        // middle.
        float u = p.get(2) / 16.0f, v = p.get(3) / 16.0f;
        switch (face) {
          // Top and bottom children stack above or below the parent; left and right sit beyond its
          // x-min or x-max; front and back sit beyond its z-min or z-max. For example, a parent at
          // x=-4 with w=8, attached on face 3, gives a child starting at x=4.
          case 0, 1 -> { x = b.x + b.w * u - w / 2; y = face == 0 ? b.y + b.h : b.y - h; z = b.z + b.d * v - d / 2; }
          case 2, 3 -> { x = face == 2 ? b.x - w : b.x + b.w; y = b.y + b.h * u - h / 2; z = b.z + b.d * v - d / 2; }
          case 4, 5 -> { x = b.x + b.w * u - w / 2; y = b.y + b.h * v - h / 2; z = face == 4 ? b.z - d : b.z + b.d; }
        }
        // The pivot lies on the shared face plane along the face's normal axis, and at the child's
        // centre along the other two axes.
        px = face == 2 ? b.x : face == 3 ? b.x + b.w : x + w / 2;
        py = face == 0 ? b.y + b.h : face == 1 ? b.y : y + h / 2;
        pz = face == 4 ? b.z : face == 5 ? b.z + b.d : z + d / 2;
      }
      // Stored unscaled so later children attach to the parent's true geometry.
      boxes.add(new Box(x, y, z, w, h, d));
      // Forms map to the primitive names box, cross and plane, and only planes keep their face.
      // Every part gets ink 0 and no side UV.
      geometry.add(new VisualDesign.Part(x, y, z, w, h, d, 0,
          List.of("fixed", "head", "left", "right").get(role), uv, null,
          List.of("box", "cross", "plane").get(form), glow == 1,
          parent, List.of(px, py, pz), form == 2 ? face : null));
    }
    // Bounding box of all unscaled parts, used to fit and centre the assembly.
    float left = Float.MAX_VALUE, bottom = Float.MAX_VALUE, front = Float.MAX_VALUE,
        right = -Float.MAX_VALUE, top = -Float.MAX_VALUE, back = -Float.MAX_VALUE;
    for (Box b : boxes) {
      left = Math.min(left, b.x);
      bottom = Math.min(bottom, b.y);
      front = Math.min(front, b.z);
      right = Math.max(right, b.x + b.w);
      top = Math.max(top, b.y + b.h);
      back = Math.max(back, b.z + b.d);
    }
    // One uniform scale makes the assembly exactly height tall, unless width or depth over 16
    // forces it smaller. A 10 tall, 20 wide, 6 deep assembly with height 16 gives min(1.6, 0.8,
    // 2.67) = 0.8.
    float scale = Math.min(height / (top - bottom),
        Math.min(16.0f / (right - left), 16.0f / (back - front)));
    // Centres x and z on 8 and puts the lowest point at y=0. Pivots get the same transform, so
    // joints stay where the parts meet.
    float cx = (left + right) / 2, cz = (front + back) / 2, ground = bottom;
    List<VisualDesign.Part> assembled = geometry.stream().map(p ->
        new VisualDesign.Part(8.0f + (p.x() - cx) * scale,
            (p.y() - ground) * scale, 8.0f + (p.z() - cz) * scale,
            p.w() * scale, p.h() * scale, p.d() * scale, p.ink(), p.role(),
            p.uv(), p.sideUv(), p.primitive(), p.emissive(), p.parent(),
            List.of(8.0f + (p.pivot().get(0) - cx) * scale,
                (p.pivot().get(1) - ground) * scale,
                8.0f + (p.pivot().get(2) - cz) * scale),
            p.face())).toList();
    // Only the palette and rows of the painted design are carried over. The result is tagged model
    // and validated by VisualDesign.checked for the family.
    return new VisualDesign(painted.palette(), List.of(), List.of(), assembled,
        painted.rows(), List.of(), "model").checked(family);
  }
}
