// Stand-in for Fabric API (block entity renderer registry), written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRendererRegistry {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new ConcurrentHashMap<>();
    private BlockEntityRendererRegistry() {}

    public static <E extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends E> type, BlockEntityRendererProvider<E, S> provider) {
        PROVIDERS.put(type, provider);
    }
    public static BlockEntityRendererProvider<?, ?> get(BlockEntityType<?> type) { return PROVIDERS.get(type); }
}
