/*
 * Compiles a world rule with JavaPrograms.authorWorld, then stores it as an enabled rule file
 * whose hook sits at the head of EditBox.insertText. The host is then started as if joined to a
 * remote address. After the player presses Trust on the consent screen, the rule cancels every
 * client insert of "x". Once the host closes, the client is back at the title screen and the same
 * insert keeps its x. The rule checks that server is null, so it acts only on the client.
 */
package dev.drasafen.client;

import dev.drasafen.runtime.JavaPrograms;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Playing on a remote server: its world mod's client hooks wait for the player's consent, then patch the client;
 * leaving the server removes them.
 */
class RemoteServerTest {
    /** A world mod that, on the client only, drops every "x" typed into an edit box. */
    static final String RULE = """
            public class Rule implements dev.drasafen.runtime.WorldBehavior {
                public boolean onEvent(dev.drasafen.runtime.WorldContext c) {
                    if (c.event.equals("on_patch") && c.server == null && "x".equals(c.args[0])) c.cancel(null);
                    return false;
                }
            }""";

    @Test void consentStartsTheWorldModsClientHooksAndLeavingRemovesThem(@TempDir Path run) throws Exception {
        Host.initialize(Host.Kind.SINGLEPLAYER);
        FabricLoader.getInstance().setGameDir(run);
        JavaPrograms.authorWorld(RULE);   // written by this installation's AI earlier
        Files.createDirectories(run.resolve("world/drasafen/rules"));
        // The file name and the rule id are the same 64-character string; the rule source is
        // embedded as a JSON string through Gson.
        Files.writeString(run.resolve("world/drasafen/rules/" + "a".repeat(64) + ".json"), """
                {"id":"%s","title":"No x","request":"no x","summary":"","instructions":"","source":%s,"enabled":true,
                 "hooks":[{"className":"net.minecraft.client.gui.components.EditBox","method":"insertText","parameters":["java.lang.String"],"at":"head"}]}"""
                .formatted("a".repeat(64), new com.google.gson.Gson().toJson(RULE)));
        System.setProperty("standin.remoteAddress", "Play.Example.net:25565");
        Host host;
        // The remote address is cleared in finally right after start, so it affects only this
        // start, even if starting throws.
        try { host = Host.start(run); } finally { System.clearProperty("standin.remoteAddress"); }
        try {
            // Polls for up to 100 × 0.05 s for the consent screen; the press below runs whether or
            // not it appeared.
            for (int i = 0; i < 100 && !host.messages().contains("Screen Run this server's AI-written code?: (Trust this server) (Don't run it)"); i++) host.sleep(0.05);
            host.run("!press Trust this server");
            EditBox box = new EditBox(Minecraft.getInstance().font, 0, 0, 100, 20, Component.literal("probe"));
            // The hook may take effect some time after consent, so this retries up to 200 times,
            // clearing the box and typing "a", "x", "b" each time until the value reads "ab".
            for (int i = 0; i < 200 && !box.getValue().equals("ab"); i++) { host.sleep(0.05); box.setValue(""); box.insertText("a"); box.insertText("x"); box.insertText("b"); }
            assertEquals("ab", box.getValue(), "the client hook drops the x");
        } finally { host.close(); }
        // Closing the host leaves the remote server, so the title screen is shown again.
        assertInstanceOf(TitleScreen.class, Minecraft.getInstance().gui.screen());
        EditBox box = new EditBox(Minecraft.getInstance().font, 0, 0, 100, 20, Component.literal("probe"));
        box.insertText("x");
        assertEquals("x", box.getValue(), "leaving the server removes its client hooks");
    }
}
