// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

/** An advancement: its parent, how it is shown (none for hidden/recipe ones) and its criteria names. */
public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Set<String> criteria) {}
