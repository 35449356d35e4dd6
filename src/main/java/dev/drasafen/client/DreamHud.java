/*
 * Keeps a validated snapshot of server-sent dream state and draws a centered panel, entry fade and
 * danger border while the local player's dimension is the dream world. receive parses JSON into a
 * State and stamps when it arrived; tick runs each client tick, notes entry into the dream, and
 * turns fresh key presses from Keys into request payloads; extractRenderState reads the shared
 * static fields to draw. All state lives in static fields, and clear resets every one of them
 * together with the key sampler.
 */
package dev.drasafen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import dev.drasafen.game.Network;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Bounded server-authored state drives one small client panel. While the local
 * player is in the dream world, the G and R keys send the wake and new-trial
 * commands.
 */
public final class DreamHud {
    /**
     * Compared against the full string form of the current dimension identifier in inDream.
     */
    private static final String DREAM_WORLD = "drasafen:dream";
    /**
     * Length of the entry fade: 800 ms in nanoseconds.
     */
    private static final long ENTRY_NANOS = 800_000_000L;
    private static final Keys KEYS = new Keys();
    /**
     * Null means no active snapshot; drawing then falls back to State.waiting() and shows a
     * placeholder clock.
     */
    private static State state;
    /**
     * Used to advance the server's elapsed time locally between snapshots.
     */
    private static long receivedAt;
    /**
     * Zero means no entry fade is running or pending.
     */
    private static long enteredAt;
    private static boolean wasInDream;

    private DreamHud() {
    }

    /** Replaces the entire fixed-field server snapshot after strict validation. */
    public static void receive(String json) {
        try {
            State parsed = State.parse(json);
            // An inactive but well-formed snapshot clears the state instead of being kept.
            state = parsed.active() ? parsed : null;
            receivedAt = System.nanoTime();
        } catch (RuntimeException ignored) {
            // A malformed payload leaves the last validated state.
        }
    }

    public static boolean active() {
        Minecraft client = Minecraft.getInstance();
        // Stays true outside the dream while a snapshot is still held, as long as a level and
        // player exist.
        return client.level != null && client.player != null && (inDream(client) || state != null);
    }

    public static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            clear();
            return;
        }
        boolean dream = inDream(client);
        // Key codes for G (wake) and R (next trial).
        boolean wakeDown = InputConstants.isKeyDown(10);
        boolean nextDown = InputConstants.isKeyDown(21);
        // Outside the dream the keys are still sampled with the arena marked inactive, so the
        // last-pressed flags follow the real keys and a key held while entering the dream does not
        // fire on arrival.
        if (!dream) {
            state = null;
            enteredAt = 0L;
            receivedAt = 0L;
            wasInDream = false;
            KEYS.sample(false, false, wakeDown, nextDown);
            return;
        }
        // Only the first dream tick after leaving or clearing starts a new entry fade.
        if (!wasInDream) {
            wasInDream = true;
            enteredAt = System.nanoTime();
        }
        // Presses count only with no screen open and the game window focused.
        boolean keyboardAvailable = client.gui.screen() == null && client.isWindowActive();
        Command command = KEYS.sample(true, keyboardAvailable, wakeDown, nextDown);
        // When the server has not registered the request channel, the press is consumed and
        // nothing is sent.
        if (command != Command.NONE && ClientPlayNetworking.canSend(Network.Request.ID)) {
            ClientPlayNetworking.send(new Network.Request("dream",
                    command == Command.WAKE ? "wake" : "next", 0));
        }
    }

    public static void clear() {
        state = null;
        enteredAt = 0L;
        receivedAt = 0L;
        wasInDream = false;
        KEYS.clear();
    }

    public static void extractRenderState(GuiGraphicsExtractor draw) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is drawn outside the dream or while any screen is open.
        if (client.player == null || !inDream(client) || client.gui.screen() != null) {
            return;
        }
        int width = draw.guiWidth();
        int height = draw.guiHeight();
        long now = System.nanoTime();
        entryEdges(draw, width, height, now);
        // Pulsing red screen border while the server reports danger.
        if (state != null && state.danger()) {
            // The sine term swings between -1 and 1, so alpha cycles between 40 and 110, with a
            // period of about 0.94 seconds.
            int pulse = (int) (75.0 + 35.0 * Math.sin(now / 150_000_000.0));
            int warning = (pulse << 24) | 0x00B91C1C;
            draw.fill(0, 0, width, 5, warning);
            draw.fill(0, height - 5, width, height, warning);
            draw.fill(0, 5, 5, height - 5, warning);
            draw.fill(width - 5, 5, width, height - 5, warning);
        }
        // Before the first snapshot the waiting placeholder supplies the text, but the clock and
        // status still test the real state field.
        State snapshot = state != null ? state : State.waiting();
        Font font = client.font;
        // Width is capped at 352 with 10 pixels of margin per side, so a 300-wide GUI gives 280
        // and a panel starting at x 10. Below 100 the panel is skipped, but the fade and border
        // are already drawn.
        int maxWidth = Math.min(352, width - 20);
        if (maxWidth < 100) {
            return;
        }
        int panel = (width - maxWidth) / 2;
        int header = 12;
        int contentWidth = maxWidth - 24;
        List<FormattedCharSequence> lines = font.split(Component.literal(snapshot.hint()), contentWidth);
        int shownLines = Math.min(2, lines.size());
        // With one hint line this gives progressY 53, statusY 65, footerY 80 and a bottom of 99.
        // An empty hint still reserves one line.
        int progressY = header + 25 + Math.max(1, shownLines) * 10 + 6;
        int statusY = progressY + 12;
        int footerY = statusY + 15;
        int footerHeight = 19;
        int panelBottom = footerY + footerHeight;
        draw.fill(panel - 2, header + 2, panel + maxWidth + 2, panelBottom + 3, 0x38060913);
        draw.fillGradient(panel, header, panel + maxWidth, panelBottom, 0xE0201831, 0xCF111624);
        draw.fill(panel, header, panel + maxWidth, header + 1, 0xC66BE4E8);
        draw.fill(panel, header + 1, panel + maxWidth, header + 2, 0x307CE8EF);
        draw.fill(panel, header + 2, panel + 1, panelBottom, 0x426391A5);
        draw.fill(panel + maxWidth - 1, header + 2, panel + maxWidth, panelBottom, 0x426391A5);
        draw.fill(panel, panelBottom - 1, panel + maxWidth, panelBottom, 0x50565E83);
        // Server elapsed time plus the local time since receipt. It is -1 with no snapshot, and
        // formatElapsed turns that into a dash placeholder.
        double liveSeconds = state == null ? -1 : snapshot.elapsedSeconds()
                + Math.max(0, now - receivedAt) / 1_000_000_000.0;
        String completed = snapshot.completed() > 0 ? "✓ " + snapshot.completed() + " · " : "";
        String clock = completed + formatElapsed(liveSeconds);
        int clockWidth = font.width(clock);
        // The title is cut to leave room for the clock plus a 12-pixel gap, but never below 20
        // pixels.
        draw.text(font, font.plainSubstrByWidth(snapshot.title(), Math.max(20, contentWidth - clockWidth - 12)),
                panel + 12, header + 10, 0xFFE6E3FB, true);
        draw.text(font, clock, panel + maxWidth - 12 - clockWidth, header + 10, 0xFFA4DFE6, false);
        for (int i = 0; i < shownLines; i++) {
            draw.text(font, lines.get(i), panel + 12, header + 25 + i * 10, 0xFFBFC1D7, false);
        }
        String rawProgress = snapshot.total() > 0 ? snapshot.progress() + " / " + snapshot.total() : "—";
        int rawProgressWidth = font.width(rawProgress);
        int barWidth = Math.max(12, contentWidth - rawProgressWidth - 10);
        draw.fill(panel + 12, progressY, panel + 12 + barWidth, progressY + 4, 0xFF34354D);
        // Multiplied in long so progress times bar width cannot overflow. parse keeps progress at
        // or below total, so fill never passes the bar. For example, 3 of 8 on a 200-pixel bar
        // gives 75.
        int fill = snapshot.total() > 0 ? (int) ((long) snapshot.progress() * barWidth / snapshot.total()) : 0;
        if (fill > 0) {
            draw.fill(panel + 12, progressY, panel + 12 + fill, progressY + 4, 0xFF5CC8D3);
            draw.fill(panel + 12, progressY, panel + 12 + fill, progressY + 1, 0xFFB7F3EF);
        }
        draw.text(font, rawProgress, panel + maxWidth - 12 - rawProgressWidth, progressY - 2, 0xFFD4E9EE, false);
        // Danger outranks the waiting and ready messages.
        String status = snapshot.danger() ? "DANGER NEAR YOUR BODY — G TO WAKE"
                : state == null ? "Entering the dream…"
                : snapshot.ready() ? "Your wish is ready" : "Your wish keeps generating if you wake";
        draw.text(font, font.plainSubstrByWidth(status, contentWidth), panel + 12, statusY,
                snapshot.danger() ? 0xFFFF706C : snapshot.ready() ? 0xFFB2E6C0 : 0xFFA5ABC4, false);
        draw.fill(panel + 12, footerY - 5, panel + maxWidth - 12, footerY - 4, 0x4C63627E);
        String wake = "G — wake anytime";
        String next = "R — change trial";
        int nextWidth = font.width(next);
        draw.text(font, font.plainSubstrByWidth(wake, Math.max(20, contentWidth - (next.isEmpty() ? 0 : nextWidth + 12))),
                panel + 12, footerY, 0xFFD1E8ED, false);
        if (!next.isEmpty()) {
            draw.text(font, next, panel + maxWidth - 12 - nextWidth, footerY, 0xFF93D8DF, false);
        }
    }

    private static boolean inDream(Minecraft client) {
        return client.level != null && client.level.dimension().identifier().toString().equals(DREAM_WORLD);
    }

    private static void entryEdges(GuiGraphicsExtractor draw, int width, int height, long now) {
        if (enteredAt == 0) {
            return;
        }
        // Falls linearly from 1 at entry to 0 after 800 ms; at 400 ms it is 0.5.
        double remaining = 1.0 - Math.max(0, now - enteredAt) / (double) ENTRY_NANOS;
        if (remaining <= 0.0) {
            return;
        }
        // Eight nested bands, each 1/48 of the width or height, together cover the outer sixth of
        // the screen. Alpha is 48 times remaining for the outermost band and drops by an eighth
        // per band inward, so at 400 ms band 0 has alpha 24. The side strips span the full height,
        // and the top and bottom strips sit between them.
        for (int i = 0; i < 8; i++) {
            int alpha = (int) (48.0 * remaining * (8 - i) / 8.0);
            int color = (alpha << 24) | 0x00221B43;
            int left = i * width / 48;
            int right = (i + 1) * width / 48;
            int top = i * height / 48;
            int bottom = (i + 1) * height / 48;
            draw.fill(left, 0, right, height, color);
            draw.fill(width - right, 0, width - left, height, color);
            draw.fill(right, top, width - right, bottom, color);
            draw.fill(right, height - bottom, width - right, height - top, color);
        }
    }

    static String formatElapsed(double seconds) {
        // Negative, NaN or infinite input shows a dash placeholder.
        if (!Double.isFinite(seconds) || seconds < 0) {
            return "—:—";
        }
        // Capped at Integer.MAX_VALUE seconds. For example, 75 seconds gives "1:15", and 3725.4
        // seconds gives 62 minutes, shown as "1:02:05".
        long whole = (long) Math.min(seconds, Integer.MAX_VALUE);
        long minutes = whole / 60;
        if (minutes >= 60) {
            return minutes / 60 + ":" + two(minutes % 60) + ":" + two(whole % 60);
        }
        return minutes + ":" + two(whole % 60);
    }

    private static String two(long value) {
        // Pads to two digits: 5 becomes "05".
        return value < 10 ? "0" + value : Long.toString(value);
    }

    enum Command {
        NONE, WAKE, NEXT
    }

    /** Edge-triggered sampling of the wake and next-trial keys. */
    static final class Keys {
        private boolean inArena;
        private boolean lastWake;
        private boolean lastNext;

        /**
         * Yields a command only for a key that is down now but was up at the last sample. The
         * first sample after becoming active counts as entry and yields nothing, and wake wins
         * when both keys are fresh on the same tick.
         */
        Command sample(boolean arenaActive, boolean inputAllowed, boolean wakeDown, boolean nextDown) {
            boolean entered = !inArena;
            inArena = arenaActive;
            boolean wake = wakeDown && !lastWake;
            boolean next = nextDown && !lastNext;
            // The last-key flags are updated before the early return, so presses made while input
            // is blocked or on entry are absorbed rather than fired later.
            lastWake = wakeDown;
            lastNext = nextDown;
            if (!arenaActive || entered || !inputAllowed) {
                return Command.NONE;
            }
            return wake ? Command.WAKE : next ? Command.NEXT : Command.NONE;
        }

        void clear() {
            lastWake = lastNext = inArena = false;
        }
    }

    record State(boolean active, String trial, String title, String hint, int progress,
                 int total, boolean passed, boolean ready, int completed,
                 double elapsedSeconds, boolean danger) {
        /**
         * Total 0 makes the progress show a dash and leaves the bar empty.
         */
        static State waiting() {
            return new State(true, "parkour", "Between worlds", "Your body stays behind. G — wake anytime.",
                    0, 0, false, false, 0, 0, false);
        }

        static State parse(String json) {
            // Null or input over 8192 characters is rejected before parsing. A non-object document
            // throws from Gson, and receive then keeps the previous state.
            if (json == null || json.length() > 8_192) {
                throw new IllegalArgumentException("Bounded dream response required");
            }
            var object = JsonParser.parseString(json).getAsJsonObject();
            // The active key must exist and be a boolean. An inactive snapshot returns a blank
            // State without reading any other field.
            if (!flag(object, "active")) {
                return new State(false, "parkour", "", "", 0, 0, false, false, 0, 0, false);
            }
            // The trial is cut to 16 characters, then lowercased and limited to three names; a
            // missing trial means parkour.
            String trial = text(object, "trial", "parkour", 16).toLowerCase(Locale.ROOT);
            if (!trial.equals("parkour") && !trial.equals("runes") && !trial.equals("sparks")) {
                throw new IllegalArgumentException("Unknown dream trial");
            }
            int total = number(object, "total");
            // Progress is clamped to total, so a server sending 12 of 10 shows 10 of 10.
            int progress = Math.min(number(object, "progress"), total);
            // An elapsedSeconds value that Gson cannot read as a double throws a runtime
            // exception. A missing key counts as zero.
            double elapsed = object.has("elapsedSeconds") ? object.get("elapsedSeconds").getAsDouble() : 0.0;
            if (!Double.isFinite(elapsed) || elapsed < 0.0) {
                throw new IllegalArgumentException("Invalid dream elapsed time");
            }
            // Title and hint fallbacks depend on the trial: runes has its own, while parkour and
            // sparks share one. passed, ready and completed are required and throw when missing.
            // danger is optional and reads as false when absent, but must be a boolean if present.
            return new State(true, trial, text(object, "title", trial.equals("runes")
                    ? "Echo memory" : "Starlit path", 72), text(object, "hint",
                    trial.equals("runes") ? "Repeat the rune sequence."
                            : "Follow the glowing platforms.", 180),
                    progress, total, flag(object, "passed"), flag(object, "ready"),
                    number(object, "completed"), elapsed,
                    object.has("danger") && flag(object, "danger"));
        }

        /**
         * Accepts only a JSON boolean primitive; a string such as "true" throws.
         */
        private static boolean flag(JsonObject object, String key) {
            if (!object.has(key) || !object.get(key).isJsonPrimitive()
                    || !object.getAsJsonPrimitive(key).isBoolean()) {
                throw new IllegalArgumentException("Dream boolean required: " + key);
            }
            return object.get(key).getAsBoolean();
        }

        /**
         * Requires a finite whole number, so 2.5 throws, while -5 clamps to 0 and anything above a
         * million clamps to a million.
         */
        private static int number(JsonObject object, String key) {
            if (!object.has(key) || !object.get(key).isJsonPrimitive()
                    || !object.getAsJsonPrimitive(key).isNumber()) {
                throw new IllegalArgumentException("Dream integer required: " + key);
            }
            double value = object.get(key).getAsDouble();
            if (!Double.isFinite(value) || value != Math.rint(value)) {
                throw new IllegalArgumentException("Dream integer required");
            }
            return (int) Math.clamp(value, 0, 1_000_000);
        }

        /**
         * A missing or non-string value uses the fallback. Otherwise each § and the character
         * after it are removed, control characters become spaces, and whitespace runs collapse and
         * are trimmed, so " §aHi\n there " becomes "Hi there". A result left empty falls back, and
         * the rest is cut to max characters.
         */
        private static String text(JsonObject object, String key, String fallback, int max) {
            if (!object.has(key) || !object.get(key).isJsonPrimitive()
                    || !object.getAsJsonPrimitive(key).isString()) {
                return fallback;
            }
            String value = object.get(key).getAsString()
                    .replaceAll("§.", "")
                    .replaceAll("[\\p{Cntrl}]", " ")
                    .replaceAll("\\s+", " ").strip();
            return value.isEmpty() ? fallback : value.substring(0, Math.min(max, value.length()));
        }

    }
}
