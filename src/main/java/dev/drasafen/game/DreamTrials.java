/*
 * Runs a per-player minigame in a separate dream dimension while a DreamBody entity stands in for
 * the player's real body. begin checks the player, builds an arena in a reusable slot, writes the
 * player's state to a DreamReturnJournal record, spawns the body and scales movement attributes to
 * their defaults, then starts a random trial. The end-of-tick handler drives the parkour,
 * rune-memory and spark trials and pushes HUD JSON to the client. Each way out of a dream goes
 * through finish, which restores the player, deletes the journal, frees the slot and runs any
 * pending callback. Players who join with a leftover journal are restored on the next tick.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.BehaviorContext;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class DreamTrials {
    /**
     * Order matters: the "next" control advances by ordinal and wraps around, and begin picks the
     * first trial by random ordinal.
     */
    private enum Trial { PARKOUR, RUNES, SPARKS }

    /**
     * On entry each of these is checked for a non-positive base value, and while dreaming each is
     * scaled back to its attribute default through the NORMALIZER modifier.
     */
    private static final List<net.minecraft.core.Holder<Attribute>> MOBILITY = List.of(
            Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH, Attributes.GRAVITY,
            Attributes.SCALE, Attributes.STEP_HEIGHT);
    /**
     * Every normalizer added in begin shares this one id, so removeNormalization can strip all of
     * them by id alone.
     */
    private static final Identifier NORMALIZER = Identifier.fromNamespaceAndPath("drasafen", "dream_mobility");

    /**
     * Mutable state for one player's dream; the three Runnables come from the caller of begin and
     * are run on the first pass, on cancellation and on waking.
     */
    private static final class Session {
        final ServerPlayer player;
        final UUID wishId;
        final DreamReturnJournal.Saved saved;
        final DreamCourse.Arena arena;
        final int slot;
        final Runnable passed;
        final Runnable cancelled;
        final Runnable awakened;

        final long started;
        /**
         * Wall-clock start, used only for the elapsed seconds shown in the HUD.
         */
        final long startedNanos = System.nanoTime();
        /**
         * Block states under the four rune pads, captured before anything is lit so unlight can
         * put back what was there.
         */
        final BlockState[] runeBase = new BlockState[4];
        /**
         * Seeded from the XOR of the wish id's two halves, so one wish id yields the same first
         * trial and the same sequences.
         */
        final Random random;
        /**
         * progress counts steps in the current round, completed counts every passed round, resets
         * counts out-of-arena teleports, and mistakes counts wrong runes and pulse hits.
         */
        Trial trial; int progress; int completed; int resets; int mistakes;
        /**
         * lastPad is the rune pad stood on last tick (-1 for none), lit is the pad now showing a
         * sea lantern (-1 for none), and sequence holds three pad indices 0 to 3 with no two
         * neighbours equal.
         */
        int lastPad = -1; int lit = -1; int[] sequence = new int[3];
        /**
         * Tick at which the rune display begins; startRound sets it 20 ticks ahead, and sparks use
         * it as the phase base for bobbing and the pulse cycle.
         */
        long sequenceStart;
        DreamBody body; boolean danger; long lastAlarm;
        /**
         * afterReturn runs at most once after a successful return; returning makes tick retry
         * finish and blocks trials and input; restored keeps a retry from restoring the player
         * twice when persisting fails later.
         */
        Runnable afterReturn; boolean returnCallbackRun; boolean openMailOnReturn = true; boolean cleared; boolean ready; boolean returning; boolean restored;
        /**
         * While the tick count is below noticeUntil, hud shows notice in place of the normal hint.
         */
        String notice = ""; long noticeUntil;

        Session(ServerPlayer p, UUID wish, DreamReturnJournal.Saved saved, DreamCourse.Arena arena, int slot, Runnable passed, Runnable cancelled, Runnable awakened) {
            player = p; wishId = wish; this.saved = saved; this.arena = arena; this.slot = slot;
            this.passed = passed; this.cancelled = cancelled; this.awakened = awakened;
            started = p.level().getServer().getTickCount(); random = new Random(wish.getMostSignificantBits() ^ wish.getLeastSignificantBits());
        }
    }

    /**
     * Per-server registry; joined holds players who connected but have not yet been checked for a
     * leftover journal, and recovery holds journals still outstanding, which make begin refuse.
     */
    private static final class Holder {
        final Map<UUID, Session> active = new LinkedHashMap<>();
        final Map<UUID, ServerPlayer> joined = new LinkedHashMap<>();
        final Map<UUID, DreamReturnJournal.Saved> recovery = new LinkedHashMap<>();
        /**
         * Freed arena slots are reused first-in first-out before nextSlot grows.
         */
        final ArrayDeque<Integer> freeSlots = new ArrayDeque<>();
        int nextSlot;
    }
    /**
     * Identity map keyed by server object; SERVER_STOPPED removes the entry.
     */
    private static final Map<MinecraftServer, Holder> SERVERS = new IdentityHashMap<>();
    /**
     * Creates the Holder lazily, so any lookup through here adds an entry for that server.
     */
    private static Holder holder(MinecraftServer s) { return SERVERS.computeIfAbsent(s, key -> new Holder()); }

    public static boolean isDreamWorld(Level world) { return world != null && DreamCourse.WORLD.equals(world.dimension()); }
    /**
     * Counts a player in the dream dimension as active even without a session, such as after an
     * interrupted dream that recovery has not yet handled; SERVERS.get avoids creating a Holder
     * just to ask.
     */
    public static boolean active(ServerPlayer player) {
        if (player == null) return false;
        Holder h = SERVERS.get(player.level().getServer());
        return isDreamWorld(player.level()) || (h != null && h.active.containsKey(player.getUUID()));
    }
    public static boolean blocksScripts(BehaviorContext context) {
        return context != null && (isDreamWorld(context.world) || active(context.player));
    }

    /**
     * Registers the lifecycle, connection and tick hooks that the rest of the class depends on.
     */
    public static void init() {
        DreamProtection.init();
        DreamBody.init();
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // A load failure is only logged, so the server starts with no recovery entries from
            // the journal.
            try { holder(server).recovery.putAll(DreamReturnJournal.load(server)); }
            catch (Exception e) { DrasaFen.LOGGER.error("Dream return journal needs recovery", e); }
        });
        // Join only records the player; recovery is deferred to the next tick.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> holder(server).joined.put(handler.player.getUUID(), handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.player;
            // Two-argument remove drops the entry only if it is this same player object, so a
            // newer connection with the same id is kept.
            holder(server).joined.remove(player.getUUID(), player);
            Session s = holder(player.level().getServer()).active.get(player.getUUID());
            if (s == null) return;
            wake(s);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Copied because finish removes sessions from active while this loop runs.
            for (Session s : List.copyOf(holder(server).active.values())) {
                if (finish(server, s.player.getUUID(), s.wishId)) {
                    // cancelled runs only when the return succeeded and no trial was cleared.
                    if (!s.cleared) s.cancelled.run();
                }
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);
        ServerTickEvents.END_SERVER_TICK.register(DreamTrials::tick);
    }

    /**
     * Must run on the server thread; each refusal throws IllegalStateException with a
     * player-facing message, and any failure after the session is registered is rolled back
     * through finish and rethrown.
     */
    public static void begin(ServerPlayer player, UUID wishId, Runnable passed, Runnable cancelled, Runnable awakened) throws Exception {
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()) throw new IllegalStateException("Dream entry must run on the server thread");
        Holder h = holder(server);
        if (active(player) || h.recovery.containsKey(player.getUUID())) throw new IllegalStateException("Finish recovering your previous dream first.");
        Optional<DreamReturnJournal.Saved> existing = DreamReturnJournal.loadFor(server, player.getUUID());
        // A journal found on disk is cached in recovery, so the next attempt is refused at the
        // check above without reading disk.
        if (existing.isPresent()) { h.recovery.put(player.getUUID(), existing.get()); throw new IllegalStateException("Recover your interrupted dream before starting another wish."); }
        if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.isSleeping()) throw new IllegalStateException("Stand safely on your own before making this wish.");
        // Refuses a player in the air unless they are flying or have no gravity.
        if (player.isFallFlying() || (!player.onGround() && !player.getAbilities().flying && !player.isNoGravity())) throw new IllegalStateException("Land safely before entering the dream.");
        if (!player.containerMenu.getCarried().isEmpty()) throw new IllegalStateException("Put the item on your cursor away before entering the dream.");
        ServerLevel world = server.getLevel(DreamCourse.WORLD);
        if (world == null) throw new IllegalStateException("The dream world is not loaded. Restart with the current mod, then try again.");
        for (net.minecraft.core.Holder<Attribute> attribute : MOBILITY) {
            AttributeInstance value = player.getAttribute(attribute); if (value != null && value.getBaseValue() <= 0) throw new IllegalStateException("Remove equipment that prevents normal movement before entering the dream.");
        }

        // Each session gets its own arena slot, reused after the session ends
        int slot = h.freeSlots.isEmpty() ? h.nextSlot++ : h.freeSlots.removeFirst();
        // Arenas sit 256 blocks apart on X at height 80; for example slot 2 gets origin (512, 80,
        // 0), and the layout seed is the wish id's low bits.
        DreamCourse.Arena arena = DreamCourse.build(world, new BlockPos(slot * 256, 80, 0), wishId.getLeastSignificantBits());
        DreamReturnJournal.Saved saved = DreamReturnJournal.capture(player, wishId);
        // The journal is written before the player is changed, so a crash from here on leaves a
        // record that recover can restore from.
        DreamReturnJournal.write(server, saved);
        Session s = new Session(player, wishId, saved, arena, slot, passed, cancelled, awakened);
        h.active.put(player.getUUID(), s);
        h.recovery.put(player.getUUID(), saved);

        try {
            s.body = new DreamBody(player, wishId);
            if (!player.level().addFreshEntity(s.body)) throw new IllegalStateException("Could not leave your sleeping body safely.");
            // Mobs within 32 blocks that were targeting the player switch to the body left behind.
            for (Mob mob : player.level().getEntitiesOfClass(Mob.class, s.body.getBoundingBox().inflate(32))) if (mob.getTarget() == player) mob.setTarget(s.body);
            player.closeContainer();
            player.stopFallFlying(); player.removeAllEffects(); LiveNetwork.resetInput(player); player.setGameMode(GameType.ADVENTURE); player.setNoGravity(false);
            // Invulnerable and unable to build while dreaming; flight is removed and walking speed
            // set to 0.1.
            Abilities a = player.getAbilities(); a.mayfly = false; a.flying = false; a.invulnerable = true; a.mayBuild = false; a.setWalkingSpeed(0.1F); player.onUpdateAbilities();
            // Scale each mobility attribute back to its default value while dreaming
            for (net.minecraft.core.Holder<Attribute> attribute : MOBILITY) {
                AttributeInstance instance = player.getAttribute(attribute);
                if (instance == null) continue;
                double current = instance.getValue(), normal = attribute.value().getDefaultValue();
                if (current <= 0 || !Double.isFinite(current)) throw new IllegalStateException("Movement equipment cannot be normalized safely");
                // ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount, so
                // normal / current - 1 lands it on the default; for a current value of 0.13 and a
                // default of 0.1 the amount is about -0.2308, and 0.13 × 0.7692 ≈ 0.1.
                instance.addTransientModifier(new AttributeModifier(NORMALIZER, normal / current - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            // Captured before startRound can light any pad.
            for (int i = 0; i < 4; i++) s.runeBase[i] = world.getBlockState(arena.runePads().get(i).below());
            startRound(s, Trial.values()[s.random.nextInt(Trial.values().length)]);
            // Title timings in ticks: 5 fade in, 35 stay, 10 fade out.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 35, 10));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("Between worlds")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("Your body stays behind. Press G to wake anytime.")));
            hud(s);
        } catch (Exception e) { finish(server, player.getUUID(), wishId); throw e; }
    }

    public static void resultReady(MinecraftServer server, UUID owner, UUID wishId) {
        Session s = holder(server).active.get(owner);
        // Ignores a result for a different wish, so a late result cannot mark a newer dream ready.
        if (s != null && s.wishId.equals(wishId)) { s.ready = true; hud(s); }
    }
    /**
     * Only runs the caller's cancel callback; the session is not ended here.
     */
    public static void cancel(ServerPlayer player) { Session s = holder(player.level().getServer()).active.get(player.getUUID()); if (s != null) s.cancelled.run(); }

    /**
     * Ignored while a return is under way. "next" needs at least 10 ticks past sequenceStart, and
     * startRound sets that 20 ticks ahead, so a round started at tick 100 accepts the next "next"
     * from tick 130.
     */
    public static void control(ServerPlayer player, String action) {
        Session s = holder(player.level().getServer()).active.get(player.getUUID()); if (s == null || s.returning) return;
        if (action.equals("wake")) wake(s);
        else if (action.equals("next") && player.level().getServer().getTickCount() - s.sequenceStart >= 10) startRound(s, Trial.values()[(s.trial.ordinal() + 1) % Trial.values().length]);
    }

    public static boolean finish(MinecraftServer server, UUID owner, UUID wishId) { return finish(server, owner, wishId, true); }
    /**
     * Returns true when no session remains or the return succeeded, and false on a wish id
     * mismatch or a failed restore or persist; in those failure cases the session stays in active
     * with returning set, so tick calls this again each tick.
     */
    private static boolean finish(MinecraftServer server, UUID owner, UUID wishId, boolean openMail) {
        Holder h = holder(server); Session s = h.active.get(owner); if (s == null) return true; if (!s.wishId.equals(wishId)) return false;
        s.returning = true;
        // Once turned off, mail stays off for every retry of this session.
        if (!openMail) s.openMailOnReturn = false;
        try {
            if (!s.restored) {
                unlight(s); removeNormalization(s.player);
                // Restores to the body's position; a false result leaves the journal and session
                // in place for a later retry.
                if (!DreamReturnJournal.restore(s.player, DreamReturnJournal.atBody(s.saved, s.body))) return false;
                if (s.body != null) s.body.release();
                LiveNetwork.resetInput(s.player);
                s.restored = true;
            }
            // Players and chunks are saved before the journal is deleted, so disk never lacks both
            // the journal and the restored state.
            persistReturn(server);
            DreamReturnJournal.delete(server, owner); h.recovery.remove(owner); h.active.remove(owner); h.freeSlots.addLast(s.slot);
            Network.send(s.player, "dream", "{\"active\":false}");
            // The flag makes the callback run once even if a later line throws and finish is
            // retried.
            if (s.afterReturn != null && !s.returnCallbackRun) { s.returnCallbackRun = true; s.afterReturn.run(); }
            if (s.openMailOnReturn) WishRitual.openMail(s.player);
            return true;
        } catch (Exception e) { DrasaFen.LOGGER.error("Keeping dream return journal for {} after failed return", owner, e); return false; }
    }
    /**
     * Set on the server thread only while body damage is passed to its owner, so
     * applyingBodyDamage lets other code tell that damage apart.
     */
    private static final ThreadLocal<ServerPlayer> BODY_DAMAGE = new ThreadLocal<>();
    public static boolean applyingBodyDamage(ServerPlayer player) { return BODY_DAMAGE.get() == player; }
    /**
     * Returns whether the owner actually took damage; false when there is no matching session, a
     * return is under way, the body or wish differs, or a player attacker may not harm this
     * player.
     */
    static boolean hurtBody(DreamBody body, DamageSource source, float amount) {
        ServerPlayer player = body.owner(); MinecraftServer server = player.level().getServer();
        Session s = holder(server).active.get(player.getUUID()); if (s == null || s.returning || s.body != body || !s.wishId.equals(body.wish())) return false;
        if (source.getEntity() instanceof Player attacker && !attacker.canHarmPlayer(player)) return false;
        // Read now because the body is released during finish.
        int fire = body.getRemainingFireTicks(), air = body.getAirSupply(), frozen = body.getTicksFrozen();
        // A one-element array lets the lambda hand its result back.
        boolean[] damaged = {false};
        // Wake the player and pass the body's damage on to them once they are back
        s.afterReturn = () -> { BODY_DAMAGE.set(player); try {
            player.setRemainingFireTicks(fire); player.setAirSupply(air); player.setTicksFrozen(frozen);
            damaged[0] = player.hurtServer(player.level(), source, amount);
        } finally { BODY_DAMAGE.remove(); }
            // Saved straight after the damage, then the player is told and the awakened callback
            // runs.
            server.getPlayerList().saveAll(); NativeApi.message(player, Component.literal("Your body was attacked. You're awake — defend yourself!"), false);
            s.awakened.run(); };
        // afterReturn runs inside finish, so damaged[0] is set by the time it is read; if finish
        // fails nothing was applied and false is returned.
        finish(server, player.getUUID(), s.wishId, false); return damaged[0];
    }
    /**
     * Replaces any pending afterReturn with awakened and returns without opening mail.
     */
    static boolean wakeFromBody(DreamBody body) {
        ServerPlayer player = body.owner(); MinecraftServer server = player.level().getServer();
        Session s = holder(server).active.get(player.getUUID());
        if (s == null || s.body != body) return false;
        s.afterReturn = s.awakened; return finish(server, player.getUUID(), s.wishId, false);
    }
    /**
     * Keeps an afterReturn that is already set, such as the damage callback, and goes through the
     * public finish, which opens mail.
     */
    private static void wake(Session s) { if (s.afterReturn == null) s.afterReturn = s.awakened; finish(s.player.level().getServer(), s.player.getUUID(), s.wishId); }
    /**
     * Called every 10 ticks; keeps the body loaded and sets the danger flag shown in the HUD.
     */
    private static void watchBody(Session s) {
        if (s.body == null || s.body.isRemoved()) return; s.body.keepLoaded();
        ServerLevel level = (ServerLevel) s.body.level(); boolean danger = false;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, s.body.getBoundingBox().inflate(16))) {
            if (!mob.isAlive()) continue;
            boolean alreadyHunting = mob.getTarget() == s.player || mob.getTarget() == s.body;
            // Mobs already hunting the player or body are kept; any other mob counts only if it is
            // an Enemy that can see the body.
            if (!alreadyHunting && (!(mob instanceof Enemy) || !mob.hasLineOfSight(s.body))) continue;
            // Only idle mobs or mobs on the player are retargeted, so a mob fighting something
            // else is left alone.
            if (mob.getTarget() == null || mob.getTarget() == s.player) mob.setTarget(s.body);
            if (mob.getTarget() == s.body) danger = true;
        }
        // 36 is 6 blocks squared: any non-spectator player within 6 blocks of the body counts as
        // danger.
        for (ServerPlayer other : level.players()) if (other != s.player && !other.isSpectator() && other.distanceToSqr(s.body) < 36) danger = true;
        s.danger = danger;
        // The alarm plays at most once every 41 ticks, at the dreaming player's position.
        if (danger && level.getServer().getTickCount() - s.lastAlarm > 40) {
            s.lastAlarm = level.getServer().getTickCount();
            s.player.level().playSound(null, s.player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.8F, 0.6F);
        }
    }
    private static void persistReturn(MinecraftServer server) {
        server.getPlayerList().saveAll(); server.saveAllChunks(true, true, true);
    }
    /**
     * Removes only the NORMALIZER modifier, leaving other modifiers on the same attributes.
     */
    private static void removeNormalization(ServerPlayer p) { for (net.minecraft.core.Holder<Attribute> a : MOBILITY) { AttributeInstance instance = p.getAttribute(a); if (instance != null) instance.removeModifier(NORMALIZER); } }
    /**
     * Handles one joined player. On a read failure or no journal, the player is moved out only if
     * still in the dream dimension, and the journal is left in place.
     */
    private static void recover(ServerPlayer player) {
        Holder h = holder(player.level().getServer()); DreamReturnJournal.Saved saved;
        try { saved = DreamReturnJournal.loadFor(player.level().getServer(), player.getUUID()).orElse(null); if (saved != null) h.recovery.put(player.getUUID(), saved); }
        catch (Exception e) { DrasaFen.LOGGER.error("Cannot read this player's dream recovery; original journal retained", e); if (isDreamWorld(player.level())) emergencyReturn(player); return; }
        if (saved == null) { if (isDreamWorld(player.level())) emergencyReturn(player); return; }
        try {
            removeNormalization(player);
            if (!DreamReturnJournal.restore(player, saved)) throw new IllegalStateException("Original dimension is not loaded");
            // Same order as finish: save, then delete the journal, then drop the recovery entry.
            persistReturn(player.level().getServer()); DreamReturnJournal.delete(player.level().getServer(), player.getUUID()); h.recovery.remove(player.getUUID());
            Network.send(player, "dream", "{\"active\":false}");
            WishRitual.openMail(player);
            NativeApi.message(player, Component.literal("You have returned from an interrupted dream."), false);
        }
        catch (Exception e) {
            // The journal and recovery entry are kept, so the player stays blocked from new
            // dreams.
            DrasaFen.LOGGER.error("Dream recovery retained for {}", player.getUUID(), e);
            NativeApi.message(player, Component.literal("Не удалось восстановить место до сна. Запись возвращения сохранена."), false);
        }
    }

    /**
     * Last resort when no journal can be used: sends the player to the overworld spawn column with
     * flight and invulnerability on.
     */
    private static void emergencyReturn(ServerPlayer player) {
        ServerLevel w = player.level().getServer().overworld();
        BlockPos spawn = w.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, w.getRespawnData().pos());
        player.getAbilities().mayfly = true; player.getAbilities().flying = true; player.getAbilities().invulnerable = true; player.onUpdateAbilities();
        // Y is the higher of spawn Y + 2 and one above the motion-blocking surface, to avoid
        // landing inside blocks.
        player.teleportTo(w, spawn.getX() + 0.5, Math.max(w.getRespawnData().pos().getY() + 2, spawn.getY() + 1), spawn.getZ() + 0.5, Set.of(), 0, 0, true);
        player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0;
        NativeApi.message(player, Component.literal("Хранитель вернул тебя к спавну с безопасным полётом. Запись исходного места сна требует восстановления."), false);
    }

    /**
     * Resets the round, starts the rune display 20 ticks from now and draws a fresh sequence.
     */
    private static void startRound(Session s, Trial trial) {
        unlight(s); s.trial = trial; s.progress = 0; s.lastPad = -1; s.sequenceStart = s.player.level().getServer().getTickCount() + 20;
        // Redraws while a value equals its neighbour; for example after drawing 2 the next entry
        // is drawn again until it is not 2.
        for (int i = 0; i < s.sequence.length; i++) { int n = s.random.nextInt(4); while (i > 0 && n == s.sequence[i - 1]) n = s.random.nextInt(4); s.sequence[i] = n; }
        teleport(s, s.arena.center()); hud(s);
    }
    private static void teleport(Session s, BlockPos feet) {
        ServerLevel w = s.player.level().getServer().getLevel(DreamCourse.WORLD); if (w == null) return;
        // Adds 0.5 on X and Z to stand in the middle of the block; velocity and fall distance are
        // then cleared so nothing carries over the teleport.
        s.player.teleportTo(w, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, Set.of(), 0, 0, true);
        s.player.setDeltaMovement(Vec3.ZERO); s.player.fallDistance = 0;
    }

    /**
     * Drains pending joins first, then advances every session; both loops iterate copies because
     * recover and finish change the maps.
     */
    private static void tick(MinecraftServer server) {
        Holder h = holder(server);
        // The identity check skips a stale entry whose player has since reconnected as a new
        // object.
        for (ServerPlayer player : List.copyOf(h.joined.values())) { h.joined.remove(player.getUUID(), player); if (server.getPlayerList().getPlayer(player.getUUID()) == player) recover(player); }
        for (Session s : List.copyOf(h.active.values())) {
            if (s.returning) { finish(server, s.player.getUUID(), s.wishId); continue; }
            // Leaving the dream dimension or losing the body ends the dream as a wake.
            ServerPlayer p = s.player; if (!isDreamWorld(p.level())) { wake(s); continue; }
            if (s.body == null || s.body.isRemoved()) { wake(s); continue; }

            if (server.getTickCount() % 10 == 0) watchBody(s);
            // Re-applied every tick so outside changes to gravity, effects, flight or building
            // cannot persist in the dream.
            p.fallDistance = 0; p.setNoGravity(false); p.stopFallFlying();
            if (!p.getActiveEffects().isEmpty()) p.removeAllEffects();
            Abilities a = p.getAbilities();
            if (a.mayfly || a.flying || a.mayBuild) { a.mayfly = false; a.flying = false; a.mayBuild = false; p.onUpdateAbilities(); }
            if (!DreamCourse.contains(s.arena, p.position()) || p.getY() < s.arena.origin().getY() - 2) {
                // In parkour with progress 1 to the checkpoint count, the player returns to the
                // last checkpoint reached (progress 2 gives checkpoints[1]); otherwise to the
                // arena centre.
                s.resets++; teleport(s, s.trial == Trial.PARKOUR && s.progress > 0 && s.progress < s.arena.parkourCheckpoints().size() + 1 ? s.arena.parkourCheckpoints().get(Math.min(s.progress - 1, s.arena.parkourCheckpoints().size() - 1)) : s.arena.center());
            }
            // HUD is refreshed only if this session is still active, since passed can run a
            // callback that ends it.
            if (s.progress < total(s)) { if (s.trial == Trial.PARKOUR) parkour(s); else if (s.trial == Trial.RUNES) runes(s); else sparks(s); if (h.active.get(p.getUUID()) == s && server.getTickCount() % 10 == 0) hud(s); }
            else if (server.getTickCount() % 10 == 0) hud(s);
        }
    }
    private static void parkour(Session s) {
        // The last step after all checkpoints is the exit, so parkour totals the checkpoint count
        // plus one.
        List<BlockPos> checkpoints = s.arena.parkourCheckpoints(); BlockPos next = s.progress < checkpoints.size() ? checkpoints.get(s.progress) : s.arena.exit();
        // Particles mark x+1, z+1, the middle of the 2×2 area that on accepts for radius 1.
        if (s.player.level().getServer().getTickCount() % 6 == 0) s.player.level().sendParticles(ParticleTypes.END_ROD, next.getX() + 1, next.getY() + 0.15, next.getZ() + 1, 3, 0.35, 0.1, 0.35, 0.005);
        // The exit accepts a radius of 3; chime pitch rises 0.08 per step.
        if (s.player.onGround() && on(s.player, next, s.progress < checkpoints.size() ? 1 : 3)) { s.progress++; s.player.level().playSound(null, next, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.45F, 1 + 0.08F * s.progress); if (s.progress == total(s)) passed(s); }
    }
    private static boolean on(ServerPlayer p, BlockPos feet, int radius) {
        // Radius 1 means the 2×2 square starting at feet; a larger radius r means the span from -r
        // to r+1, so radius 3 accepts X in [fx-3, fx+4). Y must match within 0.25.
        double low = radius == 1 ? 0 : -radius, high = radius == 1 ? 2 : radius + 1;
        return p.getX() >= feet.getX() + low && p.getX() < feet.getX() + high && p.getZ() >= feet.getZ() + low && p.getZ() < feet.getZ() + high && Math.abs(p.getY() - feet.getY()) < 0.25;
    }

    private static void runes(Session s) {
        // Waits until sequenceStart, shows the sequence for 90 ticks, then reads input; at age 47
        // the index is 1 and 47 % 30 = 17 is under 18, so sequence[1] is lit.
        long age = s.player.level().getServer().getTickCount() - s.sequenceStart; if (age < 0) return;
        // Show the sequence: each rune flashes for 18 of every 30 ticks
        if (age < 90) { int index = (int)(age / 30), pad = age % 30 < 18 ? s.sequence[index] : -1; light(s, pad); return; }
        if (s.lit != -1) unlight(s);
        // Exactly at the end of the display the player is put back at the centre to start input.
        if (age == 90) teleport(s, s.arena.center());
        int pad = -1;
        // A rune pad counts on the 3×3 area around it, from -1 to +2 on X and Z, with Y within
        // 0.25.
        for (int i = 0; i < 4; i++) { BlockPos f = s.arena.runePads().get(i); ServerPlayer p = s.player; if (p.getX() >= f.getX() - 1 && p.getX() < f.getX() + 2 && p.getZ() >= f.getZ() - 1 && p.getZ() < f.getZ() + 2 && Math.abs(p.getY() - f.getY()) < 0.25) { pad = i; break; } }
        // Stepping off resets lastPad, so the same pad can count again after leaving it.
        if (pad < 0) { s.lastPad = -1; return; }
        // Standing on one pad over several ticks counts once.
        if (pad == s.lastPad) return; s.lastPad = pad;
        // A wrong pad zeroes progress and replays the display 20 ticks later.
        if (pad != s.sequence[s.progress]) { s.mistakes++; s.progress = 0; s.sequenceStart = s.player.level().getServer().getTickCount() + 20; s.notice = "Wrong rune. Watch the sequence again."; s.noticeUntil = s.player.level().getServer().getTickCount() + 60; teleport(s, s.arena.center()); return; }
        s.progress++; s.player.level().playSound(null, s.player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.2F); if (s.progress == total(s)) passed(s);
    }

    /**
     * The target pad follows the sequence; after each third catch a new sequence is drawn whose
     * first entry differs from the old last one. With a total of 6, two batches are played.
     */
    private static void sparks(Session s) {
        int index = s.sequence[s.progress % 3]; BlockPos pad = s.arena.runePads().get(index);
        // 0.12 radians per tick sets how fast the spark bobs up and down by 0.25.
        double phase = (s.player.level().getServer().getTickCount() - s.sequenceStart) * 0.12;
        Vec3 target = new Vec3(pad.getX() + 0.5, pad.getY() + 0.8 + Math.sin(phase) * 0.25, pad.getZ() + 0.5); ServerLevel world = s.player.level();
        if (world.getServer().getTickCount() % 3 == 0) world.sendParticles(ParticleTypes.END_ROD, target.x, target.y, target.z, 4, 0.2, 0.25, 0.2, 0.01);
        if (on(s.player, pad, 1)) { s.progress++; world.playSound(null, pad, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.7F, 1 + 0.1F * s.progress); if (s.progress == total(s)) { passed(s); return; } if (s.progress % 3 == 0) { int previous = s.sequence[2]; for (int i = 0; i < 3; i++) { int n; do n = s.random.nextInt(4); while (n == previous); s.sequence[i] = previous = n; } } }
        // A pulse sweeps across the arena during ticks 60-89 of every 100-tick cycle
        long cycle = Math.floorMod(world.getServer().getTickCount() - s.sequenceStart, 100); if (cycle >= 60 && cycle < 90) {
            // The pulse line moves 0.7 blocks per tick along Z, from centre Z - 10 at cycle 60 to
            // centre Z + 10.3 at cycle 89.
            double z = s.arena.center().getZ() - 10 + (cycle - 60) * 0.7;
            if (cycle % 3 == 0) for (int x = -10; x <= 10; x += 2) world.sendParticles(ParticleTypes.ELECTRIC_SPARK, s.arena.center().getX() + x, s.arena.center().getY() + 0.2, z, 1, 0, 0, 0, 0);
            // Only a player on the ground is hit, so jumping clears it; progress is kept and only
            // position resets.
            if (s.player.onGround() && Math.abs(s.player.getZ() - z) < 0.65) { s.mistakes++; teleport(s, s.arena.center()); s.notice = "Jump over the pulse. Your collected sparks are safe."; s.noticeUntil = world.getServer().getTickCount() + 40; }
        }
    }

    /**
     * Parkour needs every checkpoint plus the exit, sparks need six catches, and runes need the
     * sequence length of three.
     */
    private static int total(Session s) { return s.trial == Trial.PARKOUR ? s.arena.parkourCheckpoints().size() + 1 : s.trial == Trial.SPARKS ? 6 : s.sequence.length; }
    /**
     * completed counts every pass, but the passed callback runs only for the first one in the
     * session.
     */
    private static void passed(Session s) {
        boolean first = !s.cleared; s.cleared = true; s.completed++; unlight(s);
        s.player.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, s.player.getX(), s.player.getY() + 1, s.player.getZ(), 20, 0.4, 0.6, 0.4, 0.08);
        if (first) s.passed.run(); if (holder(s.player.level().getServer()).active.get(s.player.getUUID()) == s) hud(s);
    }
    /**
     * No-op when this pad is already lit; -1 just clears the current light.
     */
    private static void light(Session s, int pad) { if (s.lit != pad) { unlight(s); s.lit = pad; if (pad >= 0) s.player.level().setBlock(s.arena.runePads().get(pad).below(), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS); } }
    /**
     * lit is reset to -1 even when the block cannot be put back.
     */
    private static void unlight(Session s) { if (s.lit >= 0 && s.runeBase[s.lit] != null) { ServerLevel w = s.player.level().getServer().getLevel(DreamCourse.WORLD); if (w != null) w.setBlock(s.arena.runePads().get(s.lit).below(), s.runeBase[s.lit], Block.UPDATE_CLIENTS); } s.lit = -1; }

    /**
     * Hint priority: an active notice wins, then the completion hint, then the trial's own hint.
     */
    private static void hud(Session s) {
        String hint = switch (s.trial) { case PARKOUR -> "Follow the glowing platforms. Falls return you to a checkpoint."; case RUNES -> s.player.level().getServer().getTickCount() - s.sequenceStart < 90 ? "Remember the flashes, then walk the sequence." : "Step on the runes in the order shown."; case SPARKS -> "Catch six sparks. Jump over the sweeping pulse."; };
        if (s.progress >= total(s)) hint = "Trial complete. G — wake, R — another trial.";
        if (s.player.level().getServer().getTickCount() < s.noticeUntil) hint = s.notice;
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("active", true); data.put("trial", s.trial.name().toLowerCase(Locale.ROOT));
        data.put("title", switch (s.trial) { case PARKOUR -> "Starlit path"; case RUNES -> "Echo memory"; case SPARKS -> "Catch the light"; });
        data.put("hint", hint); data.put("progress", s.progress); data.put("total", total(s)); data.put("passed", s.cleared);
        data.put("ready", s.ready); data.put("completed", s.completed);
        data.put("danger", s.danger);
        // Health from the journal snapshot taken at entry, not the body's live health.
        data.put("bodyHealth", s.saved.health());
        data.put("elapsedSeconds", Math.max(0, (System.nanoTime() - s.startedNanos) / 1_000_000_000L));
        Network.send(s.player, "dream", Discovery.JSON.toJson(data));
    }
    /**
     * Snapshot of the session's internals, or only active=false when there is no session.
     */
    public static Map<String, Object> evidence(ServerPlayer player) {
        Session s = holder(player.level().getServer()).active.get(player.getUUID());
        if (s == null) return Map.of("active", false);
        return Map.ofEntries(Map.entry("active", true), Map.entry("wishId", s.wishId.toString()), Map.entry("trial", s.trial.name().toLowerCase(Locale.ROOT)), Map.entry("progress", s.progress), Map.entry("total", total(s)), Map.entry("cleared", s.cleared), Map.entry("ready", s.ready), Map.entry("completed", s.completed), Map.entry("resets", s.resets), Map.entry("mistakes", s.mistakes), Map.entry("sequence", Arrays.stream(s.sequence).boxed().toList()), Map.entry("origin", s.arena.origin().toShortString()), Map.entry("checkpoints", s.arena.parkourCheckpoints().stream().map(Vec3i::toShortString).toList()), Map.entry("runes", s.arena.runePads().stream().map(Vec3i::toShortString).toList()), Map.entry("returnDimension", s.saved.dimension()), Map.entry("returnPosition", List.of(s.saved.x(), s.saved.y(), s.saved.z())), Map.entry("returning", s.returning));
    }
    /**
     * Static-only class; never instantiated.
     */
    private DreamTrials() {}
}
