// Stand-in for Minecraft's KeyMapping, written for this mod's calls; not the real thing.
// A named key binding; it is down while the host says so (setDown). Every mapping made is listed by name (all/get).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static Category register(Identifier id) { return new Category(id); }
    }

    private final String name;
    private final int defaultKey;
    private final Category category;
    private volatile boolean down;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name; this.defaultKey = defaultKey; this.category = category;
        synchronized (ALL) { ALL.put(name, this); }
    }
    public String getName() { return name; }
    public int getDefaultKey() { return defaultKey; }
    public Category getCategory() { return category; }
    public boolean isDown() { return down; }
    /** Host: press or release this mapping. */
    public void setDown(boolean down) { this.down = down; }

    public static List<KeyMapping> all() { synchronized (ALL) { return new ArrayList<>(ALL.values()); } }
    public static KeyMapping get(String name) { synchronized (ALL) { return ALL.get(name); } }
    @Override public String toString() { return name; }
}
