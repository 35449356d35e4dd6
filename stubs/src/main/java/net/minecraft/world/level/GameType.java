// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);
    private final int id;
    GameType(int id) { this.id = id; }
    public int getId() { return id; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public boolean isCreative() { return this == CREATIVE; }
    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values()) if (t.getName().equals(name)) return t;
        return fallback;
    }
    public static GameType byName(String name) { return byName(name, SURVIVAL); }
    public static GameType byId(int id) { for (GameType t : values()) if (t.id == id) return t; return SURVIVAL; }
}
