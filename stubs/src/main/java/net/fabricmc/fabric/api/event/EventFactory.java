// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}
    public static <T> Event<T> createArrayBacked(Class<T> type, Function<T[], T> invokerFactory) { return new Event<>(type, invokerFactory); }
    public static <T> Event<T> createArrayBacked(Class<T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return new Event<>(type, listeners -> listeners.length == 0 ? emptyInvoker : invokerFactory.apply(listeners));
    }
}
