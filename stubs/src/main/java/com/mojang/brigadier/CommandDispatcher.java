// Stand-in for Brigadier, written for this mod's calls; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs command lines through it. Parts of a line are separated by single spaces; at each
 * node the children the source may use are tried, a matching literal before any argument. The line runs the command of
 * the node it ends on.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command; one registered again under the same name is merged into the earlier one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node now in the tree, which is the earlier one after a merge, whereas
        // Brigadier returns the node it just built.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses {@code input} (without a leading slash) as {@code source} and runs it, returning the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = walk(root, reader, source, new LinkedHashMap<>());
        return match.node().getCommand().run(new CommandContext<>(source, input, match.arguments()));
    }

    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            // Brigadier reports a line that ends without a command as an unknown command; only
            // this stub says Incomplete command.
            if (node.getCommand() == null) throw reader.error(node == root ? "Unknown command" : "Incomplete command");
            return new Match<>(node, arguments);
        }
        if (node != root) reader.skip();
        int start = reader.getCursor();
        List<CommandNode<S>> usable = node.getChildren().stream().filter(child -> child.canUse(source))
                .sorted(Comparator.comparing(child -> !(child instanceof LiteralCommandNode))).toList();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : usable) {
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, parsed)) continue;
                if (reader.canRead() && reader.peek() != ' ') throw reader.error("Expected a space after the argument");
                return walk(child, reader, source, parsed);
            } catch (CommandSyntaxException e) {
                // A matching literal decides the path; among arguments the one that got furthest reports.
                if (child instanceof LiteralCommandNode) throw e;
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
            }
        }
        reader.setCursor(start);
        if (failure != null) throw failure;
        throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }
}
