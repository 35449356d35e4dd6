// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with values for its properties; a new state is made on each change. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    @Override public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return owner.isAirBlock(); }
    /**
     * This is always the empty fluid, so a waterlogged state still reports no water, unlike
     * Minecraft.
     */
    public net.minecraft.world.level.material.FluidState getFluidState() { return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState(); }
    public net.minecraft.world.level.block.SoundType getSoundType() { return owner.properties().soundType(); }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresTool(); }
    public int getLightEmission() { return owner.lightEmission(this); }
    /**
     * Any non-air block that can occlude conducts here, while Minecraft's default asks whether the
     * collision shape is a full block.
     */
    public boolean isRedstoneConductor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return !isAir() && owner.properties().canOcclude(); }
    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return owner.getShape(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return owner.collisionShape(this, level, pos);
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    /**
     * Each call builds a new object, so states must be compared with equals, while Minecraft hands
     * back shared instances for which == works.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(owner, Collections.unmodifiableMap(copy));
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        T next = possible.get((possible.indexOf(getValue(property)) + 1) % possible.size());
        return setValue(property, next);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.owner == owner && s.values.equals(values); }
    @Override public int hashCode() { return 31 * System.identityHashCode(owner) + values.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            b.append('[');
            // Values are printed with their own toString, so enum values appear upper case, e.g.
            // facing=NORTH, while Minecraft prints each value through the property's getName,
            // giving facing=north.
            values.forEach((p, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(v));
            b.append(']');
        }
        return b.toString();
    }
}
