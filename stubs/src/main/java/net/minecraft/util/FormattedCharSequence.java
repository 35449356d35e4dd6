// Stand-in for Minecraft's FormattedCharSequence, written for this mod's calls; not the real thing.
// A line of display text; here just its plain characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of this sequence. */
    String plainText();

    /**
     * Takes no Style, unlike Minecraft's forward(text, style).
     */
    static FormattedCharSequence forward(String text) { return () -> text; }
}
