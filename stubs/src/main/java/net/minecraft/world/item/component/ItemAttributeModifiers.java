// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
    public static final Codec<ItemAttributeModifiers> CODEC = Codec.of(ItemAttributeModifiers::save, ItemAttributeModifiers::load);

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {}

    public ItemAttributeModifiers { modifiers = List.copyOf(modifiers); }

    public static Builder builder() { return new Builder(); }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) if (e.slot().test(slot)) action.accept(e.attribute(), e.modifier());
    }

    private static Tag save(ItemAttributeModifiers value) {
        ListTag list = new ListTag();
        for (Entry e : value.modifiers) {
            CompoundTag t = new CompoundTag();
            t.putString("type", BuiltInRegistries.ATTRIBUTE.getKey(e.attribute().value()).toString());
            t.putString("id", e.modifier().id().toString());
            t.putDouble("amount", e.modifier().amount());
            // Operation and slot are written as their Java constant names here, whereas
            // Minecraft's codec writes its own lower-case names such as add_value.
            t.putString("operation", e.modifier().operation().name());
            t.putString("slot", e.slot().name());
            list.add(t);
        }
        return list;
    }

    private static ItemAttributeModifiers load(Tag tag) {
        Builder b = builder();
        for (Tag entry : tag.asList().orElseThrow(() -> new IllegalArgumentException("Not a list: " + tag))) {
            CompoundTag t = entry.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + entry));
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.getValue(Identifier.parse(t.getStringOr("type", "")));
            if (attribute == null) throw new IllegalArgumentException("Unknown attribute " + t.getStringOr("type", ""));
            b.add(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute),
                    new AttributeModifier(Identifier.parse(t.getStringOr("id", "")), t.getDoubleOr("amount", 0),
                            AttributeModifier.Operation.valueOf(t.getStringOr("operation", "ADD_VALUE"))),
                    EquipmentSlotGroup.valueOf(t.getStringOr("slot", "ANY")));
        }
        return b.build();
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        /** A modifier with the same id on the same attribute replaces the earlier one. */
        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.removeIf(e -> e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id()));
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }
        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(entries); }
    }
}
