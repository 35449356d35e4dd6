// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** A level's saved data, one SNBT file per type under the data folder (when there is one). */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    private Path file(SavedDataType<?> type) { return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".snbt"); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null) return (T) cached;
        T value = null;
        if (dataFolder != null && Files.exists(file(type))) {
            // The type's dataFixType is never applied here; Minecraft updates older saved data
            // with it before decoding.
            try { value = type.codec().decodeTag(TagParser.parseCompoundFully(Files.readString(file(type)))); }
            catch (Exception e) { org.slf4j.LoggerFactory.getLogger("DimensionDataStorage").warn("Could not read {}", file(type), e); }
        }
        if (value == null) value = type.constructor().get();
        cache.put(type, value);
        return value;
    }

    /** Writes every dirty value and marks it clean. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void saveAndJoin() {
        if (dataFolder == null) return;
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            try {
                Path file = file(e.getKey());
                Files.createDirectories(file.getParent());
                // Writes on the calling thread; Minecraft queues the writes and then waits for
                // them.
                Files.writeString(file, ((SavedDataType) e.getKey()).codec().encodeTag(e.getValue()).toString());
                e.getValue().setDirty(false);
            } catch (IOException ex) { org.slf4j.LoggerFactory.getLogger("DimensionDataStorage").warn("Could not save {}", e.getKey().id(), ex); }
        }
    }
}
