/*
 * A JUnit launcher listener that runs MixinLoader.bootstrap when a session opens, so that game and
 * mod classes load already transformed.
 */
package dev.drasafen;

import net.fabricmc.loader.impl.mixin.MixinLoader;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Applies the mod's mixins (as the game's loader does) when the test launcher opens, before any test class, game
 * class or mod class loads. Registered in META-INF/services/org.junit.platform.launcher.LauncherSessionListener.
 */
public final class MixinSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        MixinLoader.bootstrap();
    }
}
