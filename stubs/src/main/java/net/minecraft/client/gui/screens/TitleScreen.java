// Stand-in for Minecraft's TitleScreen, written for this mod's calls; not the real thing. It has no widgets of its own.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title screen")); }
    @Override public boolean shouldCloseOnEsc() { return false; }
}
