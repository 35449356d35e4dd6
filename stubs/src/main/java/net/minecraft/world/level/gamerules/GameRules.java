// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/** The rule values of a world; unset rules have their default. */
public class GameRules {
    public static final GameRule<Integer> RESPAWN_RADIUS = new GameRule<>("respawn_radius", 10);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
    /**
     * The server argument is ignored here; Minecraft uses it to announce the change.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
}
