/*
 * Routes special item model rendering to per-item callbacks through one shared renderer. The first
 * register() call adds the Unbaked codec to the special model type table, and baking that type
 * returns INSTANCE. submit() then picks the callback by item and hands it the display context set
 * by withMode.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import dev.drasafen.DrasaFen;
import dev.drasafen.mixin.SpecialModelTypesAccessor;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Special item model renderer that dispatches to per-item render callbacks. */
public final class LegacyItemRenderers implements SpecialModelRenderer<ItemStack> {
    public static final LegacyItemRenderers INSTANCE = new LegacyItemRenderers();
    /**
     * Keyed by item identity, not equals; an item registered twice keeps only its last callback.
     */
    private final Map<Item, Renderer> callbacks = new IdentityHashMap<>();
    private boolean registered;

    /**
     * Per-thread display context, NONE unless a withMode call is running.
     */
    private static final ThreadLocal<ItemDisplayContext> MODE = ThreadLocal.withInitial(() -> ItemDisplayContext.NONE);

    public static void withMode(ItemDisplayContext mode, Runnable callback) {
        ItemDisplayContext previous = MODE.get();
        MODE.set(mode);
        // Restores the previous context even if the callback throws, so nested calls unwind
        // correctly.
        try { callback.run(); } finally { MODE.set(previous); }
    }

    @Override
    public void getExtents(Consumer<Vector3fc> out) {
        // Reports a unit cube from 0,0,0 to 1,1,1 as the model bounds.
        out.accept(new Vector3f(0, 0, 0));
        out.accept(new Vector3f(1, 1, 1));
    }

    public void register(Item item, Renderer renderer) {
        if (!registered) {
            SpecialModelTypesAccessor.imagine$getTypes().put(DrasaFen.id("discovery"), Unbaked.CODEC);
            registered = true;
        }
        callbacks.put(item, renderer);
    }

    @Override
    public ItemStack extractArgument(ItemStack stack) {
        // Renders from a copy, detached from the caller's stack.
        return stack.copy();
    }

    @Override
    public void submit(ItemStack stack, PoseStack matrix, SubmitNodeCollector collector, int light, int overlay, boolean glint, int outline) {
        ItemDisplayContext mode = MODE.get();
        // The buffer is closed on every path, including a null stack or an item with no callback,
        // both of which draw nothing.
        try (GeometryBuffer consumers = new GeometryBuffer(collector)) {
            if (stack == null) return;
            Renderer renderer = callbacks.get(stack.getItem());
            if (renderer != null) renderer.render(stack, mode, matrix, consumers, light, overlay);
        }
    }

    @FunctionalInterface
    public interface Renderer {
        void render(ItemStack stack, ItemDisplayContext mode, PoseStack matrix, GeometryBuffer consumers, int light, int overlay);
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<ItemStack> {
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());
        @Override
        public SpecialModelRenderer<ItemStack> bake(SpecialModelRenderer.BakingContext models) {
            return INSTANCE;
        }
        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }
    }
}
