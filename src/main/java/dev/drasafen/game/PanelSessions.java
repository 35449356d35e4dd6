/*
 * Keeps at most one server-side panel session per player, keyed by player UUID, and ties it to the
 * host that opened it: a placed block or the exact item stack in one hand. open creates a session
 * or updates a matching one in place. action and dispatchValidatedAction check client responses
 * against the session's token and revision before running links, browser requests or the script's
 * on_action event. tick revalidates every session on its own server, runs on_panel_tick every
 * fifth tick and pushes the changed view. Sessions end on disconnect, server stop, explicit close
 * or any failed revalidation.
 */
package dev.drasafen.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;
import dev.drasafen.runtime.Panel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Server authority for open panels; every response from the client is re-checked. */
public final class PanelSessions {
    /**
     * One session per player UUID; opening a panel on a different host replaces the earlier
     * session. Only touched from the server thread, which is why a plain HashMap is used without
     * locking.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    /**
     * Snapshot of the host taken at open time. Later checks compare these references by identity,
     * so a moved, replaced or re-created block entity or stack no longer counts as the same host.
     */
    private static final class Session {
        final ServerPlayer player; final MinecraftServer server; final ServerLevel world; final DiscoveryBlock.Data block;
        final ItemStack stack; final InteractionHand hand; final String discoveryId; final String source;
        /**
         * lastSent starts at Long.MIN_VALUE so the first view is never suppressed by the
         * once-per-tick limit; dirty starts true so that view is sent; pendingBrowser holds a
         * browser URL waiting for the view to go out.
         */
        final PanelSession rules; long lastSent = Long.MIN_VALUE; boolean dirty = true; String pendingBrowser;

        Session(BehaviorContext context, Panel panel) {
            this.player = context.player; this.server = context.world.getServer(); this.world = context.world;
            this.block = context.block; this.stack = context.stack;
            // The hand is chosen by identity with the off-hand stack; any other stack is recorded
            // as main hand, which open has already limited to the two held stacks.
            this.hand = context.stack == context.player.getOffhandItem() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            this.discoveryId = context.discovery.id(); this.source = context.discovery.program().source(); this.rules = new PanelSession(panel);
        }

        boolean matches(BehaviorContext c) {
            // A block host is compared by block only; the stack is compared only when there is no
            // block, because for block hosts the stack plays no part.
            return player == c.player && world == c.world && block == c.block && (block != null || stack == c.stack)
                && same(c.discovery);
        }

        boolean same(Discovery d) {
            // Requires the same discovery id, API version 2 and a byte-for-byte identical program
            // source, so editing the live program makes an open panel stale.
            return d != null && discoveryId.equals(d.id()) && d.program() != null && d.program().apiVersion() == 2
                && source.equals(d.program().source());
        }

        /** Revalidates the host, the live program source and the error marker. */
        boolean valid() {
            // Ends the session once the player leaves, dies or changes dimension, whatever the
            // host.
            if (player.hasDisconnected() || player.isRemoved() || !player.isAlive() || player.level() != world) return false;
            if (block != null) {
                // The block entity at the stored position must still be this exact instance, and
                // any _ic_error marker in the script state disables the panel.
                return !block.isRemoved() && world.getBlockEntity(block.getBlockPos()) == block && block.stillValid(player)
                    && same(LivePrograms.current(world, block.discovery)) && !block.scriptState.contains("_ic_error");
            }
            // The held stack must still be the same instance in the recorded hand; swapping or
            // moving the item invalidates the session.
            return player.getItemInHand(hand) == stack && same(LivePrograms.current(world, Stacks.definition(stack)))
                && !ScriptRuntime.state(stack).contains("_ic_error");
        }

        void invoke(String event, String action) {
            // Every panel-driven event carries the action and a _panel flag in its data, so
            // scripts can tell panel calls from other triggers.
            Consumer<BehaviorContext> mark = c -> { c.action = action; c.data.putBoolean("_panel", true); };
            if (block != null) {
                var context = ScriptRuntime.blockContext(event, block, player); mark.accept(context);
                // setChanged marks the block entity so script state changed by the handler is
                // saved.
                JavaRuntime.invoke(block, context); block.setChanged();
            } else {
                ScriptRuntime.itemEvent(event, stack, player, c -> { mark.accept(c); c.hand = hand; });
            }
        }
    }

    public static void init() {
        // Ticks are handled at the end of each server tick, after other tick logic has run.
        ServerTickEvents.END_SERVER_TICK.register(PanelSessions::tick);
        // Disconnects drop the session without sending a close message, since the client is gone.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> remove(handler.player.getUUID(), false));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Iterates over a copy because remove mutates ACTIVE; only sessions belonging to the
            // stopping server are dropped.
            for (var entry : List.copyOf(ACTIVE.entrySet())) {
                if (entry.getValue().server == server) remove(entry.getKey(), false);
            }
        });
    }

    /** Opens a panel for a held item or placed block host; an open panel on the same host is updated in place. */
    public static void open(BehaviorContext context, Panel panel) {
        // A context without a player is ignored silently rather than rejected.
        if (context.player == null) return;
        if (!context.world.getServer().isSameThread()) throw new IllegalStateException("Open panels on the server thread");
        if (context.discovery.program() == null || context.discovery.program().apiVersion() != 2 || context.mob != null
            || context.body != null
            || (context.block == null && (context.stack.isEmpty()
                || (context.stack != context.player.getMainHandItem() && context.stack != context.player.getOffhandItem())))) {
            throw new IllegalArgumentException("Panels require a real held item or placed block host");
        }
        // The panel is snapshotted and serialized before any session changes, so a panel that
        // fails to serialize leaves the current session untouched.
        Panel snapshot = panel.snapshot(); snapshot.toJson();
        Session old = ACTIVE.get(context.player.getUUID());
        if (old != null && old.matches(context) && old.valid()) {
            // Reuses the matching session; dirty is ORed so an earlier unsent change is not lost
            // when this update reports no change.
            old.dirty |= old.rules.update(snapshot); sendView(old); return;
        }
        // The old session is removed silently before the new one is checked, so an invalid
        // replacement leaves the player with no panel.
        if (old != null) remove(context.player.getUUID(), false);
        Session replacement = new Session(context, snapshot); if (!replacement.valid()) throw new IllegalArgumentException("Panel host is no longer usable");
        // Any open container screen is closed before the panel is registered.
        context.player.closeContainer();
        ACTIVE.put(context.player.getUUID(), replacement); sendView(replacement);
    }

    public static boolean isOpen(BehaviorContext context) {
        Session session = context.player == null ? null : ACTIVE.get(context.player.getUUID());
        return session != null && session.matches(context) && session.valid();
    }

    public static void close(BehaviorContext context) {
        if (isOpen(context)) remove(context.player.getUUID(), true);
    }

    public static void openBrowser(BehaviorContext context, Component title, String https) {
        if (!Panel.validHttps(https)) throw new IllegalArgumentException("Browser requires an HTTPS URL without URL credentials");
        open(context, new Panel(title.getString(), 300, 140)
            .text(12, 32, 276, 30, "Real Chromium requires MCEF installed and initialized on this client.", 0xFFE5E7EB)
            .browser("browser.open", 12, 70, 276, 22, "Open embedded browser", https)
            .link("browser.external", 12, 100, 276, 22, "Open external browser (confirmation)", https));
        // open may have returned without a session (no player), so the session is looked up again
        // and checked before sending.
        Session opened = context.player == null ? null : ACTIVE.get(context.player.getUUID());
        if (opened != null && opened.valid()) sendBrowser(opened, https);
    }

    public static void action(ServerPlayer player, String encoded) {
        Session session = ACTIVE.get(player.getUUID()); if (session == null) return;
        // Expected form is token|revision|action; the -1 limit keeps empty trailing fields, so
        // "abc|3|" has three parts with an empty action, while a wrong token is dropped without
        // reply.
        String[] parts = encoded.split("\\|", -1); if (parts.length != 3 || !session.rules.token().equals(parts[0])) return;
        // _close is honoured before revision parsing and removes without notifying, because the
        // client has already closed its screen.
        if (parts[2].equals("_close")) { remove(player.getUUID(), false); return; }
        long revision; try { revision = Long.parseLong(parts[1]); } catch (NumberFormatException e) { return; }
        dispatchValidatedAction(player, parts[0], revision, parts[2]);
    }

    /**
     * Server-internal entry point for a panel action. Revalidates the host, then checks the token and revision
     * before dispatch.
     */
    public static boolean dispatchValidatedAction(ServerPlayer player, String token, long revision, String action) {
        // Returns false instead of throwing when called off the server thread.
        if (!player.level().getServer().isSameThread()) return false;
        Session session = ACTIVE.get(player.getUUID()); if (session == null) return false;
        // A stale host ends the session with a close message to the client.
        if (!session.valid()) { remove(player.getUUID(), true); return false; }
        // The rules object decides acceptance from token, revision, action and the current tick
        // count; anything it refuses is ignored.
        if (!session.rules.accept(token, revision, action, player.level().getServer().getTickCount(), true)) return false;
        String target = session.rules.linkTarget(action);
        if (target != null) {
            // Link actions only send the URL back to the client and never reach the script.
            JsonObject p = envelope(session, "link"); p.addProperty("url", target); Network.send(player, "panel", p.toString());
            return true;
        }
        String browser = session.rules.browserTarget(action);
        if (browser != null) { sendBrowser(session, browser); return true; }
        session.invoke("on_action", action);
        // The script may have closed or replaced the panel or broken its host; only this same
        // session is removed, and only if it no longer validates.
        if (ACTIVE.get(player.getUUID()) == session && !session.valid()) remove(player.getUUID(), true);
        return true;
    }

    /** Server-side description of the open panel; client rendering is not measured. */
    public static JsonObject evidence(ServerPlayer player) {
        JsonObject out = new JsonObject(); Session session = ACTIVE.get(player.getUUID());
        out.addProperty("open", session != null); if (session == null) return out;
        // Reparses the rules JSON so the report mirrors exactly what the client is sent.
        JsonObject document = JsonParser.parseString(session.rules.json()).getAsJsonObject();
        out.addProperty("valid", session.valid()); out.addProperty("kind", "panel");
        out.addProperty("title", document.get("title").getAsString()); out.addProperty("token", session.rules.token());
        out.addProperty("revision", session.rules.revision()); out.add("widgets", document.getAsJsonArray("widgets").deepCopy());
        JsonArray actions = new JsonArray(); for (JsonElement element : document.getAsJsonArray("widgets")) {
            JsonObject widget = element.getAsJsonObject();
            // Allowed actions are the action ids of enabled button, link and browser widgets; text
            // and other widget kinds contribute nothing.
            if (widget.get("enabled").getAsBoolean() && Set.of("button", "link", "browser").contains(widget.get("kind").getAsString()))
                actions.add(widget.get("action").getAsString());
        }
        out.add("allowed_actions", actions);
        out.addProperty("host", session.block != null ? "block" : session.hand == InteractionHand.OFF_HAND ? "held_off" : "held_main");
        out.addProperty("delivery", "existing_network_response_panel"); out.addProperty("client_render", "not_measured");
        out.addProperty("client_delivery", "not_measured"); return out;
    }

    /** Copy of the active host's persistent state. */
    public static CompoundTag stateSnapshot(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        // Returns an empty tag when there is no valid session; otherwise a copy, so callers cannot
        // change the host's live state through it.
        return session == null || !session.valid() ? new CompoundTag() : (session.block != null ? session.block.scriptState : ScriptRuntime.state(session.stack)).copy();
    }

    private static void tick(MinecraftServer server) {
        // Iterates over a copy because scripts and removals can change ACTIVE during the loop.
        for (Session session : List.copyOf(ACTIVE.values())) {
            // Skips sessions of another server and sessions already replaced earlier in this pass.
            if (session.server != server || ACTIVE.get(session.player.getUUID()) != session) continue;
            if (!session.valid()) { remove(session.player.getUUID(), true); continue; }
            // The tick event runs when the tick count is a multiple of 5, for example on tick 100
            // but not on 101 to 104.
            if (server.getTickCount() % 5 == 0) session.invoke("on_panel_tick", "");
            // The tick script may have closed or replaced this panel, so both the map entry and
            // the host are checked again before sending.
            if (ACTIVE.get(session.player.getUUID()) != session) continue;
            if (!session.valid()) { remove(session.player.getUUID(), true); continue; } sendView(session);
        }
    }

    private static JsonObject envelope(Session session, String op) {
        JsonObject out = new JsonObject(); out.addProperty("op", op); out.addProperty("token", session.rules.token());
        out.addProperty("revision", session.rules.revision()); return out;
    }

    private static void sendBrowser(Session session, String https) {
        // While the view is dirty the client may hold an old token or revision, so the URL waits
        // and is sent right after the next view.
        if (session.dirty) { session.pendingBrowser = https; sendView(session); return; }
        JsonObject p = envelope(session, "browser"); p.addProperty("url", https); Network.send(session.player, "panel", p.toString());
    }

    private static void sendView(Session session) {
        long tick = session.server.getTickCount();
        // Sends at most one view per tick count; a change made after a send in the same tick stays
        // dirty until a later call, such as from tick, under a different count.
        if (!session.dirty || session.lastSent == tick) return;
        JsonObject p = envelope(session, "view"); p.addProperty("document", session.rules.json());
        Network.send(session.player, "panel", p.toString()); session.dirty = false; session.lastSent = tick;
        // The pending URL is cleared before sendBrowser runs, and since dirty is now false it is
        // sent at once instead of deferred again.
        if (session.pendingBrowser != null) { String pending = session.pendingBrowser; session.pendingBrowser = null; sendBrowser(session, pending); }
    }

    private static void remove(UUID player, boolean notify) {
        Session session = ACTIVE.remove(player); if (session == null) return; session.rules.close();
        // The close message is sent only on request and only to a still-connected player;
        // rules.close() runs either way.
        if (notify && !session.player.hasDisconnected()) Network.send(session.player, "panel", envelope(session, "close").toString());
    }

    private PanelSessions() {}
}
