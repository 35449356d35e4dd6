// Stand-in for Brigadier, written for this mod's calls; not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.Map;
import java.util.function.Predicate;

/** A fixed word; it matches only when followed by a space or the end of the line. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        int end = start + literal.length();
        String line = reader.getString();
        // Brigadier throws a literal-mismatch syntax error here; this stub returns false and
        // leaves the cursor where it was.
        if (!line.startsWith(literal, start) || end < line.length() && line.charAt(end) != ' ') return false;
        reader.setCursor(end);
        return true;
    }
}
