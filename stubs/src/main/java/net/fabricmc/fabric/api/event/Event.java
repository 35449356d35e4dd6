// Stand-in for Fabric API, written for this mod's calls; not the real thing.
// Every Fabric event holder uses this one class: it keeps its listeners and its invoker calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public class Event<T> {
    private final Class<T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    public Event(Class<T> type, Function<T[], T> invokerFactory) {
        this.type = type; this.invokerFactory = invokerFactory; rebuild();
    }

    public final T invoker() { return invoker; }
    public void register(T listener) { register(null, listener); }
    /**
     * The phase argument is ignored, so listeners always run in registration order; Fabric API
     * instead groups listeners by phase and runs the phases in their declared order.
     */
    public synchronized void register(Identifier phase, T listener) {
        if (listener == null) throw new NullPointerException("listener");
        listeners.add(listener); rebuild();
    }
    public synchronized int listenerCount() { return listeners.size(); }

    @SuppressWarnings("unchecked")
    private synchronized void rebuild() {
        T[] array = listeners.toArray((T[]) Array.newInstance(type, 0));
        invoker = invokerFactory.apply(array);
    }
}
