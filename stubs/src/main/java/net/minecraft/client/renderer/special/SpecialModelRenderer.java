// Stand-in for Minecraft's SpecialModelRenderer, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean glint, int outlineColor);
    void getExtents(Consumer<Vector3fc> output);
    T extractArgument(ItemStack stack);

    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);
        MapCodec<? extends Unbaked<T>> type();
    }
    interface BakingContext {
        EntityModelSet entityModelSet();
    }
}
