/*
 * Base for the setup screens that lowers the GUI scale while one is shown and restores the
 * player's scale when it is removed.
 */
package dev.drasafen.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class AISetupScreen extends Screen {
    AISetupScreen(Component title) { super(title); }

    /**
     * The scale the player's own GUI scale option would give for this window.
     */
    private int normalScale() {
        return minecraft.getWindow().calculateScale(minecraft.options.guiScale().get(), minecraft.isEnforceUnicode());
    }
    // Lowers the GUI scale so the layout fits in a 600x360 area; unicode fonts need an even scale
    private void fitScale() {
        var window = minecraft.getWindow();
        // For example a 1920x1080 window allows min(3, 3) = 3, capped by the normal scale; with
        // unicode fonts 3 is odd and becomes 2.
        int scale = Math.max(1, Math.min(normalScale(), Math.min(window.getWidth() / 600, window.getHeight() / 360)));
        if (minecraft.isEnforceUnicode() && scale > 1 && scale % 2 != 0) scale--;
        window.setGuiScale(scale);
    }
    @Override public void added() { super.added(); fitScale(); }
    @Override public void resize(int width, int height) {
        fitScale();
        var window = minecraft.getWindow();
        // Uses sizes from the new scale, since the passed width and height were computed with the
        // old one.
        super.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
    /**
     * Restores the player's normal scale before the screen goes away.
     */
    @Override public void removed() { minecraft.getWindow().setGuiScale(normalScale()); super.removed(); }
}
