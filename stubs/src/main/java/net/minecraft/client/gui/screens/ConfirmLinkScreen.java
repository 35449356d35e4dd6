// Stand-in for Minecraft's ConfirmLinkScreen, written for this mod's calls; not the real thing.
// No browser is started: a confirmed link is only recorded (openedLinks) and printed; then the parent screen returns.
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private static final List<URI> OPENED = new CopyOnWriteArrayList<>();
    private final String url;

    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback, Component.literal(trusted ? "Open this link?" : "Open this link from an unknown source?"),
                Component.literal(url), Component.literal("Open"), Component.literal("Cancel"));
        this.url = url;
    }
    public String getUrl() { return url; }

    public static void confirmLinkNow(Screen parent, URI uri, boolean trusted) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreenAndShow(new ConfirmLinkScreen(open -> {
            if (open) { OPENED.add(uri); System.out.println("[link] " + uri); }
            minecraft.setScreenAndShow(parent);
        }, uri.toString(), trusted));
    }
    /** Links the player confirmed, oldest first. */
    public static List<URI> openedLinks() { return List.copyOf(OPENED); }
}
