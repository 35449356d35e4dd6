// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item APPLE = register("apple", new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3f).build()));
    /**
     * These are all plain items here. In Minecraft, the crafting table, ice, sapling, seeds and
     * bricks are block items that place their block, and the buckets, spawn egg and potion have
     * their own item classes.
     */
    public static final Item CRAFTING_TABLE = register("crafting_table", new Item.Properties());
    public static final Item ICE = register("ice", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());   // the wish prompt's own example of a real item
    public static final Item OAK_SAPLING = register("oak_sapling", new Item.Properties());
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item.Properties());
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
    // the other item ids the mod names: the wish prompt's examples, advancement icons, a remainder example
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().stacksTo(1));
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg", new Item.Properties());
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1));
    public static final Item BRICKS = register("bricks", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item BOWL = register("bowl", new Item.Properties());

    private Items() {}

    private static Item register(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
