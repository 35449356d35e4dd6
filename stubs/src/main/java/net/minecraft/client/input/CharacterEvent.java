// Stand-in for Minecraft's CharacterEvent, written for this mod's calls; not the real thing.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
