// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component title, Component description) {}
