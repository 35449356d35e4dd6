// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

/** A file or folder inside the world folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public String getId() { return id; }
}
