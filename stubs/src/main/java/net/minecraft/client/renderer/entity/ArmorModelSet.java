// Stand-in for Minecraft's ArmorModelSet, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public T get(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> throw new IllegalStateException("No model for slot: " + slot);
        };
    }
    public <U> ArmorModelSet<U> map(Function<? super T, ? extends U> f) { return new ArmorModelSet<>(f.apply(head), f.apply(chest), f.apply(legs), f.apply(feet)); }
    public static <M> ArmorModelSet<M> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet models, Function<? super ModelPart, ? extends M> factory) {
        return layers.map(layer -> factory.apply(models.bakeLayer(layer)));
    }
}
