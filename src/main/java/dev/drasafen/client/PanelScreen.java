/*
 * Shows panels described by JSON messages as a native screen and sends button presses and closes
 * back as panel requests. receive keeps one active screen per token along with its revision,
 * handling the view, close, browser and link operations. Recently closed tokens are remembered so
 * that late views for them are dropped. init scales the panel to fit and turns button, link and
 * browser widgets into buttons that send their action. Rendering and mouse events map into panel
 * coordinates through the same left, top and scale.
 */
package dev.drasafen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.Network;
import dev.drasafen.runtime.Panel;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Client endpoint only: Java controls chrome and forwards sanitized button/close events. */
public final class PanelScreen extends Screen {
    private static final int TITLE_HEIGHT = 24;
    /**
     * At most one panel is active; a view for a different token replaces it.
     */
    private static PanelScreen active;
    /**
     * Insertion order lets remember evict the oldest token first.
     */
    private static final LinkedHashSet<String> CLOSED = new LinkedHashSet<>();
    private final String token;
    private long revision;
    private Panel panel;
    private boolean closed;
    /**
     * Set just before a child screen replaces this one, so the next removed call is not taken as a
     * close.
     */
    private boolean keepOnRemove;
    private float scale;
    private int left;
    private int top;

    private PanelScreen(String token, long revision, Panel panel) {
        super(Component.literal(panel.title()));
        this.token = token;
        this.revision = revision;
        this.panel = panel;
    }

    /**
     * Missing fields, bad JSON and a non-UUID token all throw RuntimeExceptions, which are logged
     * and the message dropped.
     */
    public static void receive(String json) {
        try {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            String token = message.get("token").getAsString();
            String op = message.get("op").getAsString();
            UUID.fromString(token); // only standard UUID capabilities are UI identities
            long revision = message.get("revision").getAsLong();
            Minecraft client = Minecraft.getInstance();
            if (op.equals("close")) {
                // The token is remembered even if it is not active, so a view that arrives after
                // its close is ignored.
                remember(token);
                if (active != null && active.token.equals(token)) {
                    PanelScreen closeActive = active;
                    closeActive.closed = true;
                    active = null;
                    EmbeddedBrowserScreen.invalidateFor(closeActive);
                    if (client.gui.screen() == closeActive) client.setScreenAndShow(null);
                }
                return;
            }
            // Once a token is closed, only further close messages are handled for it.
            if (CLOSED.contains(token)) return;
            if (op.equals("browser")) {
                String url = message.get("url").getAsString();
                // A launch is authorized by the exact current native screen revision.
                if (active != null && active.token.equals(token) && active.revision == revision
                        && client.gui.screen() == active && Panel.validHttps(url)) {
                    active.keepOnRemove = true;
                    EmbeddedBrowserScreen.open(active, URI.create(url));
                }
                return;
            }
            if (op.equals("link")) {
                String url = message.get("url").getAsString();
                // Only the current native client surface may ask the platform browser to open.
                if (active != null && active.token.equals(token) && active.revision == revision
                        && client.gui.screen() == active && Panel.validHttps(url)) {
                    active.keepOnRemove = true;
                    ConfirmLinkScreen.confirmLinkNow(active, URI.create(url), false);
                }
                return;
            }
            // Only view messages with revision 1 or higher reach this point; unknown operations
            // are ignored.
            if (!op.equals("view") || revision < 1) return;
            Panel model = Panel.fromJson(message.get("document").getAsString());
            if (active != null && active.token.equals(token)) {
                // An older revision is dropped, while an equal one is accepted and replaces the
                // current panel.
                if (revision < active.revision) return;
                active.revision = revision;
                active.panel = model;
                // Widgets are only rebuilt when this screen is showing; otherwise init builds them
                // the next time it is shown.
                if (client.gui.screen() == active) active.rebuildWidgets();
            } else {
                // The replaced screen is marked closed, so its later callbacks send nothing.
                if (active != null) active.closed = true;
                active = new PanelScreen(token, revision, model);
                client.setScreenAndShow(active);
            }
        } catch (RuntimeException invalid) {
            DrasaFen.LOGGER.warn("Ignored invalid native panel: {}", invalid.toString());
        }
    }

    /**
     * Also forgets closed tokens, so any token can open again afterwards.
     */
    public static void clear() {
        if (active != null) active.closed = true;
        active = null;
        EmbeddedBrowserScreen.clear();
        CLOSED.clear();
    }

    public boolean sessionAlive() { return !closed; }

    private static void remember(String token) {
        CLOSED.add(token);
        // Keeps at most 16 tokens; after a 17th close, the oldest token's views can open a screen
        // again.
        if (CLOSED.size() > 16) CLOSED.remove(CLOSED.iterator().next());
    }

    private void send(String action) {
        // Late callbacks after closing are ignored.
        if (closed || minecraft == null || minecraft.player == null) return;
        // The revision sent is the one current at click time, so each action is tied to the panel
        // version it came from.
        ClientPlayNetworking.send(new Network.Request("panel", token + "|" + revision + "|" + action, 0));
    }

    @Override
    protected void init() {
        // A closed panel never rebuilds; dismiss it if it is still shown.
        if (closed) {
            if (minecraft != null && minecraft.gui.screen() == this) minecraft.setScreenAndShow(null);
            return;
        }
        // Fits the panel plus title bar into the screen with an 8-pixel margin on each side, never
        // enlarging and never below 0.1. For a 320x152 panel on a 176x200 screen, the width ratio
        // 160/320 = 0.5 beats the height ratio 184/176, so the scale is 0.5.
        scale = Math.min(1f, Math.min((width - 16f) / panel.width(), (height - 16f) / (panel.height() + TITLE_HEIGHT)));
        scale = Math.max(0.1f, scale);
        left = (int) ((width - panel.width() * scale) / 2f);
        // top points below the title bar, so panel y = 0 is the content's top edge and the title
        // is drawn at negative y.
        top = (int) ((height - (panel.height() + TITLE_HEIGHT) * scale) / 2f + TITLE_HEIGHT * scale);
        for (Panel.Widget widget : panel.widgets()) {
            // Text and progress widgets are only drawn in extractRenderState; other kinds get no
            // widget.
            if (!widget.kind().equals("button") && !widget.kind().equals("link")
                    && !widget.kind().equals("browser")) continue;
            // Alpha is masked off since the style takes an RGB colour. Bounds stay in unscaled
            // panel coordinates because drawing and mouse input are transformed to match.
            Button button = Button.builder(Component.literal(widget.text())
                    .withStyle(style -> style.withColor(widget.color() & 0x00ffffff)),
                    ignored -> send(widget.action()))
                .bounds(widget.x(), widget.y(), widget.width(), widget.height())
                .build();
            button.active = widget.enabled();
            addRenderableWidget(button);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // No background blur; extractRenderState draws the dim overlay.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The dim overlay is drawn before the transform so it covers the whole window.
        context.fill(0, 0, width, height, 0x99000000);
        context.pose().pushMatrix();
        context.pose().translate(left, top);
        context.pose().scale(scale, scale);
        context.fill(0, -TITLE_HEIGHT, panel.width(), panel.height(), panel.background());
        context.fill(0, -TITLE_HEIGHT, panel.width(), -TITLE_HEIGHT + 2, panel.accent());
        context.text(font, font.plainSubstrByWidth(panel.title(), panel.width() - 16), 8,
            -TITLE_HEIGHT + 9, panel.foreground(), false);
        for (Panel.Widget widget : panel.widgets()) {
            if (widget.kind().equals("text")) {
                List<FormattedCharSequence> lines = font.split(Component.literal(widget.text()), widget.width());
                // Lines are 10 pixels tall, and wrapped lines that do not fit are dropped; a
                // widget 25 pixels high shows at most 2 lines.
                for (int line = 0; line < Math.min(lines.size(), widget.height() / 10); line++) {
                    context.text(font, lines.get(line), widget.x(), widget.y() + line * 10, widget.color(), false);
                }
            } else if (widget.kind().equals("progress")) {
                context.fill(widget.x(), widget.y(), widget.x() + widget.width(), widget.y() + widget.height(), 0xff374151);
                // The multiplication is done in long so large values cannot overflow int; value 3
                // of total 4 over width 100 fills 75 pixels.
                int filled = (int) ((long) widget.value() * widget.width() / widget.total());
                context.fill(widget.x(), widget.y(), widget.x() + filled, widget.y() + widget.height(), widget.color());
            }
        }
        // The mouse position is mapped into panel space so button hover matches the scaled layout.
        super.extractRenderState(context, (int) ((mouseX - left) / scale), (int) ((mouseY - top) / scale), delta);
        context.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x(), y = event.y();
        // Inverts the render transform; with left 10 and scale 0.5, a click at x = 60 lands at
        // panel x = 100.
        return super.mouseClicked(new MouseButtonEvent(
            (x - left) / scale, (y - top) / scale, event.buttonInfo()), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double x = event.x(), y = event.y();
        return super.mouseReleased(new MouseButtonEvent((x - left) / scale, (y - top) / scale, event.buttonInfo()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Drag deltas are only scaled, not offset, because they are distances.
        return super.mouseDragged(new MouseButtonEvent(
            (event.x() - left) / scale, (event.y() - top) / scale, event.buttonInfo()),
            deltaX / scale, deltaY / scale);
    }

    @Override
    public void onClose() {
        // A user dismissal sends _close at most once, and remembering the token keeps late views
        // from reopening it.
        if (!closed) send("_close");
        closed = true;
        remember(token);
        if (active == this) active = null;
        super.onClose();
    }

    @Override
    public void removed() {
        // Skips exactly one removal caused by opening the browser or a link confirmation; any
        // other removal acts like a close.
        if (keepOnRemove) {
            keepOnRemove = false;
            return;
        }
        if (!closed) send("_close");
        closed = true;
        remember(token);
        if (active == this) active = null;
    }
}
