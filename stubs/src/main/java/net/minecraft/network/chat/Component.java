// Stand-in for Minecraft's chat Component, written for this mod's calls; not the real thing.
// A component is text plus a style plus siblings; getString() is the plain text of all of them.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message {
    String contents();
    Style getStyle();
    List<Component> getSiblings();

    default String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component c : getSiblings()) out.append(c.getString());
        return out.toString();
    }
    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(contents(), getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { String text = getString(); return () -> text; }
    default MutableComponent plainCopy() { return new MutableComponent(contents(), Style.EMPTY); }

    static MutableComponent literal(String text) { return new MutableComponent(text == null ? "null" : text, Style.EMPTY); }
    static MutableComponent empty() { return literal(""); }
    // no language files here: the key itself is the text, arguments appended in brackets
    static MutableComponent translatable(String key, Object... args) {
        StringBuilder s = new StringBuilder(key);
        if (args.length > 0) {
            s.append(" [");
            for (int i = 0; i < args.length; i++) s.append(i > 0 ? ", " : "").append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
            s.append(']');
        }
        return literal(s.toString());
    }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}
