// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {}
