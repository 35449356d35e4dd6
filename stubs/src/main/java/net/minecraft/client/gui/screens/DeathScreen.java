// Stand-in for Minecraft's DeathScreen, written for this mod's calls; not the real thing.
// Shown when the client's player dies: the cause of death, and a Respawn button that asks the server to respawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.literal(hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override protected void init() {
        // Respawn works at once here; Minecraft's death screen keeps its buttons inactive for the
        // first 20 ticks and also offers a title-screen button.
        addRenderableWidget(Button.builder(Component.literal("Respawn"), b -> {
            minecraft.player.respawn();
            minecraft.setScreenAndShow(null);
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, causeOfDeath, width / 2, 85, 0xFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
    @Override public boolean shouldCloseOnEsc() { return false; }
    @Override public boolean isPauseScreen() { return false; }
}
