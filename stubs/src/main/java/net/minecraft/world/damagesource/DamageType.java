// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}
