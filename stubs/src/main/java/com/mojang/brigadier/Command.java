// Stand-in for Brigadier, written for this mod's calls; not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a node runs when a command line ends on it; returns a result count. */
@FunctionalInterface
public interface Command<S> {
    /**
     * No SINGLE_SUCCESS constant, unlike Brigadier.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
