// Stand-in for Minecraft's Font, written for this mod's calls; not the real thing.
// No glyphs: every character is 6 units wide; split() wraps at spaces (or anywhere in a word that is too long).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.plainText()); }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH), end = 0;
        for (int i = 0; i < chars && end < text.length(); i++) end = text.offsetByCodePoints(end, 1);
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(FormattedCharSequence.forward(line.toString())); line.setLength(0); }
                    lines.add(FormattedCharSequence.forward(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) { lines.add(FormattedCharSequence.forward(line.toString())); line.setLength(0); }
                else if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }
}
