// Stand-in for Minecraft's TextureManager, written for this mod's calls; not the real thing.
// Keeps the textures registered by id; asking for an unknown id gives (and keeps) an empty placeholder texture.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
    /**
     * Nothing is read here, unlike Minecraft, which loads an unknown id from the resource files.
     */
    public AbstractTexture getTexture(Identifier id) { return textures.computeIfAbsent(id, k -> new AbstractTexture() {}); }
    /** Whether a texture is registered under the id. */
    public boolean has(Identifier id) { return textures.containsKey(id); }
}
