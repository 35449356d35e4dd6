// Stand-in for Minecraft's EditBox, written for this mod's calls; not the real thing.
// A text field: setValue/insertText honour the filter and the maximum length and tell the responder;
// typed characters (charTyped) and Backspace edit it while it is focused and editable.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    @FunctionalInterface
    public interface TextFormatter { FormattedCharSequence format(String value, int offset); }

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor, highlight;
    private boolean editable = true;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;
    private Component hint;
    private final List<TextFormatter> formatters = new ArrayList<>();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        changed();
    }
    /** Replaces the selection (cursor..highlight) with the text, as typing or pasting does. */
    public void insertText(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        // The cut here counts chars and can split a surrogate pair, and disallowed characters are
        // kept; Minecraft's insertText filters the text and steps back before a split pair.
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, from) + inserted + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = highlight = from + inserted.length();
        changed();
    }
    private void changed() { if (responder != null) responder.accept(value); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); cursor = Math.min(cursor, maxLength); highlight = Math.min(highlight, maxLength); changed(); }
    }
    public int getMaxLength() { return maxLength; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public void addFormatter(TextFormatter formatter) { formatters.add(formatter); }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int position) { cursor = Math.clamp(position, 0, value.length()); }
    public void setHighlightPos(int position) { highlight = Math.clamp(position, 0, value.length()); }
    /** The text as shown (through the formatters, e.g. masked). */
    public String displayedText() {
        String shown = value;
        for (TextFormatter f : formatters) shown = f.format(shown, 0).plainText();
        return shown;
    }

    private boolean canConsumeInput() { return isActive() && isFocused() && editable; }
    /**
     * This only gives focus; Minecraft's EditBox also moves the cursor to the clicked character.
     */
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setFocused(true); }
    @Override public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        // Every typed code point goes in unchecked here; Minecraft's EditBox drops characters not
        // allowed in chat, such as control characters.
        insertText(Character.toString(event.codepoint()));
        return true;
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled here; Minecraft's EditBox also handles Delete, the arrow keys,
        // Home, End and the select-all, copy, cut and paste shortcuts.
        if (!canConsumeInput() || event.key() != 42) return false; // Backspace (SDL scancode)
        if (cursor == highlight && cursor > 0) highlight = cursor - 1;
        insertText("");
        return true;
    }
}
