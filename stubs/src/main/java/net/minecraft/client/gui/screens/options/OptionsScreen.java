// Stand-in for Minecraft's OptionsScreen, written for this mod's calls; not the real thing. It has no widgets of its own.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    /**
     * The options argument is dropped here; Minecraft's options screen keeps it for its buttons.
     */
    public OptionsScreen(Screen lastScreen, Options options) { super(Component.literal("Options")); this.lastScreen = lastScreen; }
    @Override public void onClose() { minecraft.setScreenAndShow(lastScreen); }
}
