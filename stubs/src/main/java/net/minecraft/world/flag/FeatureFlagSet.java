// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {}
