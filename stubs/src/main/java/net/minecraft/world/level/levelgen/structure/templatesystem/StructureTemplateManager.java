// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** Structure templates by id; vanilla's are not shipped here, so only those put in are known. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    public Optional<StructureTemplate> get(Identifier id) { return Optional.ofNullable(templates.get(id)); }
    public void put(Identifier id, StructureTemplate template) { templates.put(id, template); }
}
