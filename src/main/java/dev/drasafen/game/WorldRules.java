/*
 * Keeps a list of persistent world rules, read from JSON files in the world folder, and runs each
 * rule's authored behaviour. The server tick compiles each rule's source in the background and
 * calls on_init or on_reload. The tick and the registered Fabric events forward game events,
 * entity ticks, damage, custom actions and patched game-code calls to every loaded behaviour, each
 * under a runtime budget. A behaviour that throws is paused: it is detached from its patches,
 * disabled, reported to operators and saved. The shared static state (RULES, TICKED, ALL, ACTIVE,
 * server) must be rebuilt through refresh after any change to a rule's enabled flag, behaviour or
 * tick subscriptions, because the event hooks check ACTIVE before dispatching.
 */
package dev.drasafen.game;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.ScriptProgram;
import dev.drasafen.patch.GamePatches;
import dev.drasafen.patch.PatchDispatcher;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.RuntimeBudget;
import dev.drasafen.runtime.WorldBehavior;
import dev.drasafen.runtime.WorldContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent world rules: authored behaviour classes that handle game events
 * for the rest of the world's life, run under a runtime budget, and can be
 * disabled, deleted or paused on error.
 */
public final class WorldRules {

  // ======================= RULE MODEL =======================

  /** One persistent rule: its authored source plus the saved metadata. */
  public static final class Rule {
    /**
     * Used as the rule's file name stem and as its key in every network message.
     */
    public final String id;
    /**
     * Filled from JSON by read; clientSource stays null when the rule has no client half.
     */
    String title, request, summary, instructions, source, clientSource, model;
    /**
     * Empty means no recorded error; pause and failed reloads fill it with the event name and a
     * message cut to 220 characters.
     */
    String error = "";
    boolean enabled = true;
    /**
     * Milliseconds since the epoch, or 0 when the file has none; load orders RULES by it, so a
     * rule's number follows creation order.
     */
    long created;
    /** Persisted rule-owned storage; survives restarts and edits. */
    public final CompoundTag state;
    /** Loaded behaviour; null until a server tick has loaded it. */
    WorldBehavior behavior;
    /**
     * worldHash of the last source that started successfully, and of the last source whose load or
     * startup threw; a source matching failedHash is not retried until revise or toggle clears it.
     */
    String loadedHash = "", failedHash = "";
    /**
     * The compile in flight for the current source; null when none has started, and tick clears it
     * once the future is done.
     */
    CompletableFuture<Class<? extends WorldBehavior>> loading;
    /** Entity types whose ticks this rule subscribed to. */
    final java.util.Set<EntityType<?>> ticked = new java.util.HashSet<>();
    /** Subscribed to ticks of every entity type. */
    boolean all;
    /** Last state snapshot pushed to clients, and last one written to disk. */
    String syncedState = "", writtenState = "";
    /** Game-code hooks the rule declares.  Empty for the ordinary rule. */
    List<GamePatches.Hook> hooks = List.of();
    /** The live patch subscriber.  null while unpatched. */
    volatile PatchDispatcher.Subscriber patched;

    /**
     * The given tag becomes the rule's state as is.
     */
    Rule(String id, CompoundTag state) {
      this.id = id;
      this.state = state;
    }

    /** The client-side definition of this rule. */
    Discovery visual() {
      // A null instructions string is passed as empty; the source and client source go into the
      // program unchanged.
      var visual = new ScriptProgram(2, source, instructions == null ? "" : instructions, 1.0, java.util.List.of(0.5, 0.5, 0.5), clientSource);
      // The rule's id, title, model, created time and summary fill the discovery; every other
      // argument is a fixed value.
      return new Discovery(2, id, title, "rule", java.util.List.of("rule"), java.util.List.of(), 1, "orb", "plain", "none", 0, 0, 0L, 0, java.util.List.of(), model, created, title, summary, Map.of(), null, null, null, visual);
    }

    /**
     * A blank client source counts the same as none.
     */
    boolean hasClient() { return clientSource != null && !clientSource.isBlank(); }
    /** The hooks that patch client classes. */
    List<GamePatches.Hook> clientHooks() { return hooks.stream().filter(h -> clientHook(h)).toList(); }

    /** A rule synchronizes when it draws (clientSource) or ships client
     * hooks. */
    boolean syncs() { return hasClient() || !clientHooks().isEmpty(); }
  }

  /** Hooks into net.minecraft.client.* classes belong to the client. */
  static boolean clientHook(GamePatches.Hook hook) {
    // A hook with a null class name is never a client hook; leading and trailing whitespace is
    // ignored before the prefix test.
    return hook.className() != null && hook.className().strip().startsWith("net.minecraft.client.");
  }

  /** Should hooks ship to this player?  Always on dedicated servers;
   * on integrated servers only to players who aren't the host. */
  private static boolean shipsHooks(MinecraftServer s, ServerPlayer player) {
    // The host of an integrated server shares the JVM where attach installs every hook, so only
    // other players need the hook list.
    return s.isDedicatedServer() || !s.isSingleplayerOwner(new NameAndId(player.getGameProfile()));
  }

  /** A proxy rule that carries only its id and title. */
  public static Rule remote(String id, String title) { Rule r = new Rule(id, new CompoundTag()); r.title = title; return r; }
  /** Display name of a (possibly proxy) rule. */
  public static String title(Rule rule) { return rule.title; }

  // ======================= LIFECYCLE + DISPATCH =======================

  private static final List<Rule> RULES = new CopyOnWriteArrayList<>();
  /** The union of every running rule's entity interest, for the cheap tick
   * probe. */
  private static volatile java.util.Set<EntityType<?>> TICKED = java.util.Set.of();
  /**
   * Written only by refresh: ALL is true when any running rule ticks every entity type, ACTIVE
   * when at least one rule is both enabled and loaded.
   */
  private static volatile boolean ALL, ACTIVE;
  /**
   * Set by load and cleared on stop; tick ignores other servers, and pause and ask do nothing
   * server-wide while it is null.
   */
  private static MinecraftServer server;
  /** Damage-event recursion guard. */
  private static final ThreadLocal<Boolean> REENTRY = ThreadLocal.withInitial(() -> false);

  /**
   * Resolves to <world>/drasafen/rules; every rule file and the patch marker live here.
   */
  private static java.nio.file.Path directory(MinecraftServer s) {
    return s.getWorldPath(LevelResource.ROOT).resolve("drasafen/rules");
  }

  /** One daemon thread for resolving and installing game patches off the
   * server thread. */
  private static final ExecutorService PATCHER = Executors.newSingleThreadExecutor(r -> {
    // A daemon thread does not keep the JVM alive after the server stops.
    Thread t = new Thread(r, "DrasaFen-patch");
    t.setDaemon(true);
    return t;
  });

  /** Set when a start finds a stale marker: the one-shot chat notice. */
  private static String crashNotice = "";
  /**
   * Time of the last logged hook failure; it starts at 0, so the first failure is always logged.
   */
  private static long lastHostError;

  /**
   * Registers the start, stop and tick handlers and the game-event hooks; the handlers stay inert
   * until load has set server.
   */
  public static void init() {
    ServerLifecycleEvents.SERVER_STARTED.register(WorldRules::load);
    ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
      // Detach first, then persist.
      for (Rule r : RULES) {
        detach(r);
        writeNow(s, r);
      }
      // Clearing RULES and refreshing sets ACTIVE to false, which stops every event hook from
      // dispatching.
      RULES.clear();
      refresh();
      server = null;
      try {
        // Removing the marker on a clean stop keeps the next load from quarantining patched rules.
        Files.deleteIfExists(marker(s));
      } catch (Exception ignored) {
      }
    });
    ServerTickEvents.END_SERVER_TICK.register(WorldRules::tick);
    registerHooks();
  }

  private static void registerHooks() {
    /* Server-side game events, forwarded to the running rules; a rule that
     * claims an event cancels it. */
    ServerEntityEvents.ENTITY_LOAD.register((e, world) -> {
      // The entity is passed as a player only when it is one; the claim result is ignored because
      // entity loads are not cancelled here.
      if (ACTIVE) dispatch("on_entity_load", world, e instanceof ServerPlayer p ? p : null, e, c -> { });
    });
    // The killer is passed as player only when the damage source's entity is a player; that entity
    // also becomes the context's other.
    ServerLivingEntityEvents.AFTER_DEATH.register((e, source) -> {
      if (ACTIVE && e.level() instanceof ServerLevel world)
        dispatch("on_death", world, source.getEntity() instanceof ServerPlayer p ? p : null, e, c -> {
          c.damageSource = source;
          c.other = source.getEntity();
        });
    });
    // Returning false from this callback cancels the break, so the expression is true (allow) when
    // no rule runs, the world or player is not server-side, or no rule claimed the event.
    PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, be) ->
        !ACTIVE || !(world instanceof ServerLevel sw && player instanceof ServerPlayer p)
            || !dispatch("on_block_break", sw, p, null, c -> { c.pos = pos; c.blockState = state; }));
    UseItemCallback.EVENT.register((player, world, hand) -> {
      // The held stack is read before dispatch, so rules see the item as it was when used.
      ItemStack stack = player.getItemInHand(hand);
      // FAIL when some rule claimed the use; PASS leaves it to other handlers and vanilla.
      return ACTIVE && world instanceof ServerLevel sw && player instanceof ServerPlayer p
          && dispatch("on_use_item", sw, p, null, c -> { c.hand = hand; c.stack = stack; })
          ? InteractionResult.FAIL : InteractionResult.PASS;
    });
    UseBlockCallback.EVENT.register((player, world, hand, hit) ->
        ACTIVE && world instanceof ServerLevel sw && player instanceof ServerPlayer p
            && dispatch("on_use_block", sw, p, null, c -> {
              c.hand = hand;
              c.stack = player.getItemInHand(hand);
              c.pos = hit.getBlockPos();
              c.side = hit.getDirection();
              c.blockState = world.getBlockState(hit.getBlockPos());
            })
            ? InteractionResult.FAIL : InteractionResult.PASS);
    // The clicked entity is the subject and the player is also set as other, for use and attack
    // alike.
    UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
        ACTIVE && world instanceof ServerLevel sw && player instanceof ServerPlayer p
            && dispatch("on_use_entity", sw, p, entity, c -> {
              c.hand = hand;
              c.stack = player.getItemInHand(hand);
              c.other = player;
            })
            ? InteractionResult.FAIL : InteractionResult.PASS);
    AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
        ACTIVE && world instanceof ServerLevel sw && player instanceof ServerPlayer p
            && dispatch("on_attack_entity", sw, p, entity, c -> {
              c.hand = hand;
              c.stack = player.getItemInHand(hand);
              c.other = player;
            })
            ? InteractionResult.FAIL : InteractionResult.PASS);
    AttackBlockCallback.EVENT.register((player, world, hand, pos, side) ->
        ACTIVE && world instanceof ServerLevel sw && player instanceof ServerPlayer p
            && dispatch("on_attack_block", sw, p, null, c -> {
              c.hand = hand;
              c.stack = player.getItemInHand(hand);
              c.pos = pos;
              c.side = side;
              c.blockState = world.getBlockState(pos);
            })
            ? InteractionResult.FAIL : InteractionResult.PASS);
    // Returning false from ALLOW_CHAT_MESSAGE blocks the message, so a claim here suppresses the
    // chat line.
    ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
        !ACTIVE || !dispatch("on_chat", sender.level(), sender, null,
            c -> c.message = message.signedContent()));
    ServerPlayerEvents.AFTER_RESPAWN.register((old, player, alive) -> {
      if (ACTIVE) dispatch("on_respawn", player.level(), player, player, c -> { });
    });
    // The join work is moved onto the server thread; it sends each enabled rule's client data,
    // shows the crash notice to operators, then fires on_player_join.
    ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> s.execute(() -> {
      for (Rule r : RULES)
        if (r.enabled) send(s, handler.player, r);
      if (!crashNotice.isEmpty() && handler.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
        NativeApi.message(handler.player, Component.literal(crashNotice), false);
      if (ACTIVE) dispatch("on_player_join", handler.player.level(), handler.player, handler.player, c -> { });
    }));
    ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> {
      if (ACTIVE) dispatch("on_player_leave", handler.player.level(), handler.player, handler.player, c -> { });
    });
  }

  /** Cheap probe: does any running rule want this entity's ticks? */
  public static boolean ticking(Entity entity) {
    return ACTIVE && (ALL || TICKED.contains(entity.getType()));
  }

  /** Runs on_entity_tick for every rule subscribed to this entity's type. */
  public static void entityTick(ServerLevel world, Entity entity) {
    // Removed entities are skipped; every matching rule runs on the cheap budget, since this runs
    // for each subscribed entity every tick.
    if (entity.isRemoved()) return;
    for (Rule r : RULES) if (r.enabled && r.behavior != null
        && (r.all || r.ticked.contains(entity.getType())))
      invoke(r, "on_entity_tick", world, entity instanceof ServerPlayer p ? p : null, entity, c -> { }, true);
  }

  /** Lets running rules change or cancel damage.  Returns null when the
   * amount is unchanged, NaN when a rule cancelled it, else the new amount. */
  public static Float damage(LivingEntity victim, DamageSource source, float amount) {
    // REENTRY is true only inside redamage, so damage that a rule applies itself does not run the
    // damage hooks again.
    if (!ACTIVE || REENTRY.get() || !(victim.level() instanceof ServerLevel world)) return null;
    float[] value = { amount };
    boolean claimed = false;
    for (Rule r : RULES) {
      if (!r.enabled || r.behavior == null) continue;
      WorldContext c = context(r, "on_damage", world,
          source.getEntity() instanceof ServerPlayer p ? p : null, victim);
      c.damageSource = source;
      c.other = source.getEntity();
      c.amount = value[0];
      // Rules run in RULES order and each sees the amount left by the previous ones; a claim from
      // any rule is remembered, but later rules still run.
      claimed |= run(r, c, false);
      // Non-finite or negative amounts are ignored: with 4 in, a rule setting 6 then one setting
      // -1 leaves 6.
      if (Float.isFinite(c.amount) && c.amount >= 0) value[0] = c.amount;
    }
    // Any claim wins as NaN even if amounts changed; otherwise null means the same amount, so 4
    // raised to 8 and lowered back to 4 returns null.
    return claimed ? Float.valueOf(Float.NaN) : value[0] == amount ? null : Float.valueOf(value[0]);
  }

  /** Logs a failed rule hook, at most once every ten seconds. */
  public static void hostError(String event, RuntimeException error) {
    long now = System.currentTimeMillis();
    // Failures within ten seconds of the last logged one are dropped without a trace.
    if (now - lastHostError > 10_000) {
      lastHostError = now;
      DrasaFen.LOGGER.error("World rule hook {} failed", event, error);
    }
  }

  /** Applies damage without running the rules' damage hooks again. */
  public static boolean redamage(LivingEntity victim, DamageSource source, float amount) {
    // The flag is reset in finally, so a throwing hurtServer cannot leave the damage hooks off for
    // this thread.
    REENTRY.set(true);
    try { return victim.level() instanceof ServerLevel world && victim.hurtServer(world, source, amount); }
    finally { REENTRY.set(false); }
  }

  /** on_input for this player. */
  public static void input(ServerPlayer player) {
    // Only running rules get on_input; the claim result is discarded.
    if (ACTIVE) dispatch("on_input", player.level(), player, player, c -> { });
  }

  /** on_action: a mod-declared custom action fired. */
  public static void action(ServerPlayer player, String id, String action, CompoundTag data) {
    // Only the enabled rule with the matching id gets the action; invoke returns at once when its
    // behaviour is not loaded yet.
    for (Rule r : RULES)
      if (r.id.equals(id) && r.enabled)
        invoke(r, "on_action", player.level(), player, player,
            c -> { c.action = action; c.data = data; }, false);
  }

  /** Subscribes the rule to ticks of one entity type, or of all for null. */
  public static void subscribe(Rule rule, net.minecraft.world.entity.EntityType<?> type) {
    // Setting all does not clear the type set, and unsubscribe never clears all.
    if (type == null) rule.all = true; else rule.ticked.add(type);
    refresh();
  }

  /** Removes one entity type from the rule's tick subscription. */
  public static void unsubscribe(Rule rule, net.minecraft.world.entity.EntityType<?> type) {
    rule.ticked.remove(type);
    refresh();
  }

  /**
   * Rebuilds the shared tick probe from every enabled, loaded rule; the immutable copy is
   * published through a volatile write, so readers see either the old set or the new one.
   */
  private static void refresh() {
    java.util.HashSet<EntityType<?>> types = new java.util.HashSet<>();
    boolean all = false, active = false;
    for (Rule rule : RULES) if (rule.enabled && rule.behavior != null) {
      types.addAll(rule.ticked);
      all |= rule.all;
      active = true;
    }
    TICKED = java.util.Set.copyOf(types);
    ALL = all;
    ACTIVE = active;
  }

  /** Sends a visual event of the rule's client half to players within
   * radius of position. */
  public static void visual(Rule rule, ServerLevel world, String channel,
                            CompoundTag data, Vec3 position, int ticks, double radius) {
    // A rule without a client half returns silently instead of throwing.
    if (!rule.hasClient()) return;
    // Limits: channel up to 48 characters, data text up to 4096, 1 to 1200 ticks, radius 0 to 256
    // and a finite position; the exception reaches the calling rule.
    if (channel == null || channel.length() > 48 || data == null
        || data.toString().length() > 4096 || ticks < 1 || ticks > 1200
        || !Double.isFinite(radius) || radius < 0 || radius > 256
        || position == null || !Double.isFinite(position.lengthSqr()))
      throw new IllegalArgumentException("Invalid visual message");
    // The version joins the rule id with a hash of the current client source.
    String version = rule.id + ":" + JavaPrograms.visualHash(rule.clientSource);
    for (ServerPlayer player : world.players()) {
      // Squared distances are compared, so a radius of 10 reaches players up to 100 squared units
      // away.
      if (player.distanceToSqr(position) > radius * radius) continue;
      JsonObject message = new JsonObject();
      message.addProperty("version", version);
      message.addProperty("channel", channel);
      message.addProperty("data", data.toString());
      message.addProperty("x", position.x);
      message.addProperty("y", position.y);
      message.addProperty("z", position.z);
      message.addProperty("ticks", ticks);
      message.addProperty("target", "r:" + rule.id);
      message.addProperty("instance", "");
      Network.send(player, "visual_event", message.toString());
    }
  }

  /**
   * Every running rule receives the event even after one claims it; the result is the OR of all
   * claims.
   */
  private static boolean dispatch(String event, ServerLevel world, ServerPlayer player,
                                  Entity subject, java.util.function.Consumer<WorldContext> details) {
    boolean claimed = false;
    for (Rule r : RULES)
      if (r.enabled && r.behavior != null) claimed |= invoke(r, event, world, player, subject, details, false);
    return claimed;
  }

  private static WorldContext context(Rule r, String event, ServerLevel world,
                                      ServerPlayer player, Entity subject) {
    // Tick events carry 0.05 seconds, one tick at 20 per second; all other events carry 0.
    return new WorldContext(r, event, world.getServer(), world, player, subject,
        event.equals("on_tick") || event.equals("on_entity_tick") ? 0.05 : 0); }

  private static boolean invoke(Rule r, String event, ServerLevel world,
                                ServerPlayer player, Entity subject,
                                java.util.function.Consumer<WorldContext> details, boolean cheap) {
    // Events in a dream world, or from or about a player in an active dream trial, skip the rule
    // and count as unclaimed.
    if (DreamTrials.isDreamWorld(world) || DreamTrials.active(player)
        || subject instanceof ServerPlayer target && DreamTrials.active(target)) return false;
    if (r.behavior == null) return false;
    WorldContext c = context(r, event, world, player, subject);
    // The caller's consumer fills the event-specific fields before the behaviour sees the context.
    details.accept(c);
    return run(r, c, cheap);
  }

  private static boolean run(Rule r, WorldContext c, boolean cheap) {
    // The dream check is repeated because damage calls run directly, without invoke.
    if (DreamTrials.isDreamWorld(c.world) || DreamTrials.active(c.player)
        || c.entity instanceof ServerPlayer target && DreamTrials.active(target)) return false;
    // The cheap path sets explicit limits for per-entity ticks; every other event uses the default
    // budget.
    if (cheap) RuntimeBudget.begin(3_000_000L, 30_000L);
    else RuntimeBudget.begin();
    // Any Throwable, errors included, pauses the rule and counts as unclaimed; the budget always
    // ends in finally.
    try { return r.behavior.onEvent(c); }
    catch (Throwable t) { pause(r, c.event, t); return false; }
    finally { RuntimeBudget.end(); }
  }

  /** Runtime errors pause the rule (never the world); /ic modfix <n>
   * rewrites it and /ic modon <n> retries. */
  private static void pause(Rule r, String event, Throwable t) {
    MinecraftServer s = server;
    // Pausing from another thread, such as the patch thread, re-queues the call on the server
    // thread so rule state is changed only there.
    if (s != null && !s.isSameThread()) { s.execute(() -> pause(r, event, t)); return; }
    detach(r);
    Throwable root = t;
    while (root.getCause() != null && root.getCause() != root) root = root.getCause();
    String msg = root.getClass().getSimpleName() + ": " + root.getMessage();
    if (msg.length() > 220) msg = msg.substring(0, 220);
    r.error = event + " " + msg;
    r.enabled = false;
    // Dropping the behaviour and refreshing removes the rule from the tick probe and from every
    // dispatch.
    r.behavior = null;
    refresh();
    DrasaFen.LOGGER.warn("World rule {} paused at {}: {}", r.title, event, msg);
    if (server != null) {
      for (ServerPlayer p : server.getPlayerList().getPlayers()) {
        if (p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
          NativeApi.message(p, Component.literal("World mod \"" + r.title + "\" paused ("
              + msg + "). /ic modfix " + (RULES.indexOf(r) + 1)
              + " <change> rewrites it, /ic modon " + (RULES.indexOf(r) + 1)
              + " retries."), false);
        // Players drop the client half and hooks of a paused rule.
        if (r.syncs()) Network.send(p, "rule_remove", r.id);
      }
      // The rule is saved with enabled false, so it stays paused after a restart.
      write(server, r);
    }
  }

  /** The 20Hz loop: compile/activate pending rules, dispatch on_tick, and
   * push rule state to clients on change. */
  private static void tick(MinecraftServer s) {
    // Ticks from any server other than the one load recorded are ignored.
    if (s != server) return;
    for (Rule r : RULES) {
      if (!r.enabled) continue;
      String hash = JavaPrograms.worldHash(r.source);
      // A failed edit leaves the previous behaviour loaded, which keeps getting on_tick below.
      if (r.behavior == null || !hash.equals(r.loadedHash) && !hash.equals(r.failedHash)) {
        // Reached only with no behaviour loaded and a source that already failed, so the rule
        // stays idle until revised or toggled.
        if (hash.equals(r.failedHash)) continue;
        // The compile starts once; later ticks only poll the future until it is done.
        if (r.loading == null) r.loading = JavaPrograms.loadWorld(r.source);
        if (!r.loading.isDone()) continue;          // compile in background
        CompletableFuture<Class<? extends WorldBehavior>> loading = r.loading;
        // Clearing the future before joining means a failure is handled once; later ticks see
        // failedHash instead.
        r.loading = null;
        try {
          WorldBehavior previous = r.behavior;
          // The old subscriptions are kept so a failed on_init or on_reload can be undone.
          java.util.Set<EntityType<?>> oldTicked = java.util.Set.copyOf(r.ticked);
          boolean oldAll = r.all;
          RuntimeBudget.begin();
          try {
            WorldBehavior behaviour = loading.join().getDeclaredConstructor().newInstance();
            // The new behaviour starts with no subscriptions and subscribes again in on_init or
            // on_reload.
            r.ticked.clear();
            r.all = false;
            r.behavior = behaviour;
            // on_init for a first load, on_reload when replacing a running behaviour; both run in
            // the overworld with no player or entity.
            behaviour.onEvent(context(r, previous == null ? "on_init" : "on_reload", s.overworld(), null, null));
          } catch (Throwable startup) {
            // A failed edit restores the previously loaded behaviour.
            r.behavior = previous;
            r.ticked.clear();
            r.ticked.addAll(oldTicked);
            r.all = oldAll;
            // Rethrowing passes the failure to the outer catch, which records failedHash.
            throw startup;
          } finally { RuntimeBudget.end(); }
          // The hash is recorded only after startup succeeds, so a throwing startup leaves
          // loadedHash pointing at the older source.
          r.loadedHash = hash;
          r.error = "";
          // refresh runs before attach because the patch install re-checks that the rule is
          // enabled and loaded.
          refresh();
          attach(s, r);
          DrasaFen.LOGGER.info("World rule active: {}", r.title);
        } catch (Throwable t) {
          // Records the bad hash so this source is not retried until reset. A failed first load
          // pauses the rule; a failed edit keeps the restored behaviour running and reports why.
          r.failedHash = hash;
          // With no earlier behaviour to keep, a failed first load pauses and disables the rule.
          if (r.behavior == null) { pause(r, "on_init", t); continue; }
          String msg = t.toString();
          r.error = "on_reload " + msg.substring(0, Math.min(msg.length(), 220));
          for (ServerPlayer p : s.getPlayerList().getPlayers())
            if (p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
              NativeApi.message(p, Component.literal("World mod \"" + r.title + "\" kept its previous version (" + r.error + ")."), false);
          write(s, r);
        }
      }
      // Runs every tick, including for an older behaviour kept after a failed edit.
      if (r.behavior != null) invoke(r, "on_tick", s.overworld(), null, null, c -> { }, false);
      // Mirror rule state to the clients (dirty-synced).
      if (r.syncs() && s.getTickCount() % 10 == 0) {
        String snapshot = r.state.toString();
        if (!snapshot.equals(r.syncedState) && snapshot.length() <= 4096) {
          r.syncedState = snapshot;
          JsonObject m = new JsonObject();
          m.addProperty("id", r.id);
          m.addProperty("state", snapshot);
          for (ServerPlayer p : s.getPlayerList().getPlayers())
            Network.send(p, "rule_state", m.toString());
        }
      }
    }
    // Every 600 ticks, 30 seconds, any rule whose state changed since its last serialize is saved,
    // enabled or not.
    if (s.getTickCount() % 600 == 0)
      for (Rule r : RULES) if (!r.state.toString().equals(r.writtenState)) write(s, r);
  }

  /* ======================= GAME PATCHES ======================= */

  /** Written once game code is patched; finding it at start means the last
   * session ended while patches were active. */
  private static Path marker(MinecraftServer s) {
    // The file exists only between the first patch subscription of a session and a clean stop or
    // the next load.
    return directory(s).resolve(".patches-active");
  }

  /** Resolves and installs the rule's hooks on the patch thread, then
   * subscribes the rule to them on the server thread. */
  private static void attach(MinecraftServer s, Rule r) {
    /* A dedicated server skips client hooks. */
    List<GamePatches.Hook> hooks = s.isDedicatedServer()
        ? r.hooks.stream().filter(h -> !clientHook(h)).toList()
        : r.hooks;
    // Nothing is done for a rule without applicable hooks or one already subscribed.
    if (hooks.isEmpty() || r.patched != null) return;
    // Resolution and installation run on the patch thread; any failure there pauses the rule.
    PATCHER.execute(() -> {
      try {
        List<GamePatches.Resolved> resolved = new java.util.ArrayList<>();
        for (GamePatches.Hook hook : hooks) {
          GamePatches.Resolved target = GamePatches.resolve(hook);
          GamePatches.install(target);
          resolved.add(target);
        }
        s.execute(() -> {
          // The rule may have been disabled, paused or patched, or the server stopped, while
          // installing; any of these drops the subscription.
          if (!r.enabled || r.behavior == null || r.patched != null || server != s) return;
          // Mark the session as patched before subscribing.
          try { Files.createDirectories(directory(s));
                Files.writeString(marker(s), "patched"); }
          catch (Exception ignored) { }
          PatchDispatcher.Subscriber subscriber = new PatchDispatcher.Subscriber() {
            @Override public void call(PatchDispatcher.Call call) throws Throwable { patchCall(r, resolved, call); }
            // A failure the dispatcher reports pauses the rule as on_patch.
            @Override public void failed(Throwable reason) { pause(r, "on_patch", reason); }
          };
          // patched is set before subscribing, so detach can find and remove this subscriber.
          r.patched = subscriber;
          for (GamePatches.Resolved target : resolved) GamePatches.subscribe(target, subscriber);
          DrasaFen.LOGGER.info("World rule {} patched {}", r.title,
              resolved.stream().map(GamePatches.Resolved::signature).toList());
        });
      } catch (Throwable t) {
        pause(r, "patch install", t);
      }
    });
  }

  private static void detach(Rule r) {
    // The field is read and cleared first, so patchCall sees no subscriber while unsubscribing
    // runs.
    PatchDispatcher.Subscriber subscriber = r.patched;
    r.patched = null;
    if (subscriber != null) GamePatches.unsubscribe(subscriber);
  }

  /** Forwards one patched call to the rule as on_patch; at head the rule
   * may cancel, at return it may replace the result. */
  private static void patchCall(
      Rule r, List<GamePatches.Resolved> resolved,
      PatchDispatcher.Call call) throws Throwable {
    // Server and behaviour are read once, so a pause on another thread cannot null them during
    // this call.
    MinecraftServer s = server;
    WorldBehavior behavior = r.behavior;
    // When the server stopped or the rule is unloaded or disabled, the call proceeds unchanged.
    if (s == null || behavior == null || !r.enabled) return;
    String hook = "";
    // The hook label comes from the first resolved target with the call's key; it stays empty when
    // none matches.
    for (GamePatches.Resolved target : resolved) if (target.key().equals(call.key)) {
      hook = target.hook().className() + "." + target.hook().method();
      break;
    }
    // Calls on an entity use that entity's server level; all others use the overworld.
    ServerLevel world = call.self instanceof Entity e && e.level() instanceof ServerLevel w
        ? w : s.overworld();
    WorldContext c = new WorldContext(r, "on_patch", s, world,
        call.self instanceof net.minecraft.server.level.ServerPlayer p ? p : null,
        call.self instanceof Entity entity ? entity : null, 0);
    c.hook = hook; c.at = call.at; c.self = call.self; c.args = call.args;
    // Preloading returnValue lets a rule read the current result at return and keep it by leaving
    // it alone.
    c.returnValue = call.result;
    RuntimeBudget.begin(3_000_000L, 30_000L);
    try {
      // Exceptions from the behaviour propagate out of call to the patch dispatcher; the budget
      // still ends.
      behavior.onEvent(c);
    } finally {
      RuntimeBudget.end();
    }
    // Cancellation is honoured only at head, with returnValue as the value to return instead.
    if (call.at.equals("head") && c.cancelled) {
      call.cancelled = true;
      call.cancelValue = c.returnValue;
    }
    // At return, the result is always replaced by returnValue, which equals the original unless
    // the rule changed it.
    if (call.at.equals("return")) call.result = c.returnValue;
  }

  // ======================= ASSISTANT BRIDGE =======================

  /** Asks the rule's NPC brain and routes the reply (data "text") or the
   * error (data "error") back into the rule as the "on_answer" event, with
   * the tag as its action. */
  public static boolean ask(Rule r, String persona, String message, String tag) {
    MinecraftServer s = server;
    // With no running server the question is not sent and false is returned.
    if (s == null) return false;
    return NpcBrain.ask(s, r, persona, message, text -> {
      // The rule may have been paused or disabled while waiting for the reply, so both callbacks
      // re-check first.
      if (!(r.enabled && r.behavior != null)) return;
      invoke(r, "on_answer", s.overworld(), null, null,
          c -> { c.action = tag == null ? "" : tag; c.data.putString("text", text); }, false);
    }, error -> {
      if (!(r.enabled && r.behavior != null)) return;
      invoke(r, "on_answer", s.overworld(), null, null,
          c -> { c.action = tag == null ? "" : tag; c.data.putString("error", String.valueOf(error.getMessage())); }, false);
    });
  }

  // ======================= PERSISTENCE =======================

  private static void load(MinecraftServer s) {
    // server is set first so the tick handler accepts this server.
    server = s;
    RULES.clear();
    crashNotice = "";
    // The marker is checked before rules load, since quarantine is decided from it below.
    boolean crashed = Files.exists(marker(s));
    try {
      Path dir = directory(s);
      // Only .json entries directly in the rules folder are read, so backups in its deleted
      // subfolder are skipped.
      if (Files.isDirectory(dir)) try (Stream<Path> files = Files.list(dir)) {
        for (Path file : files.filter(f -> f.toString().endsWith(".json"))
            .sorted(Comparator.comparing(Path::getFileName)).toList()) try {
          JsonObject j = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
          Rule r = new Rule(j.get("id").getAsString(),
              j.has("state") ? TagParser.parseCompoundFully(j.get("state").getAsString()) : new CompoundTag());
          read(r, j);
          RULES.add(r);
        } catch (Exception e) {
          // An unreadable file is logged and skipped; the other files still load.
          DrasaFen.LOGGER.warn("Unreadable world rule {}: {}", file.getFileName(), e.toString());
        }
      }
      // The stable sort keeps file-name order among rules with equal created times.
      RULES.sort(Comparator.comparingLong(rule -> rule.created));
      /* Crash quarantine: when the marker survived, every enabled rule that
       * carries hooks starts paused; /ic modon re-enables it. */
      if (crashed) {
        List<String> quarantined = new java.util.ArrayList<>();
        // Only enabled rules with hooks are quarantined; each is saved at once so the pause
        // survives another crash.
        for (Rule r : RULES) if (r.enabled && !r.hooks.isEmpty()) {
          r.enabled = false;
          r.error = "paused: the last session ended while it patched game code";
          quarantined.add(r.title);
          writeNow(s, r);
        }
        Files.deleteIfExists(marker(s));
        if (!quarantined.isEmpty()) {
          crashNotice = "Safe start: world mods that patch game code were paused because "
              + "the last session ended abnormally: " + String.join(", ", quarantined)
              + ". /ic mods lists them, /ic modon <n> re-enables.";
          DrasaFen.LOGGER.warn(crashNotice);
        }
      }
    } catch (Exception e) {
      // A failure in listing the folder keeps whatever rules were read before it.
      DrasaFen.LOGGER.warn("World rules not loaded: {}", e.toString());
    }
    // Every behaviour is still null here, so ACTIVE is false until tick loads the rules.
    refresh();
    // A pending world-mod request left in the world folder is started now.
    Path pendingRule = s.getWorldPath(LevelResource.ROOT).resolve("drasafen/pending-world-mod.txt");
    if (Files.isRegularFile(pendingRule)) try {
      String request = Files.readString(pendingRule).strip();
      // The request file is deleted before the request starts, so it is not started again at the
      // next load.
      Files.delete(pendingRule);
      if (!request.isEmpty()) s.execute(() -> create(s.createCommandSourceStack(), request));
    } catch (Exception e) {
      DrasaFen.LOGGER.warn("Pending world mod not started: {}", e.toString());
    }
  }

  /**
   * title, request, summary, instructions and source must be present; getAsString on a missing
   * member throws.
   */
  private static void read(Rule r, JsonObject j) {
    r.title = j.get("title").getAsString();
    r.request = j.get("request").getAsString();
    r.summary = j.get("summary").getAsString();
    r.instructions = j.get("instructions").getAsString();
    r.source = j.get("source").getAsString();
    r.clientSource = j.has("clientSource") && !j.get("clientSource").isJsonNull()
        ? j.get("clientSource").getAsString() : null;
    r.model = j.has("model") ? j.get("model").getAsString() : "";
    java.util.ArrayList<GamePatches.Hook> read = new java.util.ArrayList<>();
    if (j.has("hooks") && j.get("hooks").isJsonArray()) for (var element : j.getAsJsonArray("hooks")) {
      JsonObject h = element.getAsJsonObject();
      // Absent or non-array parameters stay null, which is kept distinct from an empty list.
      List<String> parameters = null;
      if (h.has("parameters") && h.get("parameters").isJsonArray()) {
        parameters = new java.util.ArrayList<>();
        for (var p : h.getAsJsonArray("parameters")) parameters.add(p.getAsString());
      }
      read.add(new GamePatches.Hook(h.get("className").getAsString(),
          h.get("method").getAsString(), parameters,
          h.has("at") ? h.get("at").getAsString() : "head"));
    }
    r.hooks = List.copyOf(read);
    // Missing fields default to enabled, created 0 and no error.
    r.enabled = !j.has("enabled") || j.get("enabled").getAsBoolean();
    r.created = j.has("created") ? j.get("created").getAsLong() : 0;
    r.error = j.has("error") ? j.get("error").getAsString() : "";
  }

  /**
   * Writes synchronously on the calling thread and only logs failures.
   */
  private static void writeNow(MinecraftServer s, Rule r) {
    try {
      Catalog.atomicWrite(directory(s).resolve(r.id + ".json"), serialize(r));
    } catch (Exception e) {
      DrasaFen.LOGGER.warn("World rule {} not saved: {}", r.title, e.toString());
    }
  }

  private static void write(MinecraftServer s, Rule r) {
    // The text is built now, so later edits to the rule do not change what this call writes.
    String text = serialize(r);
    Path file = directory(s).resolve(r.id + ".json");
    GameServices.get(s).inspect(() -> { Catalog.atomicWrite(file, text); return file; });
  }

  private static String serialize(Rule r) {
    // Recording the written state here is what the 600-tick save compares against.
    r.writtenState = r.state.toString();
    JsonObject j = new JsonObject();
    j.addProperty("id", r.id);
    j.addProperty("title", r.title);
    j.addProperty("request", r.request);
    j.addProperty("summary", r.summary);
    j.addProperty("instructions", r.instructions);
    j.addProperty("source", r.source);
    // Gson stores a null string as JSON null, which read turns back into no client half.
    j.addProperty("clientSource", r.clientSource);
    j.addProperty("model", r.model);
    j.addProperty("enabled", r.enabled);
    j.addProperty("created", r.created);
    j.addProperty("error", r.error);
    j.addProperty("state", r.state.toString());
    JsonArray hooks = new JsonArray();
    for (GamePatches.Hook h : r.hooks) {
      JsonObject o = new JsonObject();
      o.addProperty("className", h.className());
      o.addProperty("method", h.method());
      if (h.parameters() != null) {
        JsonArray p = new JsonArray(); h.parameters().forEach(p::add); o.add("parameters", p);
      } else o.add("parameters", JsonNull.INSTANCE);
      o.addProperty("at", h.at());
      hooks.add(o);
    }
    j.add("hooks", hooks);
    // HTML escaping is off, so characters such as < and > in the source stay literal in the file.
    return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(j);
  }

  // ======================= NETWORK =======================

  /** The rule's client definition message. */
  private static String definition(Rule r) {
    JsonObject j = new JsonObject(); j.addProperty("id", r.id);
    // The encoded discovery is nested as a string in the message.
    j.addProperty("discovery", DiscoveryCodec.encode(r.visual()));
    return j.toString();
  }

  /** Sends an enabled, synced rule to every player; otherwise tells them to
   * remove it. */
  private static void publish(MinecraftServer s, Rule r) {
    for (ServerPlayer p : s.getPlayerList().getPlayers())
      if (r.enabled && r.syncs()) send(s, p, r);
      else Network.send(p, "rule_remove", r.id);
  }

  /**
   * Rules that neither draw nor carry client hooks send nothing.
   */
  private static void send(MinecraftServer s, ServerPlayer player, Rule r) {
    if (!r.syncs()) return;
    if (r.hasClient()) Network.send(player, "rule_definition", definition(r));
    else Network.send(player, "rule_remove", r.id);
    if (!shipsHooks(s, player)) return;
    List<GamePatches.Hook> hooks = r.clientHooks();
    JsonObject j = new JsonObject();
    j.addProperty("id", r.id);
    j.addProperty("title", r.title);
    JsonArray list = new JsonArray();
    for (GamePatches.Hook h : hooks) {
      JsonObject o = new JsonObject();
      o.addProperty("className", h.className());
      o.addProperty("method", h.method());
      // Unlike serialize, null parameters are left out of the message.
      if (h.parameters() != null) {
        JsonArray p = new JsonArray(); h.parameters().forEach(p::add); o.add("parameters", p);
      }
      o.addProperty("at", h.at());
      list.add(o);
    }
    j.add("hooks", list);
    // The source travels only when there are client hooks.
    if (!hooks.isEmpty()) j.addProperty("source", r.source);
    Network.send(player, "rule_hooks", j.toString());
  }

  // ======================= COMMANDS =======================

  private static void tell(CommandSourceStack source, String message) {
    source.sendSuccess(() -> Component.literal(message), false);
  }

  /**
   * Ids of rules with a rewrite in flight; it allows one rewrite per rule at a time.
   */
  private static final java.util.Set<String> PENDING = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** /ic mod <request> — write a persistent world mod. */
  public static int create(CommandSourceStack source, String request) {
    // Requests must be non-blank and at most 1000 characters.
    if (request.isBlank() || request.length() > 1000) {
      tell(source, "Describe the change in up to 1000 characters."); return 0;
    }
    MinecraftServer s = source.getServer();
    tell(source, "Writing world mod: " + request + " \u2026");
    // The author sees every existing rule with its summary, marked [off] when disabled.
    String context = RULES.isEmpty() ? "(none)" : String.join("\n",
        RULES.stream().map(r -> "- " + r.title + (r.enabled ? "" : " [off]") + ": " + r.summary).toList());
    // The authored rule arrives asynchronously; its handling is moved back onto the server thread.
    GameServices.get(s).authorRule(request, context, null).whenComplete((j, err) -> s.execute(() -> {
      if (err != null) { tell(source, "World mod not created: " + reason(err)); return; }
      // A random UUID in the hashed text gives the same request a new id each time.
      Rule r = new Rule(Discovery.hash("rule\n" + request + "\n" + UUID.randomUUID()), new CompoundTag());
      read(r, j);
      r.created = System.currentTimeMillis();
      r.enabled = true;
      // Appending makes the new rule's number equal to the list size, as the broadcast reports.
      RULES.add(r);
      write(s, r);
      publish(s, r);
      s.getPlayerList().broadcastSystemMessage(Component.literal("World mod #" + RULES.size()
          + " \"" + r.title + "\" installed: " + r.summary
          + (r.instructions.isBlank() ? "" : " " + r.instructions)), false);
    }));
    // Returns 1 at once; success or failure is told later by the callback.
    return 1;
  }

  /** /ic modfix <n> <change> — rewrite one rule in place. */
  public static int revise(CommandSourceStack source, int number, String change) {
    Rule r = find(source, number);
    if (r == null) return 0;
    // add returns false while a rewrite of this rule is still pending.
    if (!PENDING.add(r.id)) { tell(source, "That world mod is already being rewritten."); return 0; }
    MinecraftServer s = source.getServer();
    tell(source, "Rewriting world mod \"" + r.title + "\" \u2026");
    GameServices.get(s).authorRule(change, "(revising one rule)",
        r.title + "\nSUMMARY: " + r.summary + "\nORIGINAL REQUEST: " + r.request
            + "\nCURRENT STATE: " + r.state + "\nCURRENT RULE SOURCE:\n" + r.source
            + "\nCURRENT CLIENT SOURCE:\n" + (r.hasClient() ? r.clientSource : "null"))
        .whenComplete((j, err) -> s.execute(() -> {
          // The pending mark is removed before the error check, so a failed rewrite can be
          // retried.
          PENDING.remove(r.id);
          if (err != null) { tell(source, "World mod unchanged: " + reason(err)); return; }
          String originalRequest = r.request;
          // The old hooks are detached because read replaces the hook list; the behaviour stays,
          // so tick sees the new hash, runs on_reload and keeps the old one if that fails.
          detach(r);
          read(r, j);
          // Dropping any in-flight compile makes tick compile the new source.
          r.loading = null;
          // The original request is kept, with each change appended after " | ".
          r.request = originalRequest + " | " + change;
          r.enabled = true;
          r.failedHash = "";
          r.error = "";
          write(s, r);
          publish(s, r);
          tell(source, "World mod \"" + r.title + "\" updated live: " + r.summary);
        }));
    return 1;
  }

  public static int list(CommandSourceStack source) {
    if (RULES.isEmpty()) { tell(source, "No world mods. /ic mod <change to the game> creates one."); return 0; }
    for (int i = 0; i < RULES.size(); i++) {
      Rule r = RULES.get(i);
      // A rule shows "loading" while enabled but not yet compiled and started.
      tell(source, "#" + (i + 1) + " [" + (r.enabled ? (r.behavior == null ? "loading" : "on") : "off")
          + "] " + r.title + ": " + r.summary
          + (r.error.isBlank() ? "" : " (last error: " + r.error + ")"));
    }
    return RULES.size();
  }

  public static int toggle(CommandSourceStack source, int number, boolean on) {
    Rule r = find(source, number);
    if (r == null) return 0;
    r.enabled = on;
    // Clearing failedHash makes a re-enabled rule retry a source that failed before.
    r.failedHash = "";
    // Disabling also clears loadedHash, so the next enable starts the behaviour again with
    // on_init.
    if (!on) { detach(r); r.behavior = null; r.loadedHash = ""; }
    refresh();
    write(source.getServer(), r);
    publish(source.getServer(), r);
    tell(source, "World mod \"" + r.title + "\" " + (on ? "enabled" : "disabled") + ".");
    return 1;
  }

  /** Removes a world mod and its hooks; the rule file is moved to
   * rules/deleted instead of destroyed. */
  public static int delete(CommandSourceStack source, int number) {
    Rule r = find(source, number);
    if (r == null) return 0;
    // Disabling before publish makes publish send rule_remove to every player.
    r.enabled = false;
    detach(r);
    r.behavior = null;
    RULES.remove(r);
    refresh();
    publish(source.getServer(), r);
    Path file = directory(source.getServer()).resolve(r.id + ".json");
    Path backup = directory(source.getServer()).resolve("deleted").resolve(r.id + ".json");
    GameServices.get(source.getServer()).inspect(() -> { Files.createDirectories(backup.getParent());
      // The file is moved into deleted, replacing an earlier backup of the same id.
      if (Files.exists(file)) Files.move(file, backup, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      return backup; });
    tell(source, "World mod \"" + r.title + "\" removed (backup in drasafen/rules/deleted).");
    return 1;
  }

  private static Rule find(CommandSourceStack source, int number) {
    // Rule numbers are 1-based positions in RULES, as list prints them.
    if (number < 1 || number > RULES.size()) {
      tell(source, "No world mod #" + number + ". /ic mods lists them.");
      return null;
    }
    return RULES.get(number - 1);
  }

  private static String reason(Throwable error) {
    Throwable root = error;
    while (root.getCause() != null) root = root.getCause();
    return String.valueOf(root.getMessage());
  }

  /**
   * Only static members, so no instances are made.
   */
  private WorldRules() { }
}
