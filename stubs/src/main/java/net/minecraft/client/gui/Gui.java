// Stand-in for Minecraft's in-game GUI, written for this mod's calls; not the real thing.
// Holds the open screen and overlay; Minecraft.setScreenAndShow changes the screen.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /**
     * Minecraft keeps the open screen and overlay in its own fields, not in Gui.
     */
    private volatile Screen screen;
    private volatile Overlay overlay;

    public Screen screen() { return screen; }
    public Overlay overlay() { return overlay; }
    /** Host (Minecraft.setScreenAndShow): the screen now shown. */
    public void setScreen(Screen screen) { this.screen = screen; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }
}
