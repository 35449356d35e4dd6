// Stand-in for Minecraft's GridLayout, written for this mod's calls; not the real thing.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

/** Widgets in rows and columns: each row 24 pixels below the last, each column 214 pixels right of the last. */
public class GridLayout {
    private record Cell(AbstractWidget widget, int row, int column) {}

    private final List<Cell> cells = new ArrayList<>();
    private int x, y;

    public <T extends AbstractWidget> T addChild(T child, int row, int column) {
        cells.add(new Cell(child, row, column));
        arrangeElements();
        return child;
    }
    public void setPosition(int x, int y) { this.x = x; this.y = y; arrangeElements(); }
    /**
     * Minecraft's GridLayout sizes each row and column from its widgets and spacing, not by fixed
     * steps.
     */
    public void arrangeElements() { for (Cell c : cells) c.widget().setPosition(x + c.column() * 214, y + c.row() * 24); }
    public void visitWidgets(Consumer<AbstractWidget> visitor) { for (Cell c : cells) visitor.accept(c.widget()); }
}
