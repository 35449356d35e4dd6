/*
 * Wraps a container screen's validity check, its actions and its close handler, so generated code
 * runs inside a runtime budget. A failure traced to generated classes disables that screen instead
 * of propagating. A disabled screen reports itself invalid through canUse and skips further
 * actions, but its close handler still runs.
 */
package dev.drasafen.runtime;

import dev.drasafen.game.NativeApi;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.slf4j.LoggerFactory;

/** Runs screen callbacks under a budget and disables a screen once its generated code fails. */
public final class ScreenCallbacks {
    /**
     * A weak set, so menus that are no longer referenced drop out without explicit removal.
     */
    private static final Set<AbstractContainerMenu> FAILED = Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean canUse(AbstractContainerMenu screen, Player player) {
        // The client checks validity directly, with no budget and no failure tracking.
        if (player.level().isClientSide()) return screen.stillValid(player);
        return call(screen, player, () -> screen.stillValid(player), false, false);
    }

    public static void run(AbstractContainerMenu screen, Player player, Runnable action) {
        call(screen, player, () -> { action.run(); return null; }, null, false);
    }

    public static void close(AbstractContainerMenu screen, Player player, Runnable action) {
        call(screen, player, () -> { action.run(); return null; }, null, true);
    }

    private static <T> T call(
            AbstractContainerMenu screen, Player player, Supplier<T> action, T fallback, boolean closing) {
        // Close handlers run even after a failure, so their cleanup is not skipped.
        if (!closing && FAILED.contains(screen)) return fallback;
        RuntimeBudget.begin();
        try {
            return action.get();
        } catch (Throwable error) {
            if (!generatedFailure(error)) {
                // Failures not traced to generated code propagate unchanged; only checked
                // throwables are wrapped.
                if (error instanceof RuntimeException e) throw e;
                if (error instanceof Error fatal) throw fatal;
                throw new RuntimeException(error);
            }
            // add returns false on repeats, so each screen logs and messages the player only once.
            if (FAILED.add(screen)) {
                LoggerFactory.getLogger("DrasaFen")
                    .warn("Generated interface stopped: {}", screen.getClass().getName(), error);
                NativeApi.message(player, Component.literal(
                    "Generated interface stopped. The screen will close; /ic revise can repair its code."), false);
            }
            return fallback;
        } finally {
            // Always paired with the begin() above, so nested budgets stay balanced.
            RuntimeBudget.end();
        }
    }

    private static boolean generatedFailure(Throwable error) {
        // Follows the cause chain at most 16 levels, which bounds the walk even if the causes form
        // a cycle.
        for (int depth = 0; error != null && depth < 16; depth++, error = error.getCause()) {
            for (StackTraceElement frame : error.getStackTrace()) {
                if (frame.getClassName().startsWith("dev.drasafen.generated.")) return true;
            }
        }
        return false;
    }

    private ScreenCallbacks() {}
}
