// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
