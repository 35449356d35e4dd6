// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/** The server's data packs: the built-in one and each pack in the world's datapacks folder, all enabled. */
public class PackRepository {
    private final Path folder;
    public PackRepository(Path folder) { this.folder = folder; }

    /** "vanilla", then "file/<name>" for each pack in the folder. */
    public Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>(List.of("vanilla"));
        try (Stream<Path> packs = Files.list(folder)) { packs.map(p -> "file/" + p.getFileName()).sorted().forEach(ids::add); }
        catch (IOException noFolder) { }
        return ids;
    }
}
