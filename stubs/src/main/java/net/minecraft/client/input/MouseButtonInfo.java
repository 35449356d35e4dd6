// Stand-in for Minecraft's mouse button info, written for this mod's calls; not the real thing.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
