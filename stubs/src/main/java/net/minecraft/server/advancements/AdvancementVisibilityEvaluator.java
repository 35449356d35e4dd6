// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.advancements;

import java.util.function.Predicate;
import net.minecraft.advancements.AdvancementNode;

/**
 * Which advancements of a tree a player sees: a done one always; otherwise one with a display that is not
 * hidden, when it is a root or its parent is done. Advancements without a display are never shown.
 */
public final class AdvancementVisibilityEvaluator {
    @FunctionalInterface public interface Output { void accept(AdvancementNode advancement, boolean visible); }

    public static void evaluateVisibility(AdvancementNode root, Predicate<AdvancementNode> done, Output output) {
        var display = root.advancement().display();
        // Only the node and its parent are consulted, while Minecraft's evaluator also looks
        // further up and down the tree.
        boolean visible = display.isPresent() && (done.test(root)
                || !display.get().hidden() && (root.parent() == null || done.test(root.parent())));
        output.accept(root, visible);
        for (AdvancementNode child : root.children()) evaluateVisibility(child, done, output);
    }

    private AdvancementVisibilityEvaluator() {}
}
