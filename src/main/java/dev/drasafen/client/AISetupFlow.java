/*
 * Adds an /imagine settings button at the top left of the title, pause and options screens through
 * Fabric's screen init event. The first title screen of a run also opens the onboarding settings
 * screen when AISetup reports setup is needed. A weak map from screen to button keeps repeated
 * inits of one screen from stacking buttons.
 */
package dev.drasafen.client;

import dev.drasafen.core.AISetup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

final class AISetupFlow {
    /**
     * Static, so onboarding is offered at most once per game run, even if the player declines it.
     */
    private static boolean offered;
    /**
     * Weak keys and values let closed screens and their buttons be garbage collected.
     */
    private static final Map<Screen, WeakReference<Button>> SETTINGS_BUTTONS = new WeakHashMap<>();

    static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen || screen instanceof PauseScreen || screen instanceof OptionsScreen) {
                boolean title = screen instanceof TitleScreen;
                int y = 8;
                var buttons = Screens.getWidgets(screen);
                // Drop the button added on a previous init of the same screen
                var previous = SETTINGS_BUTTONS.remove(screen);
                if (previous != null) buttons.remove(previous.get());
                // The title screen gets the longer label and a 144-pixel width.
                var button = Button.builder(Component.literal(title ? "/imagine · AI settings" : "/imagine"),
                                b -> client.setScreenAndShow(new AISettingsScreen(screen, false)))
                        .bounds(8, y, title ? 144 : 66, 20)
                        .tooltip(Tooltip.create(Component.literal("AI key and model settings")))
                        .build();
                buttons.add(button);
                SETTINGS_BUTTONS.put(screen, new WeakReference<>(button));
            }
            if (screen instanceof TitleScreen && !offered) {
                offered = true;
                if (new AISetup(FabricLoader.getInstance().getConfigDir()).needsSetup()) {
                    // Deferred to a later client task, and skipped if another screen replaced the
                    // title meanwhile.
                    client.execute(() -> {
                        if (client.gui.screen() == screen) client.setScreenAndShow(new AISettingsScreen(screen, true));
                    });
                }
            }
        });
    }

    private AISetupFlow() { }
}
