/*
 * Bootstraps the game once under a lock, and skips the mod's initializer when the crafter block is
 * already registered.
 */
package dev.drasafen;

import net.minecraft.server.Bootstrap;

/** Static registration can run once per JVM: every test that needs the mod started goes through here. */
public final class ModInit {
    /**
     * Only read and written inside the synchronized ensure.
     */
    private static boolean done;

    public static synchronized void ensure() {
        if (done) return;
        Bootstrap.bootStrap();
        // A test that started the Host (standin.Host.start) has run the mod's main entrypoint already.
        if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(DrasaFen.id("crafter"))) new DrasaFen().onInitialize();
        done = true;
    }

    private ModInit() {}
}
