// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;

/** The attributes an entity type has, with their base values. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> bases;

    private AttributeSupplier(Map<Holder<Attribute>, Double> bases) { this.bases = Map.copyOf(bases); }

    public static Builder builder() { return new Builder(); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = bases.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }
    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        if (!bases.containsKey(attribute)) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.setBaseValue(bases.get(attribute));
        return instance;
    }
    public Map<Holder<Attribute>, Double> values() { return bases; }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> attribute, double base) { bases.put(attribute, base); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(bases); }
    }
}
