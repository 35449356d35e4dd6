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
    // the English text from the mods' language files, %s (and %1$s) filled with the arguments; a key none of them
    // has is its own text, arguments appended in brackets
    static MutableComponent translatable(String key, Object... args) {
        String format = net.minecraft.locale.Language.getInstance().getOrDefault(key, null);
        if (format != null) {
            StringBuilder s = new StringBuilder();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([sd%])").matcher(format);
            int next = 0;
            while (m.find()) {
                int i = m.group(2).equals("%") ? -1 : m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = i < 0 ? "%" : i < args.length ? args[i] : "";
                m.appendReplacement(s, java.util.regex.Matcher.quoteReplacement(arg instanceof Component c ? c.getString() : String.valueOf(arg)));
            }
            return literal(m.appendTail(s).toString());
        }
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
