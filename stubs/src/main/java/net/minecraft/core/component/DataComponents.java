// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    /** Chat text is saved as its plain text. */
    private static final Codec<Component> TEXT = Codec.STRING.xmap(t -> (Component) Component.literal(t), Component::getString);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", TEXT);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", TEXT);
    public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore.CODEC);
    public static final DataComponentType<Rarity> RARITY = register("rarity", Codec.STRING.xmap(Rarity::valueOf, Rarity::name));
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", ItemAttributeModifiers.CODEC);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<FoodProperties> FOOD = register("food", FoodProperties.CODEC);
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", Consumable.CODEC);
    public static final DataComponentType<UseRemainder> USE_REMAINDER = register("use_remainder", UseRemainder.CODEC);
    public static final DataComponentType<Tool> TOOL = register("tool", Tool.CODEC);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", Equippable.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", BundleContents.CODEC);
    public static final DataComponentType<Boolean> FIRE_RESISTANT = register("fire_resistant", Codec.BOOL);
    public static final DataComponentType<net.minecraft.world.item.component.UseCooldown> USE_COOLDOWN = register("use_cooldown", net.minecraft.world.item.component.UseCooldown.CODEC);
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register("enchantments", net.minecraft.world.item.enchantment.ItemEnchantments.CODEC);
    /** The arrows a loaded crossbow holds. */
    public static final DataComponentType<java.util.List<net.minecraft.world.item.ItemStack>> CHARGED_PROJECTILES = register("charged_projectiles", net.minecraft.world.item.ItemStack.CODEC.listOf());

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), new DataComponentType<>(codec));
    }
}
