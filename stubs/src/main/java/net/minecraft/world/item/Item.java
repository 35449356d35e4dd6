// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of item: its default components and what using it does. */
public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        this.components = new DataComponentMap(properties.components);
        // An item without an id gets a fixed placeholder key here, where Minecraft fails at
        // construction because the id is not set.
        this.descriptionId = properties.id == null ? "item.unregistered"
                : (properties.blockPrefix ? "block." : "item.") + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath().replace('/', '.');
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public DataComponentMap components() { return components; }
    public net.minecraft.core.Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public String getDescriptionId() { return descriptionId; }
    public Component getName() { return Component.translatable(descriptionId); }
    @Override public Item asItem() { return this; }

    /** Equippable items go on, food and consumables start being used, anything else passes. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Minecraft checks the consumable component before the equippable one, swaps only
        // equipment marked swappable, and gives FAIL rather than PASS for food the player cannot
        // eat.
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) {
            ItemStack worn = player.getItemBySlot(equippable.slot());
            player.setItemSlot(equippable.slot(), stack.copy());
            player.setItemInHand(hand, worn.copy());
            return InteractionResult.SUCCESS;
        }
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (stack.has(DataComponents.CONSUMABLE) && (food == null || player.canEat(food.canAlwaysEat()))) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    /** Food feeds a player, consume effects apply, and one item is used up. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) return stack;
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && user instanceof Player player) player.getFoodData().eat(food.nutrition(), food.saturation());
        if (!level.isClientSide()) for (var effect : consumable.onConsumeEffects()) effect.apply(level, stack, user);
        if (!(user instanceof Player p && p.isCreative())) stack.shrink(1);
        return stack;
    }
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) { return false; }
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable == null ? 0 : consumable.consumeTicks();
    }
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable == null ? ItemUseAnimation.NONE : consumable.animation();
    }
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool == null ? 1f : tool.getMiningSpeed(state);
    }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }
    /** A tool loses durability for each block it mines. */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        Tool tool = stack.get(DataComponents.TOOL);
        if (tool == null) return false;
        // Minecraft skips wear on blocks that break instantly (zero hardness), while this stub
        // wears the tool on those too.
        if (!level.isClientSide() && tool.damagePerBlock() > 0) stack.hurtAndBreak(tool.damagePerBlock(), miner, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        return true;
    }
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        ResourceKey<Item> id;
        boolean blockPrefix;

        public Properties() {
            // Minecraft's common defaults also include enchantments, repair cost, attribute
            // modifiers and more, while items here start with only these three.
            components.put(DataComponents.MAX_STACK_SIZE, 64);
            components.put(DataComponents.LORE, ItemLore.EMPTY);
            components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }
        public Properties durability(int max) { component(DataComponents.MAX_DAMAGE, max); component(DataComponents.DAMAGE, 0); return stacksTo(1); }
        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }
        public Properties fireResistant() { return component(DataComponents.FIRE_RESISTANT, true); }
        public Properties food(FoodProperties food) {
            component(DataComponents.FOOD, food);
            return component(DataComponents.CONSUMABLE, Consumable.builder().build());
        }
        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type); else components.put(type, value);
            return this;
        }
        /** Durability, defense modifiers and the worn slot of a piece of armor. */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            Identifier id = Identifier.withDefaultNamespace("armor." + type.name().toLowerCase(java.util.Locale.ROOT));
            EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
            durability(type.getDurability(material.durability()));
            // Minecraft also adds knockback resistance when the material has any, plus
            // enchantability, a repair ingredient and an equip sound and model, none of which are
            // set here.
            component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                    .add(Attributes.ARMOR, new AttributeModifier(id, material.defense().getOrDefault(type, 0), AttributeModifier.Operation.ADD_VALUE), group)
                    .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, material.toughness(), AttributeModifier.Operation.ADD_VALUE), group)
                    .build());
            return component(DataComponents.EQUIPPABLE, new Equippable(type.getSlot()));
        }
    }
}
