// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** The layers of a flat world, bottom first. */
public class FlatLevelGeneratorSettings {
    private final List<FlatLayerInfo> layersInfo = new ArrayList<>();
    private final List<BlockState> layers = new ArrayList<>();

    /**
     * All three arguments are ignored here, unlike Minecraft, which keeps the structure overrides,
     * biome and features.
     */
    public FlatLevelGeneratorSettings(Optional<? extends HolderSet<?>> structureOverrides, Holder<Biome> biome, List<?> features) {}

    public List<FlatLayerInfo> getLayersInfo() { return layersInfo; }
    public List<BlockState> getLayers() { return layers; }
    /** Rebuilds the per-height block list from the layer info. */
    public void updateLayers() {
        layers.clear();
        for (FlatLayerInfo info : layersInfo) for (int i = 0; i < info.getHeight(); i++) layers.add(info.getBlockState());
    }
}
