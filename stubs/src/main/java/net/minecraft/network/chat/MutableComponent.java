// Stand-in for Minecraft's MutableComponent, written for this mod's calls; not the real thing.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String contents;
    private Style style;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String contents, Style style) { this.contents = contents; this.style = style; }

    @Override public String contents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return Collections.unmodifiableList(siblings); }

    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent setStyle(Style s) { style = s; return this; }
    /**
     * This stub replaces the whole style, unlike Minecraft, which lays the given style over the
     * current one so that fields the new style leaves unset keep their old values.
     */
    public MutableComponent withStyle(Style s) { style = s; return this; }
    public MutableComponent withStyle(UnaryOperator<Style> edit) { style = edit.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting... formats) { style = style.applyFormats(formats); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings); }
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
}
