/*
 * Checks and supplies the geometry for holding weapons and tools: a hand count, a grip point,
 * forward and up directions, and an optional second contact point, all in model units. checked()
 * validates one frame and returns it. checkPackage walks a package's JSON, requires and checks a
 * held frame wherever the form is one of the shapes applies() lists, and recurses into reward
 * designs. canonical gives ready-made frames, while schema() and instructions() describe the same
 * contract as a JSON schema and as prose.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;

/** Portable held-object geometry: grip is the handle, forward is the projectile/working
 *  end, up must be perpendicular to forward. The engine derives hand/perspective
 *  transforms from this. */
public record HeldFrame(String hands, List<Float> grip, List<Float> forward,
        List<Float> up, List<Float> support) {

    /**
     * Checks run in a fixed order: hands first, then grip, forward and up. That order means the
     * loop below only unboxes three non-null components of each vector. Any failure throws
     * IllegalArgumentException naming the held field; success returns this so the call can be
     * chained after deserialisation.
     */
    public HeldFrame checked() {
        if (hands == null || !Set.of("one_handed", "two_handed").contains(hands))
            throw new IllegalArgumentException("held.hands must be one_handed or two_handed");
        point(grip, "grip"); direction(forward, "forward"); direction(up, "up");
        // One pass accumulates the dot product and both squared lengths, so dot/sqrt(f*u) is the
        // cosine of the angle between forward and up. For forward [1,1,0] and up [-1,1,0] the dot
        // is -1+1 = 0, so the pair passes. direction() keeps f and u at least 0.01, so the
        // division never divides by zero. The 0.02 limit lets the angle stray about 1.1 degrees
        // from 90.
        double dot = 0, f = 0, u = 0;
        for (int i = 0; i < 3; i++) {
            dot += forward.get(i) * up.get(i);
            f += forward.get(i) * forward.get(i);
            u += up.get(i) * up.get(i);
        }
        if (Math.abs(dot / Math.sqrt(f * u)) > 0.02)
            throw new IllegalArgumentException("held.forward and held.up must be perpendicular directions, not Euler angles");
        // A support point gets the same coordinate checks as grip and must lie at least 0.5 model
        // units from it. A one-handed frame that carries a support point is still accepted.
        if (support != null) { point(support, "support");
            if (distance(grip, support) < 0.5)
                throw new IllegalArgumentException("Support hand must have its own contact point"); }
        if (hands.equals("two_handed") && support == null)
            throw new IllegalArgumentException("Two-handed objects need held.support at the second hand's actual contact point");
        return this;
    }
    private static void point(List<Float> p, String name) {
        // Accepts exactly three non-null, finite values, each from -32 to 48 inclusive. The null
        // test comes before Float.isFinite, so no null element is unboxed.
        if (p == null || p.size() != 3 || p.stream().anyMatch(v -> v == null || !Float.isFinite(v) || v < -32 || v > 48))
            throw new IllegalArgumentException("held." + name + " needs three finite model-unit coordinates (-32..48)");
    }
    private static void direction(List<Float> p, String name) {
        point(p, name);
        double n = 0; for (var v : p) n += v * v;
        // Directions need not be normalised. The squared length must be between 0.01 and 3.01 and
        // each component within -1..1: [-1,1,0] (squared length 2) passes, while [0.05,0.05,0]
        // (0.005) is rejected.
        if (n < 0.01 || n > 3.01 || p.stream().anyMatch(v -> v < -1 || v > 1))
            throw new IllegalArgumentException("held." + name + " needs a nonzero direction with components -1..1");
    }
    private static double distance(List<Float> a, List<Float> b) {
        // Euclidean distance between two checked points. For the canonical bow, grip [5.5,10,8]
        // and support [10,7,8] give sqrt(4.5²+3²), about 5.41.
        double n = 0; for (int i = 0; i < 3; i++) n += Math.pow(a.get(i) - b.get(i), 2); return Math.sqrt(n);
    }

    public static boolean applies(String shape) {
        return Set.of("gun", "bow", "crossbow", "sword", "axe", "pickaxe").contains(shape);
    }
    /** Requires a valid held frame for weapon/tool forms, recursing into reward designs. */
    public static void checkPackage(com.google.gson.JsonObject o) {
        // Both a missing key and an explicit JSON null are rejected. A present value is
        // deserialised with Discovery.JSON and passed through checked(), whose exception reaches
        // the caller.
        if (o.has("form") && applies(o.get("form").getAsString())) {
            if (!o.has("held") || o.get("held").isJsonNull())
                throw new IllegalArgumentException("New weapons/tools need held: hands, grip, forward, up and support. Mark their real geometry; the engine handles view transforms.");
            Discovery.JSON.fromJson(o.get("held"), HeldFrame.class).checked();
        }
        // Rewards are scanned whatever the form. Each element is read as an object, and only a
        // design that is itself an object is checked, recursively.
        if (o.has("rewards") && o.get("rewards").isJsonArray())
            for (var child : o.getAsJsonArray("rewards")) {
                var design = child.getAsJsonObject().get("design");
                if (design != null && design.isJsonObject()) checkPackage(design.getAsJsonObject());
            }
    }
    /** Default held geometry for bow, crossbow and other one-handed shapes, in model units. */
    public static HeldFrame canonical(String shape) {
        // Each frame returned here passes checked(): every forward/up pair has dot product 0, and
        // the crossbow's support [6,9,8] sits about 5.66 units from its grip [10,5,8].
        return switch (shape) {
            case "bow" -> new HeldFrame("two_handed",
                List.of(5.5f, 10f, 8f), List.of(-1f, 1f, 0f), List.of(1f, 1f, 0f),
                List.of(10f, 7f, 8f));
            case "crossbow" -> new HeldFrame("two_handed",
                List.of(10f, 5f, 8f), List.of(-1f, 1f, 0f), List.of(0f, 0f, -1f),
                List.of(6f, 9f, 8f));
            default -> new HeldFrame("one_handed",
                List.of(4.48f, 3.84f, 8f), List.of(1f, 1f, 0f), List.of(-1f, 1f, 0f), null);
        };
    }
    public static com.google.gson.JsonObject schema() {
        var p = new com.google.gson.JsonObject();
        p.add("hands", JsonParser.parseString("{\"type\":\"string\",\"enum\":[\"one_handed\",\"two_handed\"]}"));
        var point = JsonParser.parseString("{\"type\":\"array\",\"minItems\":3,\"maxItems\":3,\"items\":{\"type\":\"number\",\"minimum\":-32,\"maximum\":48}}").getAsJsonObject();
        // axis is a deep copy of point with its item bounds narrowed to -1..1. Editing point in
        // place would also narrow grip to -1..1.
        var axis = point.deepCopy(); axis.getAsJsonObject("items").addProperty("minimum", -1); axis.getAsJsonObject("items").addProperty("maximum", 1);
        // up and support get their own copies so that no JSON node has two parents. The schema
        // cannot express perpendicularity, non-zero length, support spacing or the two-handed
        // rule; only checked() enforces those.
        p.add("grip", point); p.add("forward", axis); p.add("up", axis.deepCopy()); p.add("support", ItemTraits.nullable(point.deepCopy()));
        var s = new com.google.gson.JsonObject(); s.addProperty("type", "object");
        s.addProperty("additionalProperties", false); s.add("properties", p);
        // support must appear even when null, and additionalProperties false rejects any other
        // key.
        s.add("required", Discovery.JSON.toJsonTree(List.of("hands", "grip", "forward", "up", "support")));
        return s;
    }
    public static String instructions() {
        return """
HELD-OBJECT CONTRACT v1 — this is geometry, NOT camera Euler angles.
For gun, bow, crossbow, sword, axe and pickaxe provide held; use null for other forms.
Describe the object first, then mark its actual grip, forward and up. The engine attaches that grip to the palm and converts the frame for first/third person and either hand. Do NOT rotate the picture to compensate a camera and do NOT write per-view Euler compensation in clientSource.
Coordinates: 16 model units = 1 block. X right, Y UP, Z out of the sprite. A 16px sprite pixel at column x,row y has centre [x+0.5,15.5-y,8]; rows count DOWN. For 32px divide pixel coordinates by 2. An assembly uses its FINAL fitted part coordinates (not raw attachment proportions). For an assembly the fit is s=min(height/(maxY-minY),16/(maxX-minX),16/(maxZ-minZ)); xFinal=8+(x-(minX+maxX)/2)*s, yFinal=(y-minY)*s, zFinal=8+(z-(minZ+maxZ)/2)*s. Select contact points on the fitted handle and fore-end. Custom on_model meshes use blocks: multiply their grip/support coordinates by 16 here. Fallback and custom held geometry must share this same frame.
held.grip: actual centre of the handle where the holding palm touches, not the image centre or muzzle. held.forward: unit direction of the projectile leaving the barrel/arrow, or from handle toward a melee/tool working end. held.up: unit direction toward the top of the weapon, perpendicular to forward. Never confuse a direction with a position. held.hands: one_handed for compact guns, wands and ordinary tools; two_handed only if the construction needs another hand. held.support: actual second contact point or null. For a bow, grip is the stave hand and support is the drawn-string hand; for a rifle, grip is the trigger hand and support is under the fore-end. A free offhand remains free for one_handed objects.
BOW: bowstring is BEHIND the wooden limbs, toward the shooter's face; the arrow travels FROM string THROUGH the grip and AWAY from the shooter. In the vanilla bow image the curved stave is upper-left and the straight string lower-right: forward=[-1,1,0], up=[1,1,0]. If you draw the reverse silhouette, declare its actual reversed forward; do not copy vanilla directions blindly. The renderer fixes orientation from your landmarks. Keep the stave grip in the holding palm while drawing; never put the string ahead of the stave.
GUN SPRITE EXAMPLE: diagonal muzzle upper-right, grip near column4,row12; held={hands:one_handed,grip:[4.5,3.5,8],forward:[1,1,0],up:[-1,1,0],support:null}. The trigger/grip hang BELOW the barrel. No forced second hand or stock on a pistol.
GUN ASSEMBLY EXAMPLE: barrel along +Y, top along -Z, trigger grip near [8,5,11], fore-end near [8,13,10]: held={hands:two_handed,grip:[8,5,11],forward:[0,1,0],up:[0,0,-1],support:[8,13,10]}. Replace those example contact points with YOUR final geometry; do not paste them onto an unrelated model.
CROSSBOW: string is behind the limbs, bolt points forward along the rail, stock is behind the trigger. Its default icon is a TOP view, so up may point out of the picture (vanilla: [0,0,-1]), unlike a bow side view.
SWORD/TOOL: grip at the handle; blade, pick head or drill bit is the working end. A tool's texture orientation must not be reused as a gun's aim direction.
CLIENT VISUALS: held is applied to BOTH native geometry and on_model geometry, only in held views. Inventory, dropped items and projectiles keep their own geometry and orientation. Use modelRole/modelView for role-specific animation, and pose for small recoil or moving parts; never draw a second weapon beside the player in on_world. Merely adding particles or a projectile client branch must not change the grip.
PRESENTATION CHECK: compare grip with actual pixels/parts; muzzle or arrow points away; string behind stave; trigger below barrel; other hand free when one_handed. Native acceptance needs first/third person, right/left, idle and using. Static icon previews and successful compilation do not certify those views.
""";
    }
}
