/*
 * Shows a paged, searchable list of discoveries that arrives as JSON, with a detail pane for the
 * selected entry and a separate history view. accept() replaces the current page and selection,
 * while favorites() and lineage() patch in later replies. The buttons send new page queries
 * through InfiniteClient.requestBook, or one-off actions as Network.Request packets. The data
 * object is shared by rendering and the button handlers, which read its seen, hasNext, favorites,
 * known and creative keys. Search typing is debounced: the responder only stamps a deadline, and
 * tick() sends the query once that deadline passes.
 */
package dev.drasafen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.game.Network;
import dev.drasafen.game.Stacks;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class JournalScreen extends Screen {
    private JsonObject data;
    private List<Discovery> discoveries = List.of();
    /**
     * Matched by id rather than by reference, since each accept() builds new Discovery objects.
     */
    private Discovery selected;
    private int left, top, w, h, page, category, listOffset, detailScroll;
    /**
     * Filter keys sent in the query; index-aligned with familyNames, so both arrays must keep the
     * same length and order.
     */
    private final String[] categories = {"", "material", "food", "weapon", "tool", "block", "robot", "armor", "consumable", "device"};
    private final String[] familyNames = {"All", "Materials", "Food", "Weapons", "Tools", "Blocks", "Entities", "Armor", "Consumables", "Devices"};
    private boolean favorites = false;
    private String searchValue = "";
    /**
     * Time in milliseconds when a debounced search is due; 0 means none is waiting.
     */
    private long pending = 0;
    /**
     * Formatted history lines; while non-empty, rendering shows them instead of the list and
     * details.
     */
    private List<String> lineage = List.of();
    private Button star;
    private Button origin;
    private Button take;

    public JournalScreen(JsonObject data) { super(Component.literal("Discoveries")); accept(data); }

    public void accept(JsonObject value) {
        data = value;
        // Requires page and discoveries keys; a reply without them throws here.
        page = value.get("page").getAsInt();
        List<Discovery> list = new ArrayList<>();
        // Entries come either as compact strings for DiscoveryCodec or as full JSON objects.
        for (JsonElement e : value.getAsJsonArray("discoveries")) list.add(e.isJsonPrimitive() ? DiscoveryCodec.decode(e.getAsString()) : Discovery.JSON.fromJson(e, Discovery.class));
        discoveries = list;
        // A new page always starts scrolled to its first row.
        listOffset = 0;
        // If the old selection's id is on the new page, the fresh object with that id replaces it;
        // otherwise the first entry is selected, or null on an empty page.
        if (selected != null && !list.stream().noneMatch(d -> d.id().equals(selected.id()))) selected = list.stream().filter(d -> d.id().equals(selected.id())).findFirst().orElse(null);
        else selected = list.isEmpty() ? null : list.getFirst();
        updateStar();
    }

    public void favorites(JsonArray value) {
        data.add("favorites", value);
        updateStar();
        // With the favorites filter on, page 0 is requested again so the list matches the new
        // favorites.
        if (favorites) request(0);
    }

    private void updateStar() {
        if (star != null) {
            // Expects data to carry a favorites array whenever the star button exists.
            boolean saved = selected != null && data.getAsJsonArray("favorites").contains(new JsonPrimitive(selected.id()));
            star.setMessage(Component.literal(saved ? "★" : "☆"));
            star.active = selected != null;
        }
        if (take != null) {
            // Take works only for ids listed under known; a reply without that key leaves it
            // disabled.
            take.active = selected != null && data.has("known") && data.getAsJsonArray("known").contains(new JsonPrimitive(selected.id()));
            visibility();
        }
    }

    public void lineage(JsonArray nodes) {
        List<String> lines = new ArrayList<>();
        for (JsonElement n : nodes) {
            JsonObject node = n.getAsJsonObject();
            JsonArray parents = node.getAsJsonArray("parents");
            // Each node becomes one line of the form name = first parent + second parent, so every
            // node needs at least two parents.
            lines.add(node.get("name").getAsString() + " = " + Stacks.ingredientName(Discovery.JSON.fromJson(parents.get(0), Discovery.Ingredient.class))
                    + " + " + Stacks.ingredientName(Discovery.JSON.fromJson(parents.get(1), Discovery.Ingredient.class)));
        }
        lineage = lines;
        // Starts the history at its top.
        detailScroll = 0;
    }

    /**
     * Builds the query as search|category, plus |favorites when that filter is on; search iron
     * with category 3 and the filter on gives iron|weapon|favorites, while category 0 gives iron|
     * with an empty key.
     */
    private void request(int page) { InfiniteClient.requestBook(searchValue + "|" + categories[category] + (favorites ? "|favorites" : ""), page); }

    private void action(String kind, String arg) { ClientPlayNetworking.send(new Network.Request(kind, arg, 0)); }

    private Button button(String text, int x, int y, int width, Button.OnPress action) {
        return addRenderableWidget(Button.builder(Component.literal(text), action).bounds(x, y, width, 20).build());
    }

    @Override
    protected void init() {
        // The panel is capped at 530 by 336 and keeps 6 pixels clear on each side of smaller
        // windows; a 400-wide window gives w 388 and left 6.
        w = Math.min(530, width - 12); h = Math.min(336, height - 12);
        left = (width - w) / 2; top = (height - h) / 2;
        EditBox search = new EditBox(font, left + 12, top + 27, w - 24, 18, Component.literal("Search discoveries"));
        search.setHint(Component.literal("Search discoveries…")); search.setMaxLength(64); search.setValue(searchValue);
        // Each keystroke drops any history view and pushes the send time 350 ms ahead, so one
        // request follows a pause in typing.
        search.setResponder(s -> { searchValue = s; lineage = List.of(); detailScroll = 0; pending = System.currentTimeMillis() + 350; });
        addRenderableWidget(search);
        // Two buttons side by side with a 2-pixel gap and 12-pixel margins; w 530 gives half 252.
        int half = (w - 26) / 2;
        // Cycles the category with wraparound, from Devices back to All, then reloads from page 0.
        button(familyNames[category], left + 12, top + 49, half, b -> { category = (category + 1) % categories.length; b.setMessage(Component.literal(familyNames[category])); request(0); });
        button(favorites ? "Favorites only" : "Favorites", left + 14 + half, top + 49, half, b -> { favorites = !favorites; b.setMessage(Component.literal(favorites ? "Favorites only" : "Favorites")); request(0); });
        // Paging stays within bounds: back only above page 0, forward only when the last reply set
        // hasNext.
        button("‹", left + 12, top + h - 29, 22, b -> { if (page > 0) request(page - 1); });
        button("›", left + 67, top + h - 29, 22, b -> { if (data.get("hasNext").getAsBoolean()) request(page + 1); });
        star = button("★", left + 96, top + h - 29, 24, b -> { if (selected != null) action("favorite", selected.id()); });
        // Old history is cleared at once, so the history view appears only when lineage() receives
        // the reply.
        origin = button("History", left + 124, top + h - 29, Math.min(73, w - 197), b -> { if (selected != null) { lineage = List.of(); action("lineage", selected.id()); } });
        take = button("Take", left + 205, top + h - 29, 60, b -> { if (selected != null) action("take", selected.id()); });
        button("Done", left + w - 67, top + h - 29, 55, b -> onClose());
        // init() can run again on resize and build new buttons, so their state is reapplied from
        // the current data.
        visibility(); updateStar();
    }

    /**
     * Take is shown only when the reply marks creative as true.
     */
    private void visibility() { if (take != null) take.visible = data.has("creative") && data.get("creative").getAsBoolean(); }

    @Override
    public void tick() { if (pending > 0 && System.currentTimeMillis() >= pending) { pending = 0; request(0); } }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty so the default pass draws nothing; extractRenderState draws the background itself
     * beneath the panel.
     */
    @Override public void extractBackground(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {}

    private static void panel(GuiGraphicsExtractor c, int x, int y, int width, int height) {
        // Beveled box: a 1-pixel dark outline, a gray fill, 2-pixel white top and left edges, and
        // 2-pixel dark bottom and right edges.
        c.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF101010); c.fill(x, y, x + width, y + height, 0xFFC6C6C6);
        c.fill(x, y, x + width - 2, y + 2, 0xFFFFFFFF); c.fill(x, y, x + 2, y + height - 2, 0xFFFFFFFF);
        c.fill(x + width - 2, y + 2, x + width, y + height, 0xFF555555); c.fill(x + 2, y + height - 2, x + width, y + height, 0xFF555555);
    }

    private int contentTop() { return top + 76; }
    private int contentBottom() { return top + h - 36; }
    private int split() { return left + w * 43 / 100; }
    /**
     * Rows are 31 pixels apart, with at least one row; with h 336 the content area is 224 pixels
     * tall, giving 7 rows.
     */
    private int visibleRows() { return Math.max(1, (contentBottom() - contentTop()) / 31); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
        super.extractBackground(c, mouseX, mouseY, delta); panel(c, left, top, w, h);
        c.text(font, title, left + 12, top + 11, 0xFF404040, false);
        String count = data.get("seen").getAsInt() + " discoveries";
        c.text(font, count, left + w - 12 - font.width(count), top + 11, 0xFF626262, false);
        // Clips the list, details and history to the content area so scrolled text stays off the
        // button strip.
        c.enableScissor(left + 10, contentTop(), left + w - 10, contentBottom());
        if (!lineage.isEmpty()) {
            int y = contentTop() + 4 - detailScroll;
            c.text(font, "Discovery history", left + 16, y, 0xFF404040, false);
            y += 18;
            for (String line : lineage) y = wrapped(c, line, left + 16, y, w - 32, 0xFF454047, 11) + 12;
        } else {
            int split = split();
            if (discoveries.isEmpty()) wrapped(c, "Nothing here yet. Combine two ingredients in the crafter or change your search.", left + 17, contentTop() + 12, split - left - 30, 0xFF606060, 11);
            for (int i = listOffset; i < Math.min(discoveries.size(), listOffset + visibleRows()); i++) {
                Discovery d = discoveries.get(i);
                int y = contentTop() + (i - listOffset) * 31;
                boolean active = selected != null && selected.id().equals(d.id());
                // Each row is 28 pixels tall, leaving a 3-pixel gap in its 31-pixel slot; the
                // selected row is darker, with white top and left edges.
                c.fill(left + 12, y, split - 4, y + 28, active ? 0xFF8B8B8B : 0xFFB0B0B0);
                if (active) { c.fill(left + 12, y, split - 4, y + 1, 0xFFFFFFFF); c.fill(left + 12, y, left + 13, y + 28, 0xFFFFFFFF); }
                c.item(Stacks.create(d), left + 17, y + 5);
                // The name is cut to the row width left after the icon.
                c.text(font, font.plainSubstrByWidth(d.readableName(), split - left - 49), left + 38, y + 5, active ? 0xFFFFFFFF : 0xFF303030, false);
                c.text(font, Stacks.familyName(d.family()) + " · " + d.depth(), left + 38, y + 17, active ? 0xFFE0E0E0 : 0xFF656565, false);
            }
            if (selected != null) {
                // The detail column starts 10 pixels right of the split; max is its width, and
                // detailScroll shifts it upward.
                int x = split + 10, y = contentTop() + 3 - detailScroll, max = left + w - 14 - x;
                c.item(Stacks.create(selected), x, y);
                y = wrapped(c, selected.readableName(), x + 22, y + 3, max - 22, 0xFF303030, 11) + 14;
                for (String line : selected.behavior()) y = wrapped(c, line, x, y, max, 0xFF494949, 11) + 6;
                if (selected.connection() != null) y = wrapped(c, selected.connection(), x, y + 3, max, 0xFF68614F, 11) + 10;
                // Shows the two parents the selection was combined from; expects at least two.
                wrapped(c, Stacks.ingredientName(selected.parents().get(0)) + " + " + Stacks.ingredientName(selected.parents().get(1)), x, y, max, 0xFF676767, 11);
            }
        }
        c.disableScissor();
        c.centeredText(font, String.valueOf(page + 1), left + 50, top + h - 23, 0xFFFFFFFF);
        super.extractRenderState(c, mouseX, mouseY, delta);
    }

    private int wrapped(GuiGraphicsExtractor c, String text, int x, int y, int width, int color, int lineHeight) {
        // Wraps to at least 20 pixels wide and returns the y below the last line; three lines from
        // y 100 at height 11 return 133.
        for (FormattedCharSequence line : font.split(Component.literal(text), Math.max(20, width))) { c.text(font, line, x, y, color, false); y += lineHeight; }
        return y;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (my >= contentTop() && my < contentBottom()) {
            // Over the list, each scroll event moves one row whatever its size, clamped so the
            // last rows still fill the view: 10 entries with 7 rows allow offsets 0 to 3.
            // Elsewhere, including the history view, it scrolls 18 pixels per unit, up to 480.
            if (lineage.isEmpty() && mx < split()) listOffset = Math.clamp(listOffset - (int) Math.signum(vertical), 0, Math.max(0, discoveries.size() - visibleRows()));
            else detailScroll = Math.clamp(detailScroll - (int) (vertical * 18), 0, 480);
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        if (mx >= left + 12 && mx < split() - 4 && my >= contentTop() && my < contentBottom()) {
            // The slot index comes from the 31-pixel pitch, so a click in the gap under a row
            // still picks that row; a slot past the last entry falls through.
            int i = listOffset + (int) (my - contentTop()) / 31;
            // A new selection leaves the history view and resets its scroll.
            if (i < discoveries.size()) { selected = discoveries.get(i); lineage = List.of(); detailScroll = 0; updateStar(); return true; }
        }
        return super.mouseClicked(event, doubleClick);
    }
}
