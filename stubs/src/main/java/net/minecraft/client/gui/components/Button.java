// Stand-in for Minecraft's Button, written for this mod's calls; not the real thing.
// onPress() runs the button's action (the host presses buttons through it, after checking active/visible).
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress { void onPress(Button button); }

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }
    public void onPress() { onPress.onPress(this); }
    /**
     * No press sound plays here, while Minecraft's button plays one on a click or a key press.
     */
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(); }
    @Override public boolean keyPressed(KeyEvent event) {
        // Enter, keypad Enter and Space (SDL scancodes 40, 88, 44, like every key code here) press a focused button
        if (!isActive() || (event.key() != 40 && event.key() != 88 && event.key() != 44)) return false;
        onPress();
        return true;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;
        private Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
