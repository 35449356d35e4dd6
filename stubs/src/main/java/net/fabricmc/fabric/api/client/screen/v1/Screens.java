// Stand-in for Fabric API (client screen helpers), written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}
    /** The screen's widgets, live: adding a widget here adds it to the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) { return screen.children(); }
}
