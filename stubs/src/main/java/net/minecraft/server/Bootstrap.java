// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server;

import java.util.concurrent.atomic.AtomicBoolean;

/** Loads the vanilla constant classes, which register their objects when loaded. Call once before anything looks them up. */
public final class Bootstrap {
    private static final AtomicBoolean DONE = new AtomicBoolean();

    private Bootstrap() {}

    public static void bootStrap() {
        // This only loads the listed classes once, while Minecraft's bootStrap also sets up and
        // freezes the built-in registries.
        if (!DONE.compareAndSet(false, true)) return;
        touch(net.minecraft.core.component.DataComponents.class, net.minecraft.world.entity.ai.attributes.Attributes.class,
                net.minecraft.world.effect.MobEffects.class, net.minecraft.world.level.material.Fluids.class,
                net.minecraft.world.level.block.Blocks.class, net.minecraft.world.item.Items.class,
                net.minecraft.world.level.block.entity.BlockEntityType.class, net.minecraft.world.entity.EntityTypes.class,
                net.minecraft.world.inventory.MenuType.class, net.minecraft.world.level.biome.Biomes.class,
                net.minecraft.sounds.SoundEvents.class, net.minecraft.core.particles.ParticleTypes.class,
                net.minecraft.world.item.CreativeModeTabs.class);
    }

    private static void touch(Class<?>... classes) {
        for (Class<?> c : classes) {
            try { Class.forName(c.getName(), true, c.getClassLoader()); }
            catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
    }
}
