package dev.drasafen.client;

import dev.drasafen.core.AIModelChoices;

import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Optional model and reasoning effort for the settings screen. Edits go straight into the parent's
 * draft and are saved only by its Test & save. The model list is the provider's own, fetched on
 * request with the typed, environment or saved key, strongest first.
 */
final class AIAdvancedScreen extends AISetupScreen {
    /** The efforts the provider accepts (OpenAIProvider.EFFORTS); AISetup resets any other value. */
    private static final List<String> EFFORTS = List.of("low", "medium", "high", "xhigh", "max");
    private static final int ROWS = 5;

    private final AISettingsScreen parent;
    private EditBox model;
    private Button load;
    private List<String> models = List.of();
    private String status = "";
    private boolean busy, failed;
    private int page, requestId, left, top, panelWidth;
    private Future<?> request;

    AIAdvancedScreen(AISettingsScreen parent) {
        super(Component.literal("/imagine · Advanced"));
        this.parent = parent;
    }

    @Override protected void init() {
        panelWidth = Math.min(360, width - 32);
        left = (width - panelWidth) / 2;
        top = Math.max(8, (height - 300) / 2);
        model = addRenderableWidget(new EditBox(font, left, top + 40, panelWidth - 84, 20,
                Component.literal(parent.providerLabel() + " model ID")));
        model.setMaxLength(200);
        model.setValue(parent.modelId());
        model.setHint(Component.literal("Automatic (recommended)"));
        // A blank ID means the settings screen picks the strongest listed model on save.
        model.setResponder(value -> parent.selectModel(value.strip()));
        button("Automatic", left + panelWidth - 80, top + 40, 80, b -> model.setValue(""))
                .setTooltip(Tooltip.create(Component.literal("Pick the strongest available model when saving")));
        var effort = button("Reasoning effort: " + parent.effort(), left, top + 66, panelWidth, b -> cycleEffort());
        effort.setTooltip(Tooltip.create(Component.literal(
                "How long the model thinks while writing code and art. Higher is slower and costs more;"
                        + " reviews and repairs stay at medium at most.")));
        load = button(models.isEmpty() ? "Load available models" : "Reload models", left, top + 98, panelWidth, b -> loadModels());
        load.setTooltip(Tooltip.create(Component.literal("Asks " + parent.providerLabel() + " which models your key can use")));
        load.active = !busy;
        int pages = Math.max(1, (models.size() + ROWS - 1) / ROWS);
        page = Math.clamp(page, 0, pages - 1);
        int y = top + 122;
        for (int i = page * ROWS; i < Math.min(models.size(), (page + 1) * ROWS); i++, y += 22) {
            String id = models.get(i);
            // The first entry is the one Automatic would choose.
            button((i == 0 ? "★ " : "") + id, left, y, panelWidth, b -> model.setValue(id));
        }
        int actionsY = top + 122 + ROWS * 22 + 4;
        if (pages > 1) {
            button("‹", left, actionsY, 20, b -> { page--; rebuildWidgets(); }).active = page > 0;
            button("›", left + 24, actionsY, 20, b -> { page++; rebuildWidgets(); }).active = page < pages - 1;
        }
        button("Done", left + panelWidth - 100, actionsY, 100, b -> onClose());
    }

    private Button button(String text, int x, int y, int width, Button.OnPress action) {
        return addRenderableWidget(Button.builder(Component.literal(text), action).bounds(x, y, width, 20).build());
    }

    /** Low, medium, high, xhigh, max, then back to low; an unknown value starts again at low. */
    private void cycleEffort() {
        parent.effort(EFFORTS.get((EFFORTS.indexOf(parent.effort()) + 1) % EFFORTS.size()));
        rebuildWidgets();
    }

    /**
     * Fetches the list on the shared IO threads. A result arriving after the screen changed or a
     * newer request started is dropped.
     */
    private void loadModels() {
        if (busy) return;
        busy = true; failed = false; status = "Loading " + parent.providerLabel() + " models…"; load.active = false;
        int id = ++requestId;
        var provider = parent.providerKind();
        request = AISettingsScreen.IO.submit(() -> {
            List<String> found = null; Throwable error = null;
            try { found = AIModelChoices.ordered(provider, parent.availableModels()); }
            catch (Exception e) { error = e; }
            var result = found; var failure = error;
            minecraft.execute(() -> {
                if (id != requestId || minecraft.gui.screen() != this) return;
                busy = false;
                if (failure != null) { failed = true; status = AISettingsScreen.errorMessage(failure); }
                else {
                    models = result; page = 0;
                    failed = result.isEmpty();
                    status = result.isEmpty() ? "No generation models found for this key. You can still type a model ID."
                            : result.size() + " models, strongest first.";
                }
                rebuildWidgets();
            });
        });
    }

    @Override public void removed() { requestId++; busy = false; if (request != null) request.cancel(true); super.removed(); }
    @Override public void onClose() { minecraft.setScreenAndShow(parent); }
    @Override public boolean isPauseScreen() { return true; }

    @Override public void extractRenderState(GuiGraphicsExtractor draw, int mouseX, int mouseY, float delta) {
        super.extractRenderState(draw, mouseX, mouseY, delta);
        draw.centeredText(font, title, width / 2, top, 0xFFF0DCFF);
        lines(draw, "Provider: " + parent.providerLabel() + ". Leave the model on Automatic unless you need a specific one.",
                top + 14, 0xFFD3D3D3, 2);
        String typed = model == null ? "" : model.getValue().strip();
        // The same check Test & save applies before any request is sent.
        if (!typed.isEmpty() && !parent.providerKind().validModel(typed))
            lines(draw, "This is not a valid " + parent.providerLabel() + " model ID.", top + 88, 0xFFFFAAAA, 1);
        int footerY = top + 122 + ROWS * 22 + 30;
        lines(draw, status, footerY, failed ? 0xFFE9CF91 : 0xFFB5BDB4, 2);
        if (parent.claudeModel(typed)) lines(draw, AISettingsScreen.CLAUDE_NOTICE, footerY + 22, 0xFFE9CF91, 2);
    }

    private void lines(GuiGraphicsExtractor draw, String text, int y, int color, int max) {
        int count = 0;
        for (var line : font.split(Component.literal(text == null ? "Could not load models." : text), panelWidth)) {
            if (count++ == max) break;
            draw.text(font, line, (width - font.width(line)) / 2, y, color); y += 10;
        }
    }
}
