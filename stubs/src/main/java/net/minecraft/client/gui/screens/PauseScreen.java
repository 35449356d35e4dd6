// Stand-in for Minecraft's PauseScreen, written for this mod's calls; not the real thing. It has no widgets of its own.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;
    /**
     * The titles here are literal text, while Minecraft uses the translatable menu.game and
     * menu.paused.
     */
    public PauseScreen(boolean showPauseMenu) { super(Component.literal(showPauseMenu ? "Game Menu" : "Paused")); this.showPauseMenu = showPauseMenu; }
    public boolean showsPauseMenu() { return showPauseMenu; }
}
