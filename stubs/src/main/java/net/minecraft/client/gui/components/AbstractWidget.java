// Stand-in for Minecraft's AbstractWidget, written for this mod's calls; not the real thing.
// A rectangle with a label; drawing does nothing; clicks inside an active, visible widget reach onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isActive() { return active && visible; }
    public boolean isMouseOver(double mx, double my) { return visible && mx >= x && my >= y && mx < x + width && my < y + height; }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button gets through here and no click sound plays; Minecraft's widget takes
        // only the left button by default and plays the click sound.
        if (!isActive() || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }
    public void onClick(MouseButtonEvent event, boolean doubleClick) {}
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(CharacterEvent event) { return false; }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}
    @Override public String toString() { return getClass().getSimpleName() + "[" + message.getString() + "]"; }
}
