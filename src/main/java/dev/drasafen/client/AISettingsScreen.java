/*
 * Setup screen where a singleplayer player picks an AI provider, enters or imports an API key, and
 * tests and saves the settings through AISetup. init lays out the widgets from the screen size and
 * from in-memory state (settings, modelId, keyDraft), so each state change that alters labels or
 * enabled controls is followed by rebuildWidgets. Saving runs a model lookup and a test request on
 * the shared IO pool. runTask passes the result back to the client thread only if requestId is
 * unchanged and this screen is still shown. The import and advanced screens read and change this
 * state through the package-private accessors.
 */
package dev.drasafen.client;

import dev.drasafen.core.AIModelChoices;
import dev.drasafen.core.AIProviderKind;
import dev.drasafen.core.AISetup;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.LocalApiKeys;
import dev.drasafen.core.OpenAIProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class AISettingsScreen extends AISetupScreen {
    /**
     * Shown in the provider tooltip and below the footer whenever claudeSelected is true.
     */
    static final String CLAUDE_NOTICE =
            "Claude may decline requests based on other games, characters or franchises.";
    /**
     * Static, so every instance shares these two daemon threads, and a pending setup request does
     * not keep the JVM alive on exit.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        var t = new Thread(r, "imagine-ai-setup");
        t.setDaemon(true);
        return t;
    });

    private final Screen parent;
    private final boolean onboarding;
    private final AISetup setup;
    private final LocalApiKeys localKeys;
    private OpenAIProvider.Settings settings;
    private EditBox key;
    private Button save;
    private Button provider;
    private Button advanced;
    private Button importKey;
    /**
     * An empty modelId means save picks a model automatically; keyDraft holds the typed or
     * imported key for the current provider until it is saved.
     */
    private String modelId = "", keyDraft = "";
    private String status = "";
    /**
     * Unsaved key drafts of providers the player switched away from, keyed by provider id and
     * restored on switching back.
     */
    private final Map<String, String> keyDrafts = new HashMap<>();
    /**
     * loaded makes settings be read once per instance, so a rebuild on resize keeps unsaved edits;
     * remote is set while connected to a world without an integrated server.
     */
    private boolean loaded, loadFailed, busy, success, remote, environmentKey;
    /**
     * requestId is raised to invalidate any request still running.
     */
    private int requestId, left, top, panelWidth, actionsY, providerY;
    private boolean compact;
    private Future<?> request;

    public AISettingsScreen() {
        this(null, false);
    }

    public AISettingsScreen(Screen parent, boolean onboarding) {
        this(parent, onboarding, new AISetup(FabricLoader.getInstance().getConfigDir()));
    }

    AISettingsScreen(Screen parent, boolean onboarding, AISetup setup) {
        this(parent, onboarding, setup, new LocalApiKeys());
    }

    AISettingsScreen(Screen parent, boolean onboarding, AISetup setup, LocalApiKeys localKeys) {
        super(Component.literal(onboarding ? "Welcome to /imagine" : "/imagine · AI settings"));
        this.parent = parent; this.onboarding = onboarding; this.setup = setup; this.localKeys = localKeys;
    }

    @Override protected void init() {
        // Below 340 scaled pixels the compact layout uses tighter offsets and hides some text.
        compact = height < 340;
        panelWidth = Math.min(360, width - 32);
        left = (width - panelWidth) / 2;
        // Centers a 360-pixel-tall layout, for example height 400 gives top = max(14, 20) = 20.
        top = compact ? 4 : Math.max(14, (height - 360) / 2);
        // With height 400 and top 20 the normal layout gives providerY = min(224, 146) = 146 and
        // actionsY = 261.
        providerY = compact ? Math.min(height - 164, top + 84) : Math.min(height - 176, top + 126);
        actionsY = providerY + (compact ? 103 : 115);
        remote = minecraft.level != null && minecraft.getSingleplayerServer() == null;
        // On a remote server only an explanation and a Done button are shown, and no settings are
        // read.
        if (remote) {
            button("Done", left, actionsY, panelWidth, b -> onClose());
            return;
        }
        if (!loaded) {
            loaded = true;
            try {
                settings = setup.load();
                // An unfinished setup leaves modelId blank, so the first save chooses a model
                // automatically.
                modelId = settings.setupComplete ? settings.astraModel : "";
                environmentKey = setup.usesEnvironmentKey(settings);
            }
            catch (IOException e) {
                // settings stays null here, and the load-failure branch below returns before any
                // code reads it.
                loadFailed = true;
                status = "Could not read AI settings. Your existing file was kept.";
            }
        }
        if (loadFailed) {
            button("Back up & reset settings", left, actionsY - 26, panelWidth, b -> {
                // Clearing loaded makes the rebuilt screen read the fresh settings file.
                try { setup.resetSettings(); loaded = false; loadFailed = false; status = ""; rebuildWidgets(); }
                catch (IOException e) { status = "Could not back up settings. Your original file was kept."; }
            });
            button("Back", left, actionsY, panelWidth, b -> onClose());
            return;
        }
        // The Claude notice adds two footer lines, so the compact layout moves the provider row
        // higher, with actionsY following it.
        if (compact && claudeSelected()) { providerY = Math.min(providerY, height - 188); actionsY = providerY + 103; }
        provider = button("Provider: " + settings.providerKind().label() + "  ›", left, providerY, panelWidth, b -> switchProvider());
        provider.setTooltip(Tooltip.create(Component.literal(
                "Choose OpenAI, OpenRouter, Anthropic or Gemini" + (claudeSelected() ? "\n\n" + CLAUDE_NOTICE : ""))));
        // The box is 106 pixels narrower than the panel to leave room for the 102-pixel import
        // button and a gap.
        key = addRenderableWidget(new EditBox(font, left, providerY + (compact ? 26 : 37), panelWidth - 106, 20,
                Component.literal(settings.providerKind().label() + " API key")));
        // Restoring keyDraft keeps the typed text across rebuildWidgets.
        key.setMaxLength(8192); key.setValue(keyDraft);
        key.setHint(Component.literal(environmentKey ? "Using environment key"
                : setup.hasSavedKey(settings) ? "Saved key · leave empty to keep" : "Paste your API key"));
        // Mask the typed key on screen
        key.addFormatter((value, offset) -> Component.literal("•".repeat(value.length())).getVisualOrderText());
        // Any edit clears the previous result, so an earlier success message never refers to a
        // different key.
        key.setResponder(value -> { keyDraft = value; success = false; status = ""; });
        importKey = button("Import key…", left + panelWidth - 102, providerY + (compact ? 26 : 37), 102,
                b -> minecraft.setScreenAndShow(new AIImportScreen(this)));
        importKey.setTooltip(Tooltip.create(Component.literal("Read a saved provider API key from a local tool, only when you choose it")));
        advanced = button("Advanced…", left, providerY + (compact ? 52 : 63), panelWidth, b -> minecraft.setScreenAndShow(new AIAdvancedScreen(this)));
        advanced.setTooltip(Tooltip.create(Component.literal(
                "Optional: model and reasoning effort. The default model is selected automatically.")));
        save = button("Test & save", left, actionsY, panelWidth - 104, b -> save());
        save.setTooltip(Tooltip.create(Component.literal("Sends a small billable request to your provider, then saves the key locally")));
        // During onboarding the button reads "Start playing" after a successful save and "Not now"
        // before it.
        button(onboarding ? success ? "Start playing" : "Not now" : "Done", left + panelWidth - 100, actionsY, 100, b -> onClose());
        refreshControls();
        // The key box gets focus only when no saved or environment key exists.
        if (!environmentKey && !setup.hasSavedKey(settings)) setInitialFocus(key);
    }

    private Button button(String text, int x, int y, int width, Button.OnPress action) {
        return addRenderableWidget(Button.builder(Component.literal(text), action).bounds(x, y, width, 20).build());
    }

    // Deep copy of the current settings via a JSON round trip
    private OpenAIProvider.Settings draft() {
        // A separate copy lets the background task set a model on it without touching settings,
        // which are replaced only after a successful save.
        var result = Discovery.JSON.fromJson(Discovery.JSON.toJson(settings), OpenAIProvider.Settings.class);
        result.enabled = true; result.generationMode = "astra"; result.astraModel = modelId.strip();
        return result;
    }

    private void switchProvider() {
        // Switching is blocked while a request runs, because its result is applied to the screen
        // state.
        if (busy) return;
        var previous = settings.providerKind();
        // Stashes the current draft and model before the provider changes.
        keyDrafts.put(previous.id(), keyDraft);
        settings.astraModel = modelId.strip();
        var choices = AIProviderKind.values();
        // Cycles through the enum order and wraps from the last provider to the first.
        var next = choices[(previous.ordinal() + 1) % choices.length];
        try {
            // If selectProvider throws, settings and keyDraft stay on the previous provider and
            // only an error is shown.
            settings = setup.selectProvider(settings, next.id());
            modelId = settings.astraModel;
            keyDraft = keyDrafts.getOrDefault(next.id(), "");
            environmentKey = setup.usesEnvironmentKey(settings);
            success = false; status = ""; rebuildWidgets();
        } catch (IOException e) { showError(e); }
    }

    String providerLabel() { return settings.providerKind().label(); }
    AIProviderKind providerKind() { return settings.providerKind(); }
    boolean claudeSelected() { return claudeModel(modelId); }
    /**
     * && binds tighter than ||, so Anthropic always counts regardless of model, while OpenRouter
     * counts only when the model contains "claude" in any case.
     */
    boolean claudeModel(String model) {
        return providerKind() == AIProviderKind.ANTHROPIC || providerKind() == AIProviderKind.OPENROUTER
                && model != null && model.toLowerCase(Locale.ROOT).contains("claude");
    }
    LocalApiKeys localKeys() { return localKeys; }
    /**
     * Same steps as switchProvider but to a chosen provider and without rebuildWidgets; choosing
     * the current provider changes nothing.
     */
    void importProvider(AIProviderKind selected) throws IOException {
        if (selected == providerKind()) return;
        keyDrafts.put(settings.provider, keyDraft);
        settings.astraModel = modelId.strip();
        settings = setup.selectProvider(settings, selected.id());
        modelId = settings.astraModel;
        keyDraft = keyDrafts.getOrDefault(selected.id(), "");
        environmentKey = setup.usesEnvironmentKey(settings);
        success = false; status = "";
    }
    String modelId() { return modelId; }
    String effort() { return settings.codingReasoning; }
    void effort(String value) { settings.codingReasoning = value; success = false; status = ""; }
    void selectModel(String selected) { modelId = selected; success = false; status = ""; }
    /**
     * A key is available when one is typed, set in the environment or saved.
     */
    boolean hasKey() { return !keyDraft.isBlank() || environmentKey || setup.hasSavedKey(settings); }
    void imported(String secret) { keyDraft = secret; success = false; status = "Key imported locally. Test & save to connect."; }
    /**
     * Lists models for the current draft and typed key; throws without a key so the caller can
     * show the message.
     */
    List<String> availableModels() throws IOException {
        if (!hasKey()) throw new IOException("Add your API key on the setup screen, then refresh this list.");
        return setup.models(draft(), keyDraft);
    }
    private void refreshControls() {
        // key is assigned only by the full layout, so this returns while only the remote or
        // load-failure layout has been built.
        if (key == null) return;
        // With an environment key the box and import button stay disabled, since that key is used
        // instead.
        key.setEditable(!busy && !environmentKey); save.active = !busy; provider.active = !busy; advanced.active = !busy;
        importKey.active = !busy && !environmentKey;
    }

    private void save() {
        if (busy) return;
        if (!hasKey()) { status = "Paste or import your " + providerLabel() + " API key to continue."; success = false; return; }
        // The candidate and key are captured before the task starts, so edits made while it runs
        // do not change the request.
        var candidate = draft();
        var submittedKey = keyDraft;
        // Only a typed model ID is checked here; a blank one is filled in by the task.
        if (!candidate.astraModel.isBlank() && !candidate.providerKind().validModel(candidate.astraModel)) {
            status = "Check the model ID in Advanced."; return;
        }
        begin(candidate.astraModel.isBlank() ? "Finding an available model…" : "Checking your key and model…");
        runTask(() -> {
            // Runs on an IO thread: picks a model from the provider's list when none is set, then
            // sends the test request.
            if (candidate.astraModel.isBlank()) {
                candidate.astraModel = AIModelChoices.automatic(candidate.providerKind(),
                        setup.models(candidate, submittedKey));
                if (candidate.astraModel.isBlank()) throw new IOException("No generation model found. Open Advanced to enter a model ID.");
            }
            setup.test(candidate, submittedKey); return candidate;
        }, (tested, error) -> {
            // Runs on the client thread through runTask; an error leaves the stored settings
            // untouched.
            if (error != null) { showError(error); return; }
            try {
                // Once saved, the draft is cleared and its stash removed, so switching back later
                // does not bring the old key text back.
                setup.save(tested, submittedKey); settings = tested; modelId = tested.astraModel; keyDraft = "";
                keyDrafts.remove(tested.provider);
                success = true; status = "Connected. You are ready to imagine."; rebuildWidgets();
            } catch (IOException e) { showError(e); }
        });
    }

    // Runs work off the render thread; the result is dropped if a newer request started or the screen changed
    private <T> void runTask(Callable<T> work, BiConsumer<T, Throwable> done) {
        // The id at submit time is compared when the result arrives.
        int id = requestId;
        request = IO.submit(() -> {
            T value = null; Throwable failure = null;
            try { value = work.call(); } catch (Exception e) { failure = e; }
            var result = value; var error = failure;
            minecraft.execute(() -> {
                // Drops the result if begin or removed raised requestId since submit, or another
                // screen is shown.
                if (id != requestId || minecraft.gui.screen() != this) return;
                busy = false; refreshControls(); done.accept(result, error);
            });
        });
    }

    /**
     * Raising requestId here makes any earlier request's result be ignored.
     */
    private void begin(String message) { busy = true; success = false; status = message; requestId++; refreshControls(); }
    static String errorMessage(Throwable error) {
        // Unwraps executor wrappers to reach the underlying cause.
        while ((error instanceof CompletionException || error instanceof ExecutionException)
                && error.getCause() != null) error = error.getCause();
        // IOException messages are shown as they are; any other failure gets a generic message.
        return error instanceof IOException ? error.getMessage() : "Could not complete setup. Please try again.";
    }

    private void showError(Throwable error) { status = errorMessage(error); success = false; }

    /**
     * Invalidates and cancels the running request before the base class restores the GUI scale.
     */
    @Override public void removed() { requestId++; busy = false; if (request != null) request.cancel(true); super.removed(); }
    /**
     * Key drafts are dropped from memory when the screen is left.
     */
    @Override public void onClose() { keyDraft = ""; keyDrafts.clear(); minecraft.setScreenAndShow(parent); }
    @Override public boolean isPauseScreen() { return true; }

    @Override public void extractRenderState(GuiGraphicsExtractor draw, int mouseX, int mouseY, float delta) {
        super.extractRenderState(draw, mouseX, mouseY, delta);
        if (remote) {
            draw.centeredText(font, title, width / 2, top, 0xFFF0DCFF);
            lines(draw, "AI runs on this server. Its owner provides the model and API key.", top + 48, 0xFFFFFFFF, 3);
            lines(draw, "Set up your own key from the main menu to use /imagine in singleplayer.", top + 90, 0xFFAAAAAA, 3);
            return;
        }
        if (loadFailed) {
            draw.centeredText(font, title, width / 2, top, 0xFFF0DCFF);
            lines(draw, status, top + 50, 0xFFFFAAAA, 3);
            return;
        }
        headline(draw);
        // copyY and leading place the two tagline rows below the headline.
        int copyY = top + (compact ? 23 : 42), leading = compact ? 12 : 18;
        singleLine(draw, Component.literal("Make a wish, combine items, or type /imagine - ").append(Component.literal("all from inside the game.").withStyle(ChatFormatting.BOLD)), copyY, 0xFFE4E4E4);
        singleLine(draw, Component.literal("Bring literally anything you can imagine into vanilla minecraft."), copyY + leading, 0xFFE4E4E4);
        if (!compact) lines(draw, "Connect your AI provider for singleplayer.", providerY - 34, 0xFFD3D3D3, 1);
        if (!compact) lines(draw, "API usage is billed by your provider.", providerY - 22, 0xFFB5B5B5, 1);
        if (!compact) draw.centeredText(font, "API key", width / 2, providerY + 26, 0xFFFFFFFF);
        // Green after a successful save, amber for progress and error messages, up to two lines.
        lines(draw, status, providerY + (compact ? 77 : 89), success ? 0xFF91DE9D : 0xFFE9CF91, 2);
        int footerY = actionsY + 26;
        singleLine(draw, Component.literal("The quality of generated items depends on the model and provider you choose."), footerY, 0xFFBDB2CB);
        lines(draw, "Key stored locally. Sent only to your AI provider.", footerY + 12, 0xFFB5BDB4, 1);
        lines(draw, "Never to us or Minecraft servers.", footerY + 22, 0xFFB5BDB4, 1);
        // Placed under the footer lines at actionsY + 62.
        if (claudeSelected()) lines(draw, CLAUDE_NOTICE, footerY + 36, 0xFFE9CF91, 2);
    }

    private void headline(GuiGraphicsExtractor draw) {
        var imagine = Component.literal("Imagine").withStyle(ChatFormatting.BOLD);
        int imagineWidth = font.width(imagine), middleWidth = font.width(" anything in "), icon = 12;
        // Total width of the headline row, including the 12-pixel icon and a 3-pixel gap after it.
        int total = imagineWidth + middleWidth + icon + 3 + font.width("Minecraft.");
        // Up to 2x (1x when compact), shrunk to fit the width less 32, for example width 300 and
        // total 150 give min(2, 268/150) ≈ 1.79.
        float scale = Math.min(compact ? 1f : 2f, (width - 32f) / total);
        var pose = draw.pose();
        pose.pushMatrix();
        pose.translate(width / 2f, top);
        pose.scale(scale, scale);
        // Starting at half the width to the left centers the row on the translated origin.
        int x = -total / 2;
        draw.text(font, imagine, x, 0, -1);
        x += imagineWidth;
        draw.text(font, " anything in ", x, 0, -1);
        x += middleWidth;
        // Draws the grass block texture as a 12-pixel icon, 3 pixels higher than the text row.
        draw.blit(RenderPipelines.GUI_TEXTURED,
                Identifier.parse("drasafen:textures/gui/grass-block.png"),
                x, -3, 0f, 0f, icon, icon, 512, 512, 512, 512, -1);
        draw.text(font, "Minecraft.", x + icon + 3, 0, -1);
        pose.popMatrix();
    }

    // Draws one centered line, shrunk to fit the screen width
    private void singleLine(GuiGraphicsExtractor draw, Component text, int y, int color) {
        // Capped at 640 pixels; Math.max avoids dividing by zero for empty text.
        float scale = Math.min(1f, Math.min(640, width - 32f) / Math.max(1, font.width(text)));
        var pose = draw.pose();
        pose.pushMatrix();
        pose.translate(width / 2f, y);
        pose.scale(scale, scale);
        draw.centeredText(font, text, 0, 0, color);
        pose.popMatrix();
    }

    private void lines(GuiGraphicsExtractor draw, String text, int y, int color, int max) {
        int count = 0;
        // A null status prints a fallback message, and text is wrapped to the panel width.
        for (var line : font.split(Component.literal(text == null ? "Setup failed." : text), panelWidth)) {
            // Lines beyond max are dropped.
            if (count++ == max) break;
            // Each line is centered on its own and placed 10 pixels below the previous one.
            draw.text(font, line, (width - font.width(line)) / 2, y, color); y += 10;
        }
    }
}
