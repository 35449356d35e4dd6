/*
 * Validates pixel art written by an authoring model and turns it into a VisualDesign, and supplies
 * the JSON schema and prompt text that ask for that art. paint checks the palette and material
 * rows, optionally maps them onto a ModelPlan assembly, and then, for the armor family only, adds
 * either a worn PNG with its cubes (from armor) or a merged face texture (from armorRows) before a
 * final check for the family. withPixels extends a caller's response schema with the pixels
 * object, and read parses that object back out of a finished record. contract joins the fixed
 * rules text with vanilla texture references found under a configuration directory, so that the
 * prompt, the schema and the validation in paint describe the same limits.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The pixel art an authoring brain paints itself: a palette and character rows.
 * An assembled visual is one 32x32 material atlas. Armor additionally carries
 * its worn faces, which the engine wraps around the player.
 */
public record AstraPixels(List<String> palette, List<String> rows, List<String> armorRows, ArmorPaint armor) {

    /** Validates one form without an armor slot. */
    public VisualDesign paint(String family, ModelPlan assembly) throws IOException {
        // Passes a null slot, so an armor form that carries armor paint fails here with the slot
        // error; armor made only from armorRows still validates through this overload.
        return paint(family, assembly, null);
    }

    /**
     * Builds the final design in three stages: the material image, then the optional assembly,
     * then the armor layers. Each stage starts from the previous stage's result, and the whole is
     * checked against the family at the end.
     */
    public VisualDesign paint(
            String family, ModelPlan assembly, String slot) throws IOException {
        // Any assembly demands exactly VisualDesign.SIZE rows, because the rows then form the
        // shared material atlas. This line checks only the row count, and only when an assembly is
        // present. Without an assembly the rows go straight to the material check below.
        if (assembly != null && (rows == null || rows.size() != VisualDesign.SIZE)) {
            throw new IllegalArgumentException(
                    "Any assembled model uses the 32x32 material atlas: pixels.rows must be 32 rows of 32 characters");
        }
        // The material-only design holds just the palette and rows, with every other list empty.
        // It is checked under the "material" label before an assembly or armor layer can build on
        // it.
        VisualDesign image = new VisualDesign(
                palette, List.of(), List.of(), List.of(), rows, List.of()).checked("material");
        // With no assembly the checked material image is itself the art. Otherwise apply derives
        // the art for this family from the same image.
        VisualDesign art = assembly == null ? image : assembly.apply(image, family);
        // Armor paint takes priority. When both armor and armorRows are present, this branch runs
        // and armorRows is never read.
        if (family.equals("armor") && armor != null) {
            if (slot == null) {
                throw new IllegalArgumentException("Armor needs traits.armor.slot");
            }
            // The armor paint is checked against the slot and the palette count before any texture
            // or cube is derived from it. The return value is not kept.
            armor.checked(slot, palette.size());
            // A null glow list becomes an empty list, so ArmorCubes.checked always receives a list
            // of glowing palette indices, along with the slot and the palette size that bound the
            // cube colours.
            List<ArmorCubes.Cube> cubes = ArmorCubes.checked(
                    armor.cubes(), slot, palette.size(),
                    armor.glow() == null ? List.of() : armor.glow());
            // The worn texture is rendered for this slot from the shared palette. It is then
            // stored as Base64 text beside the checked cubes.
            byte[] png = armor.png(slot, palette);
            // Every other field is copied from the current art, so any assembled geometry
            // survives. Only the encoded worn texture and the cube list are added.
            art = new VisualDesign(
                    art.palette(), art.icon(), art.surface(), art.parts(),
                    art.rows(), art.tileRows(), art.layout(),
                    Base64.getEncoder().encodeToString(png), cubes);
        } else if (family.equals("armor")) {
            // Without armor paint, an armor form must supply armorRows instead; having neither is
            // rejected.
            if (armorRows == null) {
                throw new IllegalArgumentException(
                        "Armor needs pixels.armor: the worn armor painted face by face");
            }
            // The worn faces are checked as a second material image that uses the same palette.
            // ArmorTexture.merge then combines them with the item art.
            VisualDesign material = new VisualDesign(
                    palette, List.of(), List.of(), List.of(), armorRows, List.of())
                    .checked("material");
            art = ArmorTexture.merge(art, material);
        } else if (armorRows != null || armor != null) {
            throw new IllegalArgumentException(
                    "Only armor has pixels.armor; use null for every other form");
        }
        // The last check runs on whichever design the branches produced: the plain material, the
        // assembled art, or the armor-extended art.
        return art.checked(family);
    }

    /** Adds the required pixels property, and the program property when every item has code. */
    public static JsonObject withPixels(
            JsonObject schema, boolean everyItemHasCode) {
        // The deep copy leaves the caller's schema untouched, so the same base schema can be
        // extended again with a different everyItemHasCode.
        JsonObject result = schema.deepCopy();
        // Precondition: the schema already has a "properties" object and a "required" array,
        // because both are changed below without a presence check.
        JsonObject properties = result.getAsJsonObject("properties");
        // The pixels contract sets these limits: exactly 16 "#rrggbb" colours; 16 to 32 rows of 16
        // or 32 characters drawn from '.' and 0-9a-f; and armor as either null or an object with 3
        // to 7 faces, at most 6 glow indices in 0..15, and at most 56 cubes in which every field
        // is required. Row count and row length are not tied together here. The atlas row count is
        // enforced by paint. The rules text repeats these numbers, so a change to one must be
        // matched in the other.
        JsonObject pixels = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "plan":{"type":"string","maxLength":320},
                "palette":{"type":"array","minItems":16,"maxItems":16,"items":{"type":"string","pattern":"^#[0-9a-fA-F]{6}$"}},
                "rows":{"type":"array","minItems":16,"maxItems":32,"items":{"type":"string","pattern":"^([.0-9a-f]{16}|[.0-9a-f]{32})$"}},
                "armor":{"anyOf":[{"type":"null"},{"type":"object","additionalProperties":false,"properties":{
                  "faces":{"type":"array","minItems":3,"maxItems":7,"items":{"type":"object","additionalProperties":false,"properties":{
                    "face":{"type":"string","enum":["head_front","head_side","head_back","head_top","body_front","body_back","body_side","arm_outer","arm_front","arm_back","arm_top","waist_front","waist_back","leg_front","leg_side","leg_back","boot_front","boot_side","boot_back"]},
                    "rows":{"type":"array","minItems":8,"maxItems":24,"items":{"type":"string","pattern":"^([.0-9a-f]{8}|[.0-9a-f]{16})$"}}},"required":["face","rows"]}},
                  "glow":{"type":"array","maxItems":6,"items":{"type":"integer","minimum":0,"maximum":15}},
                  "cubes":{"type":"array","minItems":0,"maxItems":56,"items":{"type":"object","additionalProperties":false,"properties":{
                    "name":{"type":"string","maxLength":32},"bone":{"type":"string","enum":["head","body","arm","leg"]},
                    "from":{"type":"array","minItems":3,"maxItems":3,"items":{"type":"number","minimum":-24,"maximum":24}},
                    "size":{"type":"array","minItems":3,"maxItems":3,"items":{"type":"number","minimum":0.5,"maximum":16}},
                    "pivot":{"type":"array","minItems":3,"maxItems":3,"items":{"type":"number","minimum":-24,"maximum":24}},
                    "rotation":{"type":"array","minItems":3,"maxItems":3,"items":{"type":"number","minimum":-75,"maximum":75}},
                    "mirror":{"type":"boolean"},"color":{"type":"integer","minimum":0,"maximum":15},"trim":{"type":"integer","minimum":-1,"maximum":15},
                    "pattern":{"type":"string","enum":["plate","trimmed","ribbed","crystal","flat"]},"glow":{"type":"boolean"}},
                    "required":["name","bone","from","size","pivot","rotation","mirror","color","trim","pattern","glow"]}}},"required":["faces","glow","cubes"]}]}},
                "required":["plan","palette","rows","armor"]}
                """).getAsJsonObject();
        properties.add("pixels", pixels);
        // Listing pixels as required means a response that follows the schema must always include
        // it, even when the armor inside it is null.
        result.getAsJsonArray("required").add("pixels");
        // In all-code mode a program property is added, and the implementation property is limited
        // to the single value "java". This assumes the base schema already defines implementation
        // as an object property.
        if (everyItemHasCode) {
            properties.add("program", ScriptProgram.schema());
            properties.getAsJsonObject("implementation")
                    .add("enum", Discovery.JSON.toJsonTree(List.of("java")));
        }
        return result;
    }

    /** Reads the pixels object from a finished item record. */
    public static AstraPixels read(JsonObject object) {
        // Only the "pixels" member of the record is deserialized; the other fields of the record
        // are ignored.
        return Discovery.JSON.fromJson(object.get("pixels"), AstraPixels.class);
    }

    /** The real vanilla textures for the requested form. */
    private static String vanillaReferences(Path config, String request) {
        // A null request selects the general reference set; any other value asks for references
        // that match that one request.
        String references = request == null
                ? VanillaReferences.references(config)
                : VanillaReferences.references(config, request);
        // When no references are found, the result is empty rather than a heading with nothing
        // after it. The rules text still points to references "at the end of this section".
        return references.isEmpty() ? ""
                : "REAL VANILLA TEXTURES from the installed game, in the same pixel format. "
                + "Match their proportions, outline and shading:\n" + references;
    }

    /** The model-independent pixel contract with vanilla references. */
    public static String contract(boolean everyItemHasCode) {
        // A null request falls through to the general vanilla references.
        return contract(everyItemHasCode, null);
    }

    /** The model-independent pixel contract for one requested form. */
    public static String contract(
            boolean everyItemHasCode, String request) {
        // The rules come first and the references are appended last, which matches the rules text
        // telling the model that the vanilla references follow at the end.
        return rules(everyItemHasCode) + references(request);
    }

    /** Vanilla reference textures, read against the game's configuration directory. */
    public static String references(String request) {
        // Resolves the game's configuration directory through the Fabric loader, so this overload
        // needs a running Fabric environment.
        return references(FabricLoader.getInstance().getConfigDir(), request);
    }

    /** The same references, rendered against an explicit configuration area. */
    public static String references(Path config, String request) {
        // Lets a caller supply any configuration directory instead of the game's own.
        return vanillaReferences(config, request);
    }

    /** The model-independent rules without any installed-game texture sample. */
    public static String rules(boolean everyItemHasCode) {
        // The numeric limits stated in this text (16 colours, 16x16 or 32x32 grids, up to 56
        // cubes, glow indices 0..15, rotations of -75..75, sizes of 0.5..16) mirror the schema
        // from withPixels. The closing paragraph appears only in all-code mode, the same flag that
        // adds the program property and the java-only implementation to the schema.
        return "ALL-API MODE. YOU author everything: concept, function, statistics, geometry "
                + "AND every pixel. No image model paints this output; pixels is your finished "
                + "pixel art, not a description. Palette indices are the lowercase hex characters "
                + "0..f and '.' is transparent. Define EXACTLY 16 RGB hex colors in pixels.palette "
                + "(unused slots may repeat). Every row has exactly as many characters as there are "
                + "rows. Count your columns.\n"
                + "RESOLUTION. Without assembly: inventory sprites and armor icons use"
                + "16rows of16characters. ANY non-null assembly, including a handheld weapon, tool or device, uses"
                + "32rows of32characters as a material atlas described below. The engine "
                + "renders its inventory and held views from that same authored geometry. "
                + "Do not paint a complete weapon into its material atlas.\n"
                + "VANILLA STYLE, matching the real vanilla references at the end of this section:\n"
                + "- Light comes from the top-left. Each material uses 3-5 shades of one hue, darkest "
                + "toward the bottom-right, a 1-2 pixel highlight toward the top-left.\n"
                + "- Items have a 1-pixel outline in a dark shade of the adjacent material (not pure "
                + "black everywhere) around the silhouette; no anti-aliasing, no smooth gradients, no "
                + "noise dithering, no text, labels, frames or background.\n"
                + "- pixels.plan, written BEFORE the palette and rows: one or two sentences naming "
                + "the silhouette type from SILHOUETTE BY TYPE and where each part sits in the grid "
                + "by rows and columns (for example: drill; grip rows 12-15 cols 1-4, motor body rows "
                + "7-12 cols 3-9, spiral bit rows 1-7 cols 8-14 narrowing to a point). Then paint "
                + "exactly that plan.\n"
                + "- SILHOUETTE BY TYPE. First decide what the object physically is, then draw THAT "
                + "silhouette; vanilla references give proportions and shading, not the shape of every "
                + "item. Long held objects lie on the diagonal (grip bottom-left, working end top-right):\n"
                + "  sword, dagger, katana: one long blade, a crossguard, grip and pommel (iron_sword). "
                + "ONLY bladed weapons look like this; a drill, gun, staff or tool drawn as a blade is wrong.\n"
                + "  pickaxe, mattock, war hammer: a straight handle and a wide head ACROSS its top end, "
                + "perpendicular to the handle (diamond_pickaxe); a hammer head is a solid block. "
                + "axe: a broad blade on one side of the top end (iron_axe). shovel, spade: a wide "
                + "rounded scoop at the top end (iron_shovel). hoe: a small flat blade bent at the top.\n"
                + "  drill, chainsaw, power tool: the WIDEST part is a boxy motor body 5-6 pixels across "
                + "just above a grip and trigger at the bottom-left; a drill bit leaves the body 3-4 "
                + "pixels wide and narrows to a 1-pixel point at the top-right, with alternating light "
                + "and dark diagonal pixels for the spiral; a chainsaw has a long toothed bar. No blade, "
                + "no crossguard.\n"
                + "  gun, rifle, pistol, shotgun, blaster, railgun, launcher: a firearm on the diagonal "
                + "(muzzle top-right) with a receiver body 3-4 pixels thick and grip/trigger below the "
                + "barrel. Without assembly, centre the holding grip near column 4, row 12 in 16x16 "
                + "(8,24 in 32x32); the engine mounts that location at the palm. Compact one_handed guns "
                + "have one clear grip and no forced stock/support hand; long two_handed guns need a "
                + "stock and fore-end. "
                + "Add a magazine, energy cell or coils only when the mechanism uses them; a railgun, "
                + "coilgun or laser rifle has a boxy body, two parallel rails or a barrel ringed by "
                + "glowing coils, and a scope or emitter at the front; a launcher is a wide tube with a "
                + "grip; a pistol is short (about 10 pixels) with the grip below. Never a single thin line.\n"
                + "  A single bar that tapers to a point reads as a blade. Tools and guns need a body "
                + "clearly wider than their working end and parts that stick out sideways (grip, trigger "
                + "guard, magazine, scope, handle).\n"
                + "  staff, wand, scepter: a thin shaft with a large ornate head at the top end (orb, crystal, flame, emblem).\n"
                + "  bow: curved stave upper-left, straight string lower-right, matching the actual "
                + "vanilla bow reference. String stays behind the stave, toward the archer; arrow leaves "
                + "through the stave grip. Mark the actual holding grip and arrow direction in held. "
                + "Crossbow: a transverse bow and string across a longitudinal rail; string and stock behind "
                + "the launch end. Check the vanilla crossbow top-view reference and declare held.up out of the sprite plane.\n"
                + "- Food, materials and devices (phones, gadgets, spyglass) are compact centered silhouettes about "
                + "10-14 pixels across with a clear outline; ingots, gems and dusts follow the vanilla material "
                + "language.\n"
                + "- Recognizable at a glance: exaggerate the defining feature (a barrel, a blade, a screen, a "
                + "fin) rather than adding small detail.\n"
                + "- Faces of creatures and people: eyes are at least 2 pixels with a dark pupil and a light "
                + "white or highlight pixel, set on a contrasting skin or fur shade; add brows, a nose shadow "
                + "and a mouth line. A face without pupils looks broken. Skin and cloth use 3-4 shades each, "
                + "not one flat color.\n"
                + "- Tools and weapons follow the vanilla tool language in the references: wooden, stone, iron, "
                + "golden, diamond and netherite tools share one silhouette per tool type and differ by head "
                + "material colors; a custom pickaxe keeps that silhouette and changes materials, glow and trims.\n"
                + "Without assembly: pixels.rows is the inventory/hand/dropped-item sprite; it is also used for item particles.\n"
                + "With assembly: pixels.rows is a 32x32 MATERIAL ATLAS used by every face of the authored parts, not an illustration of the whole object. "
                + "One assembly texture uses the full 32x32 image. With 2..4 textures, each has a 16x16 quadrant at vanilla block "
                + "resolution: index0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Paint each quadrant to match "
                + "its assembly.textures description. Opaque surface materials fill their whole area as seamless tiles whose "
                + "edges continue into a neighbouring copy (like oak_planks); cutout materials use '.' outside their silhouette. "
                + "Never draw a cube picture into a face. Unused quadrants are "
                + "transparent. Inventory and held views of assembled objects are rendered from this textured geometry.\n"
                + "ARMOR (form armor only; null for every other form): pixels.armor paints the WORN "
                + "armor face by face at twice vanilla resolution, and the engine wraps the faces around the "
                + "player. Paint exactly the faces of your slot. head: head_front, head_side, head_back, "
                + "head_top, each 16x16. chest: body_front and body_back 16 wide x 24 tall, body_side 8x24, "
                + "arm_outer, arm_front and arm_back 8x24 (shoulder in the top rows, wrist at the bottom), "
                + "arm_top 8x8. legs: waist_front and waist_back 16x24 (belt and hip plates in the bottom "
                + "6-8 rows, '.' above), leg_front, leg_side and leg_back 8x24 (hip at the top, knee in the "
                + "middle, ankle at the bottom). feet: boot_front, boot_side and boot_back 8x24 (paint only "
                + "the bottom 8-10 rows, '.' above). armor.glow lists the palette indices that shine in the "
                + "dark (energy lines, cores, runes, visors); the engine renders them full-bright on top.\n"
                + "ARMOR DESIGN: choose the requested silhouette, materials, palette and construction first. "
                + "A cloth coat, lamellar harness, ceramic diving suit, insect shell, ornate plate and sleek "
                + "space suit must have visibly different outlines and surface treatment. Paint seams, folds, "
                + "scales, plates, fasteners or markings appropriate to that design. Use coordinated "
                + "front/back/side faces and readable value contrast. Glow, crystals, closed helmets, symmetry, "
                + "cores and shoulder armor are optional; use them only when the concept calls for them. Open "
                + "helmets and light clothing may use transparent face regions.\n"
                + "ARMOR CUBES (form armor only): optional volumes over the painted shell. Supply cubes=[] "
                + "for close-fitting cloth, light armor or a design fully expressed by its painted faces. "
                + "Add purposeful buckles, collars, scales, plates, folds, equipment or other volumes when "
                + "they strengthen the requested silhouette. Zero to56 cubes is a structural budget, never "
                + "a quality score or a target count.\n"
                + "Frame: units are vanilla model pixels (16 per block). x points to the wearer's LEFT, y "
                + "UP, z FRONT (out of the chest and face). Each bone has its own origin at its joint, and "
                + "its painted shell is this box:\n"
                + "- head (helmet): origin at the neck. Shell x -5..5, y -1..9, z -5..5. The face is z=5, "
                + "the crown y=9, the temples x=+-5 around y 4..7.\n"
                + "- body (chestplate): origin at the base of the neck. Shell x -5..5, y -13..1, z -3..3. "
                + "Chest front z=3, back z=-3, collar and shoulders y=1, belly y about -10.\n"
                + "- arm (chestplate): the wearer's LEFT arm, origin at the shoulder joint. Shell x -2..4, "
                + "y -11..3, z -3..3. Outer side x=4, top of the shoulder y=3, elbow y about -4, wrist y=-11. "
                + "The engine mirrors every arm cube onto the right arm: author the left arm only.\n"
                + "- body (leggings): origin at the base of the neck. Shell x -4.5..4.5, y -12.5..0.5, "
                + "z -2.5..2.5. Belt, buckle and tassets live at y -12.5..-8 and hang below it.\n"
                + "- leg (leggings): the wearer's LEFT leg, origin at the hip joint, mirrored onto the "
                + "right leg. Shell x -2.5..2.5, y -12.5..0.5, z -2.5..2.5. Outer side x=2.5, front z=2.5, "
                + "knee y about -6.\n"
                + "- leg (boots): the LEFT leg, origin at the hip, mirrored. Shell x -3..3, y -13..1, "
                + "z -3..3. The boot is below y=-8, the sole at y=-13, the toe at z=3.\n"
                + "Bones per slot: head uses head; chest uses body and arm; legs use body and leg; "
                + "feet use leg.\n"
                + "Each cube: from [x,y,z] is its minimum corner; size [x width, y height, z depth] in "
                + "steps of 0.5 (0.5..16); pivot [x,y,z] is the point it turns around, usually where it "
                + "attaches; rotation [x,y,z] in degrees (-75..75) around the pivot, applied x first, then "
                + "y, then z. Positive x tilts the top toward the front; positive y turns the front toward "
                + "the wearer's left; positive z raises the +x end, so a negative z slopes a left-side "
                + "plate down and outward. On head and body, mirror=true copies a cube that lies on the "
                + "left half (from x >= 0) onto the right half; centered cubes use mirror=false. Arm and "
                + "leg cubes are always mirrored (their mirror value is ignored).\n"
                + "Every cube must stick out of its shell (a cube fully inside it is invisible) and touch "
                + "the shell or another cube. Plates stand 0.5-1.5 units proud of the shell; spikes, horns "
                + "and fins reach 3-8 units out.\n"
                + "color is the palette index of the cube; trim is the palette index of its accent edge, or -1. "
                + "pattern: plate (beveled plate with dark seams; with a trim its top and left bevel take the "
                + "trim color), trimmed (plate with a full inner border in the trim color), ribbed (horizontal "
                + "grooves for joints and the waist), crystal (a glossy faceted gem or core), flat (a plain "
                + "fill for energy strips). glow=true makes the whole cube full-bright (cores, eye slits, "
                + "crystals, energy fins); colors listed in armor.glow also glow on cubes.\n"
                + "STYLE TRANSFER: references teach construction and material treatment. Invent the "
                + "requested object; do not inherit a reference mod's silhouette, glowing core, horns, "
                + "saturated palette, powers or framing unless explicitly requested. A new combination can "
                + "use familiar engineering principles while keeping its own visual identity.\n"
                + "SILHOUETTE: keep the intended profile readable from the front, side and back. Use large "
                + "forms before small detail. Appendages, layered shoulders and horns belong only to designs "
                + "that request them; a compact or soft suit should remain compact or soft.\n"
                + "DETAIL: allocate detail where it explains the chosen material and function. Keep joint "
                + "movement clear and avoid intersecting the wearer or unrelated equipment. An unlit design "
                + "need not contain emissive pixels.\n"
                + "CUBE BUDGET: use the fewest volumes that achieve the design, from0 through56 per piece. "
                + "Validity checks geometry and texture limits; visual acceptance checks whether this "
                + "particular request actually looks right.\n"
                + "- head: follow the requested headwear anatomy: hood, open face, visor, crest or mask as appropriate. Preserve head movement.\n"
                + "- chest: coordinate the torso and sleeves or arm protection. An asymmetric strap, fitted coat or plain protective shell is valid; a chest core, pauldrons and shoulder hooks are not mandatory.\n"
                + "- legs: coordinate waist and leg treatment; choose folds, straps, scales, plates or a smooth suit as appropriate.\n"
                + "- feet: choose footwear proportions, sole and ankle construction appropriate to the requested design.\n"
                + "ANGLES: use rotation when the physical shape requires it. Axis-aligned, gently curved and "
                + "angular designs are all valid; do not add sloped cubes merely to satisfy a quota.\n"
                + "Centered or asymmetric details follow the design. Keep a coherent material and palette language across "
                + "pieces that belong to the same suit.\n"
                + (everyItemHasCode ? "Every item in this mode must include its own program with implementation=java. "
                + "This overrides permission elsewhere to use program=null. A plain material should simply pass "
                + "through to native physical/item behavior; do not invent a magical utility merely to fill the source. "
                + "Functional objects must actually implement their stated interactions. You may use any supported "
                + "Minecraft server API, helper methods, algorithms, custom goals and persisted state; write the "
                + "mechanics, not a call to a fictional prefab.\n" : "");
    }
}
