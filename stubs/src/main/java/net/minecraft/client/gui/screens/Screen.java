// Stand-in for Minecraft's Screen, written for this mod's calls; not the real thing.
// A screen keeps its widgets (children(): the live list, in the order added). init(Minecraft, w, h) sets the size,
// clears the widgets, runs init() between Fabric's BEFORE_INIT and AFTER_INIT screen events. Input goes to the
// widgets: a click to the widget under the pointer (it also takes the focus), keys and characters to the focused one.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, this, width, height);
        clearWidgets();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }
    protected void init() {}
    public void resize(int width, int height) { init(minecraft, width, height); }
    protected void rebuildWidgets() { clearWidgets(); init(); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { children.add(widget); return widget; }
    protected void clearWidgets() { children.clear(); focused = null; }
    /** The widgets, live: adding to or removing from this list changes the screen. */
    public List<AbstractWidget> children() { return children; }
    public List<AbstractWidget> renderables() { return Collections.unmodifiableList(children); }

    public AbstractWidget getFocused() { return focused; }
    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void added() {}
    public void removed() {}
    public void tick() {}
    public void onClose() { minecraft.setScreenAndShow(null); }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : List.copyOf(children)) widget.extractRenderState(graphics, mouseX, mouseY, delta);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    public boolean keyPressed(KeyEvent event) {
        // Minecraft's Screen also moves focus with Tab and the arrow keys; here only Escape and
        // the focused widget see a key.
        if (event.key() == 41 && shouldCloseOnEsc()) { onClose(); return true; } // Escape (key codes are SDL scancodes)
        return focused != null && focused.keyPressed(event);
    }
    /**
     * Minecraft passes a key release to the focused widget; this stub always returns false.
     */
    public boolean keyReleased(KeyEvent event) { return false; }
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(children).reversed()) {
            if (widget.isMouseOver(event.x(), event.y()) && widget.isActive()) {
                setFocused(widget);
                return widget.mouseClicked(event, doubleClick);
            }
        }
        return false;
    }
    /**
     * Minecraft passes a release, a drag and a scroll to the widgets; these three always return
     * false and a move is dropped.
     */
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    public void mouseMoved(double mouseX, double mouseY) {}
}
