package dev.drasafen.client;

import dev.drasafen.core.AIProviderKind;
import dev.drasafen.core.LocalApiKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Lists the places where local tools keep a provider API key. Nothing is read until the player
 * presses one; the key then goes into the settings screen's key field (not saved yet), with that
 * source's provider selected.
 */
final class AIImportScreen extends AISetupScreen {
    private final AISettingsScreen parent;
    private final List<LocalApiKeys.Source> sources;
    private String status = "";
    private int left, top, panelWidth, actionsY;

    AIImportScreen(AISettingsScreen parent) {
        super(Component.literal("/imagine · Import API key"));
        this.parent = parent;
        // The current provider's sources come first; the sort is stable, so the rest keep
        // provider order.
        var current = parent.providerKind();
        var list = new ArrayList<>(parent.localKeys().sources());
        list.sort(Comparator.comparingInt(source -> source.provider() == current ? 0 : 1));
        this.sources = List.copyOf(list);
    }

    @Override protected void init() {
        panelWidth = Math.min(360, width - 32);
        left = (width - panelWidth) / 2;
        // Six sources end at top + 202; Back and a three-line status under it end near top + 264.
        top = Math.max(8, (height - 268) / 2);
        int y = top + 58;
        for (var source : sources) {
            var button = button(source.label(), left, y, panelWidth, b -> choose(source));
            button.setTooltip(Tooltip.create(Component.literal("Reads " + source.name() + " from " + source.path()
                    + (source.provider() == AIProviderKind.ANTHROPIC ? "\n\n" + AISettingsScreen.CLAUDE_NOTICE : ""))));
            y += 24;
        }
        actionsY = y + 6;
        button("Back", left + panelWidth - 100, actionsY, 100, b -> onClose());
    }

    private Button button(String text, int x, int y, int width, Button.OnPress action) {
        return addRenderableWidget(Button.builder(Component.literal(text), action).bounds(x, y, width, 20).build());
    }

    /**
     * The only place a key file is read: a small local file, so it is read right away. On success
     * the provider switches (keeping the other provider's typed key as a draft) and the key goes
     * into the field; the settings screen still tests it before saving.
     */
    private void choose(LocalApiKeys.Source source) {
        try {
            String key = parent.localKeys().read(source);
            parent.importProvider(source.provider());
            parent.imported(key);
            minecraft.setScreenAndShow(parent);
        } catch (IOException e) {
            status = AISettingsScreen.errorMessage(e);
        }
    }

    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
    @Override public boolean isPauseScreen() { return true; }

    @Override public void extractRenderState(GuiGraphicsExtractor draw, int mouseX, int mouseY, float delta) {
        super.extractRenderState(draw, mouseX, mouseY, delta);
        draw.centeredText(font, title, width / 2, top, 0xFFF0DCFF);
        lines(draw, "Choose where a tool on this computer saved your key. Nothing is read until you choose.",
                top + 16, 0xFFD3D3D3, 2);
        lines(draw, "The key stays on this computer and is sent only to its provider.", top + 38, 0xFFB5BDB4, 1);
        lines(draw, status, actionsY + 26, 0xFFE9CF91, 3);
    }

    private void lines(GuiGraphicsExtractor draw, String text, int y, int color, int max) {
        int count = 0;
        for (var line : font.split(Component.literal(text == null ? "Import failed." : text), panelWidth)) {
            if (count++ == max) break;
            draw.text(font, line, (width - font.width(line)) / 2, y, color); y += 10;
        }
    }
}
