// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Player names seen on this server and their ids (the host adds each joining player). */
public class UserNameToIdResolver {
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();
    public void add(NameAndId entry) { byName.put(entry.name().toLowerCase(Locale.ROOT), entry); }
    /**
     * Names never added give empty here; Minecraft can also look them up online.
     */
    public Optional<NameAndId> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
    public Optional<NameAndId> get(UUID id) { return byName.values().stream().filter(e -> e.id().equals(id)).findFirst(); }
}
