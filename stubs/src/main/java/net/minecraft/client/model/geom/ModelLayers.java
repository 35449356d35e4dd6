// Stand-in for Minecraft's ModelLayers, written for this mod's calls; not the real thing.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

public final class ModelLayers {
    private ModelLayers() {}
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
            layer("player", "helmet"), layer("player", "chestplate"), layer("player", "leggings"), layer("player", "boots"));
    private static ModelLayerLocation layer(String model, String layer) { return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer); }
}
