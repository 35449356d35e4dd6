// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The folder holding saved worlds. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }
    public Path getBaseDir() { return baseDir; }
    /** The folder of the world with this id (a folder name under the base folder). */
    public LevelStorageAccess createAccess(String levelId) throws java.io.IOException {
        // No session lock is taken here, unlike Minecraft, which locks the world folder while the
        // access is open.
        Path dir = baseDir.resolve(levelId).normalize();
        if (!baseDir.equals(dir.getParent())) throw new java.io.IOException("Invalid world folder name " + levelId);
        return new LevelStorageAccess(dir);
    }


    /** One world's folder. */
    public static class LevelStorageAccess {
        private final Path levelDir;

        public LevelStorageAccess(Path levelDir) { this.levelDir = levelDir; }

        public Path getLevelPath(LevelResource resource) { return levelDir.resolve(resource.id()).normalize(); }
        public boolean hasWorldData() { return Files.exists(getLevelPath(LevelResource.LEVEL_DATA_FILE)); }
    }
}
