// Stand-in for Minecraft's GridLayoutTab, written for this mod's calls; not the real thing.
package net.minecraft.client.gui.components.tabs;

import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.network.chat.Component;

/** A tab of a tabbed screen whose widgets sit in one grid. */
public class GridLayoutTab {
    private final Component title;
    protected final GridLayout layout = new GridLayout();

    public GridLayoutTab(Component title) { this.title = title; }

    public Component getTabTitle() { return title; }
    public GridLayout getLayout() { return layout; }
}
