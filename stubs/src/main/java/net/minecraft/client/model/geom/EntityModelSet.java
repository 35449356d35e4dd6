// Stand-in for Minecraft's EntityModelSet, written for this mod's calls; not the real thing.
// There are no model files: every layer bakes to a humanoid skeleton (head with hat, body, arms, legs).
package net.minecraft.client.model.geom;

import java.util.Map;

public class EntityModelSet {
    /**
     * An unknown layer gives the same skeleton here, while Minecraft throws for a layer it has no
     * model for.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        ModelPart hat = new ModelPart(Map.of());
        return new ModelPart(Map.of(
                "head", new ModelPart(Map.of("hat", hat)),
                "body", new ModelPart(Map.of()),
                "right_arm", new ModelPart(Map.of()),
                "left_arm", new ModelPart(Map.of()),
                "right_leg", new ModelPart(Map.of()),
                "left_leg", new ModelPart(Map.of())));
    }
}
