// Stand-in for Minecraft's CreateWorldScreen, written for this mod's calls; not the real thing.
// The screen for a new world: a name field, the widgets of its "More" tab, and Create New World / Cancel.
// Create makes the world's folder access (LevelStorageSource.createAccess, by the typed name) and hands it,
// with the registries and the world's dimensions (the default generator: null), to the host's WorldOpener,
// which starts the world.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class CreateWorldScreen extends Screen {
    /** Host: starts the created world from its folder and dimensions. */
    @FunctionalInterface
    public interface WorldOpener { void open(LevelStorageSource.LevelStorageAccess access, WorldDimensions dimensions); }

    private final Screen lastScreen;
    private final LevelStorageSource levelSource;
    private final WorldOpener opener;
    private String worldName = "New World";

    public CreateWorldScreen(Screen lastScreen, LevelStorageSource levelSource, WorldOpener opener) {
        super(Component.literal("Create New World"));
        this.lastScreen = lastScreen;
        this.levelSource = levelSource;
        this.opener = opener;
    }

    @Override protected void init() {
        EditBox name = new EditBox(font, width / 2 - 104, 40, 208, 20, Component.literal("World Name"));
        name.setValue(worldName);
        name.setResponder(value -> worldName = value);
        addRenderableWidget(name);
        MoreTab more = new MoreTab();
        more.getLayout().setPosition(width / 2 - 105, 70);
        more.getLayout().visitWidgets(this::addRenderableWidget);
        addRenderableWidget(Button.builder(Component.literal("Create New World"), b -> onCreate()).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> popScreen()).bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    private void onCreate() {
        // Minecraft picks a free folder name, adding a number when the name is taken; here the
        // cleaned name goes to createAccess as it is.
        String folder = worldName.isBlank() ? "New World" : worldName.trim().replaceAll("[^A-Za-z0-9 _.-]", "_");
        LevelStorageSource.LevelStorageAccess access;
        try { access = levelSource.createAccess(folder); } catch (IOException e) { throw new UncheckedIOException(e); }
        createNewWorld(access, RegistryAccess.INSTANCE, new WorldDimensions(null));
    }

    /** The new world is opened by the host. */
    private void createNewWorld(LevelStorageSource.LevelStorageAccess access, RegistryAccess registries, WorldDimensions dimensions) {
        opener.open(access, dimensions);
    }

    public void popScreen() { minecraft.setScreenAndShow(lastScreen); }
    @Override public void onClose() { popScreen(); }

    /** The "More" tab (game rules and data packs are not offered here). */
    class MoreTab extends GridLayoutTab {
        MoreTab() { super(Component.literal("More")); }
    }
}
