// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

/** An item, a count and the stack's own components (the item's defaults, as changed on this stack). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, Map.of());
    /**
     * Saved as {id, count, components}; components list those differing from the item's defaults
     * ("!id" marks a removed default). Component types without a codec are not saved.
     */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::save, ItemStack::load);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, null); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components != null ? components : item == null ? Map.of() : item.components().asMap());
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int count) { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    /** The same components and count on another item. */
    public ItemStack transmuteCopy(ItemLike other, int count) {
        if (isEmpty()) return EMPTY;
        Map<DataComponentType<?>, Object> merged = new LinkedHashMap<>(other.asItem().components().asMap());
        components.forEach((type, value) -> { if (!Objects.equals(item.components().get(type), value)) merged.put(type, value); });
        for (DataComponentType<?> type : item.components().keySet()) if (!components.containsKey(type)) merged.remove(type);
        return new ItemStack(other.asItem(), count, merged);
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> edit) { return set(type, edit.apply(getOrDefault(type, fallback))); }
    public DataComponentMap getComponents() { return new DataComponentMap(components); }
    public void applyComponents(DataComponentMap changes) { if (this != EMPTY) components.putAll(changes.asMap()); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    /**
     * Minecraft lets a damageable stack stack while it is undamaged, but here any damageable stack
     * is unstackable.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * Unlike Minecraft, the unbreakable component is not checked, so an unbreakable item still
     * counts as damageable.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }
    /** Wears the stack by amount; it breaks (count drops by one) at full damage. Creative players take no wear. */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || owner instanceof Player p && p.isCreative()) return;
        // Minecraft applies wear only on the server and first reduces the amount through
        // Unbreaking, while here the full amount applies on either side.
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) { shrink(1); setDamageValue(0); }
        else setDamageValue(damage);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName();
    }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }
    public String getDescriptionId() { return getItem().getDescriptionId(); }
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    /** Each tick while in an entity's inventory (slot: the equipment slot it is in, or null); nothing happens here. */
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, EquipmentSlot slot) {}

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private static Tag save(ItemStack stack) {
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        t.putInt("count", stack.getCount());
        CompoundTag changes = new CompoundTag();
        if (!stack.isEmpty()) {
            DataComponentMap defaults = stack.item.components();
            stack.components.forEach((type, value) -> {
                if (type.codec() != null && !Objects.equals(defaults.get(type), value))
                    changes.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), encode(type, value));
            });
            for (DataComponentType<?> type : defaults.keySet())
                if (!stack.components.containsKey(type)) changes.put("!" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type), new CompoundTag());
        }
        if (!changes.isEmpty()) t.put("components", changes);
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) { return type.codec().encodeTag((T) value); }

    private static ItemStack load(Tag tag) {
        CompoundTag t = tag.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + tag));
        Identifier id = Identifier.parse(t.getStringOr("id", "minecraft:air"));
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + id);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        int count = t.getIntOr("count", 1);
        // Air or a count of zero or less gives EMPTY here, while Minecraft's CODEC rejects air and
        // counts outside 1 to 99.
        if (item == Items.AIR || count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag changes = t.getCompoundOrEmpty("components");
        for (String key : changes.keySet()) {
            boolean removed = key.startsWith("!");
            Identifier typeId = Identifier.parse(removed ? key.substring(1) : key);
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
            if (type == null) throw new IllegalArgumentException("Unknown component " + typeId);
            if (removed) stack.components.remove(type);
            else if (type.codec() != null) stack.components.put(type, type.codec().decodeTag(changes.get(key)));
        }
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
