// Stand-in for Minecraft's MenuScreens, written for this mod's calls; not the real thing.
// Keeps a screen constructor per menu type (the generic chest menus have theirs); open() shows the screen for a menu.
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> { U create(T menu, Inventory inventory, Component title); }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();
    private MenuScreens() {}
    static {   // the game's own screens for its generic menus
        register(MenuType.GENERIC_9x1, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        register(MenuType.GENERIC_9x3, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
    }
    public static boolean has(MenuType<?> type) { return SCREENS.containsKey(type); }

    /** Host: shows the registered screen for the menu (false when its type has none). */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean open(T menu, Inventory inventory, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(menu.getType());
        // No warning is logged here, where Minecraft logs one for a menu type that has no screen.
        if (constructor == null) return false;
        Minecraft.getInstance().setScreenAndShow(constructor.create(menu, inventory, title));
        return true;
    }
}
