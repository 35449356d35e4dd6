// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The folder holding saved worlds. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }


    /** One world's folder. */
    public static class LevelStorageAccess {
        private final Path levelDir;

        public LevelStorageAccess(Path levelDir) { this.levelDir = levelDir; }

        public Path getLevelPath(LevelResource resource) { return levelDir.resolve(resource.id()).normalize(); }
        public boolean hasWorldData() { return Files.exists(getLevelPath(LevelResource.LEVEL_DATA_FILE)); }
    }
}
