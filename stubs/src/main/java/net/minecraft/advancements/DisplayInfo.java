// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** hidden: shown only once done. */
public record DisplayInfo(Component title, Component description, boolean hidden) {
    public DisplayInfo(Component title, Component description) { this(title, description, false); }
}
