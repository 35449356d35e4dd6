// Stand-in for Fabric API (armor renderer), written for this mod's calls; not the real thing.
// Renderers are kept per item (get); nothing calls them for drawing in the stand-in.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

@FunctionalInterface
public interface ArmorRenderer {
    void render(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, HumanoidRenderState state, EquipmentSlot slot, int light, HumanoidModel<HumanoidRenderState> contextModel);

    static void register(ArmorRenderer renderer, ItemLike... items) {
        for (ItemLike item : items) {
            if (item == null) throw new NullPointerException("armor item is null");
            if (ArmorRenderers.MAP.putIfAbsent(item.asItem(), renderer) != null) throw new IllegalArgumentException("Custom armor renderer already exists for " + item.asItem());
        }
    }
    static ArmorRenderer get(ItemLike item) { return ArmorRenderers.MAP.get(item.asItem()); }
}

final class ArmorRenderers {
    static final Map<Item, ArmorRenderer> MAP = new ConcurrentHashMap<>();
    private ArmorRenderers() {}
}
