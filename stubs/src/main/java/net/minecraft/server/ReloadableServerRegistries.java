// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The data-pack registries a server reloads; here only loot tables, empty unless put in. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new ConcurrentHashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key, LootTable.EMPTY); }
        public void putLootTable(ResourceKey<LootTable> key, LootTable table) { lootTables.put(key, table); }
    }
}
