// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The values an entity keeps in sync; here simply a map, set calls the holder back. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final SyncedDataHolder holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<Integer, Object> values) { this.holder = holder; this.values = values; }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        // Ids come from one counter shared by all classes, unlike Minecraft, which numbers each
        // class's ids after those its superclasses defined.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not defined: " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not defined: " + key.id());
        if (java.util.Objects.equals(values.get(key.id()), value)) return;
        values.put(key.id(), value);
        holder.onSyncedDataUpdated(key);
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        /**
         * A repeated id overwrites the earlier value here, where Minecraft's builder throws.
         */
        public <T> Builder define(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); return this; }
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}
