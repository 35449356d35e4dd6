/*
 * Keeps one ModelService per running server, keyed by object identity, built on first request from
 * the shared drasafen.json config and a drasafen folder inside that server's world. close tears
 * down the server's live programs before dropping and closing its service.
 */
package dev.drasafen.game;

import dev.drasafen.core.Catalog;
import dev.drasafen.core.ModelService;
import dev.drasafen.runtime.LivePrograms;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Per-server game service lookup, opened lazily from the config and world directory. */
public final class GameServices {
    private static final Map<MinecraftServer, ModelService> SERVICES = new IdentityHashMap<>();

    public static synchronized ModelService get(MinecraftServer server) {
        // If loading the config or opening the catalog throws, computeIfAbsent stores no entry, so
        // the IllegalStateException reaches the caller and the next get retries from scratch.
        return SERVICES.computeIfAbsent(server, s -> {
            try {
                ModelService.Config cfg = ModelService.Config.load(FabricLoader.getInstance().getConfigDir().resolve("drasafen.json"));
                Path root = s.getWorldPath(LevelResource.ROOT).resolve("drasafen");
                return new ModelService(cfg, new Catalog(root, cfg.catalogCache), root.resolve("generation.log"), FabricLoader.getInstance().getConfigDir());
            } catch (Exception e) { throw new IllegalStateException("Cannot open Infinite Crafter catalog", e); }
        });
    }
    /**
     * Synchronized like get, so a lookup cannot recreate the entry while it is being removed.
     */
    public static synchronized void close(MinecraftServer server) { LivePrograms.clear(server); var service=SERVICES.remove(server); if(service!=null) service.close(); }
}
