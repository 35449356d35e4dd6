// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

import net.minecraft.world.Difficulty;

public record DifficultyInstance(Difficulty difficulty, float effectiveDifficulty) {
    public Difficulty getDifficulty() { return difficulty; }
}
