// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {}
}
