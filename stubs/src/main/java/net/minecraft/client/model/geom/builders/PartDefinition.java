// Stand-in for Minecraft's PartDefinition, written for this mod's calls; not the real thing.
// A named tree of parts with their poses; bake() turns it into ModelParts.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(PartPose pose) { this.pose = pose; }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(pose);
        // Replacing a name drops the old child's own children here; Minecraft copies them onto the
        // new part.
        children.put(name, child);
        return child;
    }

    /** The part with this definition's pose (also its initial pose) and baked children. */
    ModelPart bake() {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake()));
        ModelPart part = new ModelPart(baked);
        part.loadPose(pose);
        return part;
    }
}
