// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootTableEvents {
    private LootTableEvents() {}

    /** Fired after a loot table rolled its drops; listeners may change the list. */
    public static final Event<ModifyDrops> MODIFY_DROPS = EventFactory.createArrayBacked(ModifyDrops.class,
        ls -> (t, c, d) -> { for (ModifyDrops l : ls) l.modifyLootTableDrops(t, c, d); });

    @FunctionalInterface public interface ModifyDrops { void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops); }
}
