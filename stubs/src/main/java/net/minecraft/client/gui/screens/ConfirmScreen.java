// Stand-in for Minecraft's ConfirmScreen, written for this mod's calls; not the real thing.
// Two buttons (yes/no labels); pressing one, or Escape (= no), hands the answer to the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message, yesButton, noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback; this.message = message; this.yesButton = yesButton; this.noButton = noButton;
    }
    public Component getMessage() { return message; }

    @Override protected void init() {
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41) { callback.accept(false); return true; }   // Escape (SDL scancode)
        return super.keyPressed(event);
    }
}
