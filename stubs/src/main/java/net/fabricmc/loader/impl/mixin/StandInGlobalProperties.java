// Stand-in for Fabric Loader's mixin setup, written for this mod's needs; not the real thing.
// The Mixin library's global property store (a map for the JVM), found through
// META-INF/services/org.spongepowered.asm.service.IGlobalPropertyService.
package net.fabricmc.loader.impl.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class StandInGlobalProperties implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}
    private static final Map<Key, Object> VALUES = new ConcurrentHashMap<>();

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key) { return (T) VALUES.get((Key) key); }
    @Override public void setProperty(IPropertyKey key, Object value) {
        if (value == null) VALUES.remove((Key) key); else VALUES.put((Key) key, value);
    }
    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) VALUES.getOrDefault((Key) key, defaultValue); }
    @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = VALUES.get((Key) key);
        return value == null ? defaultValue : value.toString();
    }
}
