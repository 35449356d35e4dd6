/*
 * Describes a fixed-size screen of up to 32 positioned widgets (text, buttons, links, browsers,
 * progress bars), built through chained calls that each validate through add(). fromJson rebuilds
 * through the same constructor and add(), so a parsed panel obeys the same limits as one built in
 * code. toJson and fromJson share field names and the 20,000-character cap. allows, linkTarget and
 * browserTarget let a handler check an incoming action against the enabled interactive widgets
 * before acting on it.
 */
package dev.drasafen.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Panel {
    public static final int MAX_WIDGETS = 32;
    public static final int MAX_JSON = 20_000;

    /**
     * Text and progress widgets carry an empty action and target. Non-progress widgets use value 0
     * and total 1, so the value/total check in add() passes.
     */
    public record Widget(String kind, String action, int x, int y, int width, int height, String text,
                         int color, int value, int total, boolean enabled, String target) {}

    private final String title;
    private final int width;
    private final int height;
    /**
     * Colors are ARGB ints. 0xFF111827 is negative as a Java int, which serializes and reads back
     * unchanged through getAsInt.
     */
    private int background = 0xFF111827;
    private int foreground = 0xFFE5E7EB;
    private int accent = 0xFF60A5FA;
    private final List<Widget> widgets = new ArrayList<>();

    public Panel(String title, int width, int height) {
        if (title == null || title.isBlank() || title.length() > 80 || width < 120 || width > 480
                || height < 100 || height > 360) {
            throw new IllegalArgumentException("Panel title<=80, width120..480, height100..360 required");
        }
        this.title = title;
        this.width = width;
        this.height = height;
    }

    public Panel colors(int background, int foreground, int accent) {
        this.background = background;
        this.foreground = foreground;
        this.accent = accent;
        return this;
    }

    public Panel text(int x, int y, int width, int height, String text, int color) {
        return add(new Widget("text", "", x, y, width, height, text, color, 0, 1, true, ""));
    }

    public Panel button(String action, int x, int y, int width, int height, String text) {
        // The short form takes the accent in effect at this call, so colors() must come first for
        // a new accent to apply.
        return button(action, x, y, width, height, text, accent, true);
    }

    public Panel button(String action, int x, int y, int width, int height, String text,
                        int color, boolean enabled) {
        return add(new Widget("button", action, x, y, width, height, text, color, 0, 1, enabled, ""));
    }

    public Panel link(String action, int x, int y, int width, int height, String text, String https) {
        return add(new Widget("link", action, x, y, width, height, text, accent, 0, 1, true, https));
    }

    public Panel browser(String action, int x, int y, int width, int height, String text, String https) {
        return add(new Widget("browser", action, x, y, width, height, text, accent, 0, 1, true, https));
    }

    public Panel progress(int x, int y, int width, int height, int value, int total, int color) {
        return add(new Widget("progress", "", x, y, width, height, "", color, value, total, true, ""));
    }

    private Panel add(Widget w) {
        // Bounds are written as x > width - w.width so that a large x plus a width cannot
        // overflow. For example, on a 200-wide panel a 50-wide widget needs 0 <= x <= 150.
        if (widgets.size() >= MAX_WIDGETS || w.x < 0 || w.y < 0 || w.width < 1 || w.height < 1
                || w.x > width - w.width || w.y > height - w.height || w.text == null
                || w.text.length() > 512 || w.total < 1 || w.value < 0 || w.value > w.total) {
            throw new IllegalArgumentException("Invalid or excessive panel widget");
        }
        // Actions must be unique across buttons, links and browsers together, so an action names
        // at most one interactive widget. The 32-widget cap keeps this linear scan small.
        if (interactive(w.kind) && (!validAction(w.action)
                || widgets.stream().anyMatch(old -> interactive(old.kind) && old.action.equals(w.action)))) {
            throw new IllegalArgumentException("Panel button actions must be unique identifiers of1..48characters");
        }
        if ((w.kind.equals("link") || w.kind.equals("browser")) && !validHttps(w.target)) {
            throw new IllegalArgumentException("Panel links require HTTPS, a host and no URL credentials (max2048characters)");
        }
        widgets.add(w);
        return this;
    }

    public static boolean validAction(String value) {
        // One leading letter plus up to 47 more characters gives 1..48 in total.
        return value != null && value.matches("[a-zA-Z][a-zA-Z0-9_.:-]{0,47}");
    }

    private static boolean interactive(String kind) {
        return kind.equals("button") || kind.equals("link") || kind.equals("browser");
    }

    public static boolean validHttps(String value) {
        // Control characters are rejected before parsing. URI.create throws
        // IllegalArgumentException on bad syntax, which counts as invalid, and a URI without a
        // host, such as https:path, also fails.
        if (value == null || value.length() > 2048 || value.codePoints().anyMatch(Character::isISOControl)) return false;
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isBlank() && uri.getRawUserInfo() == null;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    public String title() { return title; }
    public int width() { return width; }
    public int height() { return height; }
    public int background() { return background; }
    public int foreground() { return foreground; }
    public int accent() { return accent; }
    /**
     * An unmodifiable copy, so callers cannot add widgets without the checks in add().
     */
    public List<Widget> widgets() { return List.copyOf(widgets); }

    public boolean allows(String action) {
        return widgets.stream().anyMatch(w -> interactive(w.kind) && w.enabled && w.action.equals(action));
    }

    public String linkTarget(String action) {
        // Returns null when no enabled link has the action; browserTarget below does the same for
        // browsers.
        return widgets.stream().filter(w -> w.kind.equals("link") && w.enabled && w.action.equals(action))
                .map(Widget::target).findFirst().orElse(null);
    }

    public String browserTarget(String action) {
        return widgets.stream().filter(w -> w.kind.equals("browser") && w.enabled && w.action.equals(action))
                .map(Widget::target).findFirst().orElse(null);
    }

    public Panel snapshot() {
        // Copies the widget list without re-running add(). The records are immutable and were
        // validated when first added.
        Panel copy = new Panel(title, width, height).colors(background, foreground, accent);
        copy.widgets.addAll(widgets);
        return copy;
    }

    public String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("title", title);
        root.addProperty("width", width);
        root.addProperty("height", height);
        root.addProperty("background", background);
        root.addProperty("foreground", foreground);
        root.addProperty("accent", accent);
        root.add("widgets", new Gson().toJsonTree(widgets));
        String json = root.toString();
        // Measured after serialization, so anything returned here passes the size check in
        // fromJson.
        if (json.length() > MAX_JSON) throw new IllegalArgumentException("Panel exceeds20000characters");
        return json;
    }

    public static Panel fromJson(String json) {
        if (json == null || json.length() > MAX_JSON) {
            throw new IllegalArgumentException("Invalid panel document size");
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Going through the constructor and colors() re-checks the title and size limits for
        // received documents.
        Panel panel = new Panel(root.get("title").getAsString(), root.get("width").getAsInt(),
                root.get("height").getAsInt()).colors(root.get("background").getAsInt(),
                root.get("foreground").getAsInt(), root.get("accent").getAsInt());
        JsonArray list = root.getAsJsonArray("widgets");
        // Rejects an oversized array before any widget is read; add() would also stop at 32.
        if (list.size() > MAX_WIDGETS) throw new IllegalArgumentException("Too many panel widgets");
        for (JsonElement entry : list) {
            JsonObject o = entry.getAsJsonObject();
            String kind = o.get("kind").getAsString();
            // Any missing field makes o.get return null and the read then throws, so every widget
            // field is required.
            if (!Set.of("text", "button", "progress", "link", "browser").contains(kind)) {
                throw new IllegalArgumentException("Unknown panel widget");
            }
            panel.add(new Widget(kind,
                    o.get("action").getAsString(), o.get("x").getAsInt(), o.get("y").getAsInt(),
                    o.get("width").getAsInt(), o.get("height").getAsInt(), o.get("text").getAsString(),
                    o.get("color").getAsInt(), o.get("value").getAsInt(), o.get("total").getAsInt(),
                    o.get("enabled").getAsBoolean(), o.get("target").getAsString()));
        }
        return panel;
    }
}
