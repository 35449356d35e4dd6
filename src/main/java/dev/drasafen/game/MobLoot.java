/*
 * Checks that every reward a set of mob traits declares actually exists, and spawns those rewards
 * when a robot mob drops loot. Rewards are either registered vanilla items or "discovery:"
 * references looked up in the server's catalog.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.MobTraits;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Validation and dropping of the rewards declared in mob traits. */
public final class MobLoot {
    /**
     * Throws on the first unresolvable reference: an unregistered native type, a "discovery:" id
     * missing from the catalog, an unregistered item or air, or a loot table with no JSON resource
     * at /data/<namespace>/loot_table/<path>.json on the classpath.
     */
    public static void validateReferences(MobTraits traits, Catalog catalog) throws java.io.IOException {
        if(traits==null) return; traits.checked(); if(traits.nativeType()!=null&&!BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(traits.nativeType()))) throw new IllegalArgumentException("Unregistered native mob type: "+traits.nativeType());
        for(var d:traits.drops()) if(d.item().startsWith("discovery:")){ if(catalog.get(d.item().substring(10))==null) throw new IllegalArgumentException("Reward discovery is not registered: "+d.item()); } else if(!BuiltInRegistries.ITEM.containsKey(Identifier.parse(d.item()))||d.item().equals("minecraft:air")) throw new IllegalArgumentException("Unregistered reward item: "+d.item());
        if(traits.lootTable()!=null){Identifier id=Identifier.parse(traits.lootTable()); String path="/data/"+id.getNamespace()+"/loot_table/"+id.getPath()+".json"; if(MobLoot.class.getResource(path)==null) throw new IllegalArgumentException("Unknown bundled entity loot table: "+traits.lootTable()+"; use a real nativeType with lootTable=null or an installed table resource");}
    }
    /**
     * Each drop rolls its chance independently. The count is uniform in min..max, e.g. min 1, max
     * 3 gives nextInt(3) of 0..2, so 1..3 items. A roll of zero spawns nothing.
     */
    static void explicit(RobotEntity mob, MobTraits traits) {
        for (var d : traits.drops()) if (mob.getRandom().nextDouble() < d.chance()) {
            int n = d.min() + mob.getRandom().nextInt(d.max() - d.min() + 1); if (n==0) continue;
            try {
                if (d.item().startsWith("discovery:")) {
                    // substring(10) strips the "discovery:" prefix. Stacks are built one at a time
                    // and capped at their maximum size, so 70 of a 64-stack item drop as 64 then
                    // 6.
                    Discovery item = GameServices.get(mob.level().getServer()).catalog.get(d.item().substring(10)); if (item == null) throw new java.io.IOException("Missing registered reward " + d.item());
                    while (n > 0) { var stack = Stacks.create(item); int c = Math.min(n, stack.getMaxStackSize()); stack.setCount(c); mob.spawnAtLocation((net.minecraft.server.level.ServerLevel)mob.level(), stack); n -= c; }
                } else { Identifier id=Identifier.parse(d.item()); if(!BuiltInRegistries.ITEM.containsKey(id)) throw new java.io.IOException("Missing item "+id); var stack=new ItemStack(BuiltInRegistries.ITEM.getValue(id),n); while(!stack.isEmpty()) mob.spawnAtLocation((net.minecraft.server.level.ServerLevel)mob.level(), stack.split(Math.min(stack.getCount(),stack.getMaxStackSize()))); }
            } catch (Exception failed) { DrasaFen.LOGGER.error("Cannot drop declared reward {} for {}", d.item(), mob.getUUID(), failed); }
        }
    }
    private MobLoot() {}
}
