// Stand-in for Fabric API (key mapping registration), written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping m : REGISTERED) if (m.getName().equals(mapping.getName())) throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        REGISTERED.add(mapping);
        return mapping;
    }
    /** The mappings registered by mods, in order. */
    public static List<KeyMapping> registered() { return List.copyOf(REGISTERED); }
}
