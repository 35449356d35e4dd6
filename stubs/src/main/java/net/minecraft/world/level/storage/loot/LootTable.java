// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table: the stacks it always drops (vanilla tables are not read, so they drop nothing);
 * listeners of LootTableEvents.MODIFY_DROPS may change the drops of every roll.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<ItemStack> drops;

    public LootTable(List<ItemStack> drops) { this.drops = List.copyOf(drops); }

    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> output) {
        List<ItemStack> rolled = new ArrayList<>();
        for (ItemStack s : drops) rolled.add(s.copy());
        LootContext context = new LootContext(params, seed == 0 ? RandomSource.create() : RandomSource.create(seed));
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(Holder.direct(this), context, rolled);
        rolled.forEach(output);
    }
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> out = new ArrayList<>();
        getRandomItems(params, 0, out::add);
        return out;
    }
}
