// Stand-in for Minecraft's BlockEntityRendererProvider, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /**
     * Holds nothing here, unlike Minecraft's context, which carries the models and font a renderer
     * needs.
     */
    class Context {
        public Context() {}
    }
}
