// Stand-in for Brigadier, written for this mod's calls; not the real library.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects a node's children, requirement and command; {@link #build()} makes the node. Children are built with their
 * parent, so a child builder may still be extended after it was passed to {@link #then}.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        // Brigadier builds the child right away, so later changes to its builder are lost there;
        // this stub keeps the builder.
        children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected Predicate<S> getRequirement() {
        return requirement;
    }

    protected Command<S> getCommand() {
        return command;
    }

    public abstract CommandNode<S> build();

    /** Adds the built children to a freshly made node. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (ArgumentBuilder<S, ?> child : children) node.addChild(child.build());
        return node;
    }
}
