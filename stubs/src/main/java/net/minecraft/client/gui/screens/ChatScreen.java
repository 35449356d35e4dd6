// Stand-in for Minecraft's ChatScreen, written for this mod's calls; not the real thing.
// The chat box: one edit field (256 characters). Enter sends the line: a "/command" runs as the connected
// server player on the server thread; plain chat is not sent from here (the host sends chat itself).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) { super(Component.literal("Chat screen")); this.initial = initial; }

    @Override protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("Chat"));
        input.setMaxLength(256);
        input.setValue(initial);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    /** Trimmed, runs of whitespace made one space, cut to the chat limit of 256. */
    public String normalizeChatMessage(String message) {
        String clean = message.trim().replaceAll("\\s+", " ");
        return clean.length() > 256 ? clean.substring(0, 256) : clean;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() != 40 && event.key() != 88) return super.keyPressed(event); // Enter, keypad Enter (SDL scancodes)
        handleChatInput(input.getValue());
        minecraft.setScreenAndShow(null);
        return true;
    }

    public void handleChatInput(String text) {
        String line = normalizeChatMessage(text);
        var connection = minecraft.getConnection();
        if (!line.startsWith("/") || connection == null) return;
        var player = connection.serverPlayer();
        // Minecraft's client sends the command over its connection (sendCommand) rather than
        // running it on the server directly.
        player.getServer().execute(() -> player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }
}
