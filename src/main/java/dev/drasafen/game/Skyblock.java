/*
 * Runs SkyBlock encounters on the overworld. Each wish adds to a persisted void hunger, which
 * schedules a Void Tide for the next night. In night mode, or while Captive is active, the hunger
 * feeds no tide and the mode spawns one catalog boss per world day instead. init hooks server
 * start, which loads State from the world's drasafen/skyblock.json and resets every static field,
 * and server stop, which ends any tide and saves. It also hooks every tick, where active() gates
 * either the nightly boss check or the tide loop. A tide runs startTide, then spawnWave, then
 * stepTide every 10 ticks until endTide, sharing the single static tide. State is saved after each
 * change it records.
 */
package dev.drasafen.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.WishDropEconomy;
import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * SkyBlock mode: void hunger from wishes, Void Tides around the island,
 * or one nightly boss in night mode.
 */
public final class Skyblock {
    /** Wishes spent since the last tide that make the night come for the island. */
    public static final int HUNGER_FOR_TIDE = 4;
    /** Persisted SkyBlock state. */
    static final class State {
        /**
         * Values read by the code are "auto", "on", "night" and "off"; active() treats any other
         * string like "off".
         */
        String mode = "auto";
        /**
         * In normal mode hunger is the wish total not yet paid off by held tides. In night mode it
         * is reused as the world day of the last boss attempt. tides counts held tides, or nightly
         * boss starts.
         */
        int hunger, tides;
        /**
         * Set once hunger reaches HUNGER_FOR_TIDE. A receded tide leaves it set, so the tide tries
         * again on a later night.
         */
        boolean tidePending;
        /**
         * Stored as a fraction, so 0.5% is kept as 0.005. Any negative value falls back to
         * STONE_CHANCE.
         */
        double stoneChance = -1; // -1 = default (system property / 0.5%)
    }

    private static final class Star {
        final double x;
        final double z;
        final double refY;
        final boolean easy;
        final String toward;
        long spawnAt;
        ItemEntity item;
        Star(double x, double z, double refY, boolean easy, String toward, long spawnAt) {
            this.x = x; this.z = z; this.refY = refY;
            this.easy = easy; this.toward = toward; this.spawnAt = spawnAt;
        }
    }

    /**
     * Read once at class load from the ic.stoneShardChance system property, defaulting to 0.005.
     */
    private static final double STONE_CHANCE =
        Double.parseDouble(System.getProperty("ic.stoneShardChance", "0.005"));
    private static final int WARNING_TICKS = 400;
    private static final int FALL_TICKS = 200;
    /**
     * Used in blocks: the 48-block range for the nearby-player check that starts a tide, the
     * per-player wave scaling and the reward drop radius.
     */
    private static final int RADIUS = 48;

    private static double stoneChance() {
        return state.stoneChance >= 0 ? state.stoneChance : STONE_CHANCE;
    }

    private static final DustParticleOptions BEAM =
        new DustParticleOptions(0x73E6FF, 2.2F);

    /**
     * Pretty printing keeps skyblock.json readable when edited by hand between runs.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The server that load() last ran for, and null after stop. active() and save() both refuse to
     * act unless it is set.
     */
    private static MinecraftServer server;
    private static State state = new State();
    /**
     * Recomputed on each load from the enabled data pack ids.
     */
    private static boolean packFound;
    private static final List<Star> STARS = new ArrayList<>();

    /**
     * One running Void Tide. At most one exists, held in the static tide field, and it is not
     * persisted.
     */
    private static final class Tide {
        final BlockPos center;
        /**
         * A herald tide gets one extra wave, and that last wave is a single strengthened evoker.
         */
        final boolean herald;
        int wave;
        /**
         * UUIDs of this wave's living mobs. stepTide prunes it, and the next wave starts only once
         * it is empty.
         */
        final Set<UUID> alive = new HashSet<>();
        final ServerBossEvent bar = new ServerBossEvent(
            UUID.randomUUID(), Component.literal("Void Tide"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_6);
        /**
         * Tick when the last living non-spectator left the 64-block bar range, or -1 while someone
         * is near.
         */
        long emptySince = -1;
        /**
         * Tick at which the next wave spawns, or -1 when no pause is counting down.
         */
        long nextWaveAt = -1;
        Tide(BlockPos center, boolean herald) {
            this.center = center; this.herald = herald;
        }
        /**
         * Three waves for a normal tide, four for a herald tide, where wave 4 is the herald.
         */
        int waves() { return herald ? 4 : 3; }
    }
    private static Tide tide;
    private static long nextStar = -1;

    private Skyblock() {}

    /**
     * Registers all lifecycle and tick hooks. It must be called once at mod start, before any
     * server runs.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Skyblock::load);
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // With a null world, endTide only clears the boss bar and the tide field: tide mobs
            // are not discarded and nothing is broadcast.
            endTide(false, null);
            for (Star star : STARS) {
                if (star.item != null) star.item.discard();
            }
            STARS.clear();
            // save() must run before server is cleared, because it returns early on a null server.
            save();
            server = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(Skyblock::tick);
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof ItemEntity item
                    && item.entityTags().contains("ic_star_falling")
                    && STARS.stream().noneMatch(s -> s.item == item)) {
                item.discard(); // a falling star that is no longer tracked can never land
            }
        });
    }

    /**
     * True only for the server that load() registered. "night" and "on" are always on; "auto"
     * needs a SkyBlock data pack or an active Captive mode; "off" is never on.
     */
    public static boolean active(MinecraftServer s) {
        return s != null && s == server
            && (state.mode.equals("night") || state.mode.equals("on")
            || state.mode.equals("auto") && (packFound || Captive.active(s)));
    }

    /**
     * The state lives under the world's root folder, so each world keeps its own hunger and tide
     * count.
     */
    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("drasafen/skyblock.json");
    }

    private static void load(MinecraftServer s) {
        server = s;
        // All runtime state is reset before reading, so nothing carries over between servers. A
        // read failure keeps the default State. An empty file parses to null, which is replaced
        // below. packFound is set when an enabled data pack names SkyBlock in its id.
        state = new State();
        STARS.clear();
        tide = null;
        nextStar = -1;
        packFound = s.getPackRepository().getSelectedIds().stream().anyMatch(id -> id.toLowerCase(Locale.ROOT).contains("skyblock"));
        try {
            Path file = file(s);
            if (Files.isRegularFile(file)) {
                // Gson builds State through its no-arg constructor, so fields missing from the
                // file keep their defaults. For example, a file without stoneChance gives -1.
                state = JSON.fromJson(Files.readString(file), State.class);
            }
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("SkyBlock state unreadable: {}", e.toString());
        }
        if (state == null) state = new State();
        // Only logs; unlike tick, loading does not start anything even when a tide is pending.
        if (active(s)) {
            DrasaFen.LOGGER.info(
                "SkyBlock mode: wishing stars and Void Tides are on (hunger {}/{}, tides survived {})",
                state.hunger, HUNGER_FOR_TIDE, state.tides);
        }
    }

    private static void save() {
        MinecraftServer s = server;
        // Before the first server start or after stop there is nowhere to write, so changes made
        // then are not stored.
        if (s == null) return;
        try {
            Path file = file(s);
            // Creates the drasafen folder on first save. The whole State is rewritten each time.
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.toJson(state));
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("SkyBlock state not saved: {}", e.toString());
        }
    }

    /**
     * A wish was made: each tier feeds the void. At the threshold, a tide is
     * promised and comes the next night; until then the hunger is shown.
     */
    public static void wished(ServerPlayer player, int tier) {
        MinecraftServer s = player.level().getServer();
        // Night mode and Captive use hunger as a day marker, so wishes must not feed it there.
        if (!active(s) || state.mode.equals("night") || Captive.active(s)) return;
        // Tier 1 adds 1, tier 2 adds 3, and any other tier adds 6. For example, two tier-2 wishes
        // give 3, then 6, and the second crosses the threshold of 4.
        state.hunger += tier == 1 ? 1 : tier == 2 ? 3 : 6;
        DrasaFen.LOGGER.info("Void hunger {} after a tier {} wish by {}",
            state.hunger, tier, player.getName().getString());
        // The warning is broadcast only on the wish that first sets tidePending. Later wishes just
        // show the hunger line to the wisher.
        if (state.hunger >= HUNGER_FOR_TIDE && !state.tidePending) {
            state.tidePending = true;
            broadcast(s, Component.literal(
                "The void has noticed your wishes. When night falls, it will come for your island.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            s.overworld().playSound(null, player.blockPosition(),
                SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 1.0F, 0.6F);
        } else {
            NativeApi.message(player, hungerText(), true);
        }
        save();
    }

    private static Component hungerText() {
        // The shown count is capped at the threshold: hunger 9 displays as "Void hunger 4/4",
        // although endTide later subtracts only 4 from the full 9.
        return Component.literal("Void hunger " + Math.min(state.hunger, HUNGER_FOR_TIDE)
            + "/" + HUNGER_FOR_TIDE + (state.tidePending ? " — a tide comes tonight" : ""))
            .withStyle(ChatFormatting.DARK_PURPLE);
    }

    /**
     * Runs after every server tick. Its checks are spaced by tick count: 20 ticks for the night
     * boss, 10 for stepping a tide and 100 for starting a pending tide.
     */
    private static void tick(MinecraftServer s) {
        if (!active(s)) return;
        ServerLevel world = s.overworld();
        long t = s.getTickCount();
        List<ServerPlayer> players = world.getPlayers(p -> !p.isSpectator() && p.isAlive());
        if (nextStar < 0) nextStar = t + delay(world);
        for (Star star : List.copyOf(STARS)) stepStar(world, star, t);
        // Night mode or Captive: any running tide is ended as lost, with its mobs discarded,
        // before the boss logic runs.
        if (state.mode.equals("night") || Captive.active(s)) {
            if (tide != null) endTide(false, world);
            // World day counted from 1, so clock time 30000 gives floorDiv 1, plus 1, which is day
            // 2.
            int day = (int) Math.floorDiv(world.getDefaultClockTime(), 24000L) + 1;
            // The boss needs night, at least one living non-spectator in the overworld, a
            // non-peaceful difficulty and a day not yet tried.
            if (t % 20L == 0 && night(world) && !players.isEmpty()
                    && state.hunger != day
                    && world.getDifficulty() != Difficulty.PEACEFUL) {
                // The day is recorded and saved before the spawn attempt, so a failed spawn is not
                // retried until the next world day.
                state.hunger = day; state.tidePending = false; save();
                // startTide also returns true when a tagged boss is already alive, and that case
                // is counted as well.
                if (startTide(world, false)) { state.tides++; save(); }
            }
            return;
        }
        // A running tide is stepped every 10 ticks. Otherwise a pending tide is tried every 100
        // ticks at night, and startTide declines when nobody is within 48 blocks of spawn.
        if (tide != null) {
            if (t % 10L == 0) stepTide(world);
        } else if (state.tidePending && t % 100L == 0 && night(world)
                && world.getDifficulty() != Difficulty.PEACEFUL) {
            startTide(world, false);
        }
    }

    /**
     * Night spans clock ticks 13000 to 22999 of each 24000-tick day. For example, 37500 % 24000 =
     * 13500 counts as night.
     */
    private static boolean night(ServerLevel world) {
        long time = world.getDefaultClockTime() % 24000L;
        return time >= 13000L && time < 23000L;
    }

    /**
     * Returns a random tick delay: 6000 to 9599 at night, 9600 to 14399 by day.
     */
    private static long delay(ServerLevel world) {
        RandomSource r = world.getRandom();
        return night(world) ? 6000 + r.nextInt(3600) : 9600 + r.nextInt(4800);
    }

    // === Wishing stars =====================================================

    /** Whole wishes no longer fall on islands; this only tells the player so. */
    public static void announce(ServerLevel world, ServerPlayer target) {
        NativeApi.message(target, Component.literal(
            "Falling-star rewards are retired. Whole wishes now come from exploration and combat."), false);
    }

    private static String compass(double dx, double dz) {
        String[] names = {"south", "south-west", "west", "north-west", "north",
            "north-east", "east", "south-east"};
        double angle = Math.toDegrees(Math.atan2(-dx, dz)); // south = 0
        return names[Math.floorMod(Math.round(angle / 45.0), 8)];
    }

    private static void stepStar(ServerLevel world, Star star, long t) {
        if (t % 5L == 0) { // beam column + sparkle for players within 128 blocks
            for (ServerPlayer p : world.players()) {
                if (p.distanceToSqr(star.x, p.getY(), star.z) >= 128 * 128) continue;
                for (int i = -2; i < RADIUS; i += 2) {
                    world.sendParticles(p, ParticleTypes.END_ROD, true, false,
                        star.x, star.refY + i, star.z, 1, 0.05, 0.4, 0.05, 0.0);
                    world.sendParticles(p, BEAM, true, false,
                        star.x, star.refY + i, star.z, 2, 0.12, 0.5, 0.12, 0.0);
                }
            }
        }
        if (star.item == null) {
            if (t < star.spawnAt) return;
            ItemEntity item = new ItemEntity(world, star.x, star.refY + 70.0, star.z,
                new ItemStack(Items.AMETHYST_SHARD));
            item.setNoGravity(true);
            item.setNeverPickUp();
            item.setGlowingTag(true);
            item.setPermanentlyInvulnerable(true);
            item.setDeltaMovement(0, 0, 0);
            item.addTag("ic_star_falling");
            star.item = item;
            world.addFreshEntity(item);
            world.playSound(null, BlockPos.containing(star.x, star.refY + 20, star.z),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.AMBIENT, 3.0F, 0.6F);
            return;
        }
        ItemEntity item = star.item;
        if (item.isRemoved()) {
            STARS.remove(star);
            DrasaFen.LOGGER.info("Wishing star at {} {} vanished in flight",
                (int) star.x, (int) star.z);
            return;
        }
        // Check every block passed this step: fluid or solid ground stops the star.
        double y = item.getY(), next = y - (y > star.refY - 4 ? 0.35 : 1.2);
        for (int by = (int) Math.floor(y); by >= (int) Math.floor(next); by--) {
            BlockPos pos = BlockPos.containing(star.x, by, star.z);
            BlockState block = world.getBlockState(pos);
            if (!block.getFluidState().isEmpty() || !block.getCollisionShape(world, pos).isEmpty()) {
                land(world, star, by + 1);
                return;
            }
        }
        if (next < world.getMinY() - 8) { // whole column is void: sink away
            item.discard();
            STARS.remove(star);
            DrasaFen.LOGGER.info("Wishing star at {} {} sank into the void",
                (int) star.x, (int) star.z);
            for (ServerPlayer p : world.players()) {
                if (p.distanceToSqr(star.x, p.getY(), star.z) < 160 * 160) {
                    NativeApi.message(p, Component.literal(
                        "The wishing star sank into the void.").withStyle(ChatFormatting.GRAY), true);
                }
            }
            return;
        }
        item.setPos(star.x, next, star.z);
        item.setDeltaMovement(0, 0, 0);
        for (ServerPlayer p : world.players()) { // sparkle trail for nearby players
            if (p.distanceToSqr(star.x, p.getY(), star.z) < 128 * 128) {
                world.sendParticles(p, ParticleTypes.END_ROD, true, false,
                    star.x, next + 0.4, star.z, 2, 0.08, 0.3, 0.08, 0.01);
                world.sendParticles(p, ParticleTypes.FIREWORK, true, false,
                    star.x, next + 0.8, star.z, 1, 0.1, 0.2, 0.1, 0.01);
            }
        }
    }

    private static void land(ServerLevel world, Star star, int y) {
        ItemEntity item = star.item;
        STARS.remove(star);
        DrasaFen.LOGGER.info("Wishing star landed at {} {} {}",
            (int) star.x, y, (int) star.z);
        item.removeTag("ic_star_falling");
        item.setPos(star.x, y + 0.1, star.z);
        item.setNoGravity(false);
        item.setPickUpDelay(10);
        item.setUnlimitedLifetime();
        item.setDeltaMovement(0, 0.15, 0);
        world.sendParticles(ParticleTypes.END_ROD, star.x, y + 0.5, star.z,
            60, 0.3, 0.6, 0.3, 0.12);
        world.playSound(null, BlockPos.containing(star.x, y, star.z),
            SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 2.0F, 1.2F);
        for (ServerPlayer p : world.players()) {
            if (p.distanceToSqr(star.x, p.getY(), star.z) < 160 * 160) {
                NativeApi.message(p, Component.literal(
                    "✦ The wishing star landed! Grab it.").withStyle(ChatFormatting.AQUA), true);
            }
        }
    }

    // === Void Tides ========================================================

    /**
     * Begin a tide: waves rise around the island, and the herald (every fifth
     * tide, or when forced) brings a last wave. In night mode this spawns the
     * one nightly boss instead.
     */
    public static boolean startTide(ServerLevel world, boolean forcedHerald) {
        // Night-mode path: spawns the one boss. It returns true without spawning when a living
        // entity tagged ic_night_boss already exists, so a boss that survives keeps later days
        // from adding a second.
        if (state.mode.equals("night") || Captive.active(world.getServer())) {
            for (Entity existing : world.getAllEntities()) {
                if (existing.isAlive() && existing.entityTags().contains("ic_night_boss")) return true;
            }
            try {
                // The encounter is looked up in the server's catalog by its fixed key. The shipped
                // copy is used only when that key is absent.
                Discovery fixed = GameServices.get(world.getServer()).catalog
                        .get("b760a0082db7a9de5d055bf91f1e8f8e940668fca21a218b514ce19a4262c33e");
                if (fixed == null) {
                    // Not in the catalog yet: load the shipped encounter and register it.
                    try (InputStream input = Skyblock.class.getResourceAsStream(
                            "/data/drasafen/encounters/night-sovereign.json")) {
                        if (input == null) throw new IOException("Missing shipped night encounter");
                        fixed = Discovery.JSON.fromJson(new InputStreamReader(
                            input, StandardCharsets.UTF_8), Discovery.class);
                        // The program sources are handed to JavaPrograms before the encounter
                        // enters the catalog, so later lookups find an entry whose code has
                        // already been given to JavaPrograms.
                        JavaPrograms.author(fixed.program().source());
                        JavaPrograms.authorVisual(fixed.program().clientSource());
                        GameServices.get(world.getServer()).catalog.put(fixed);
                    }
                }
                // Any null create, failed add or exception returns false. The caller has already
                // stored the day, so there is no retry that day.
                RobotEntity boss = DrasaFen.ROBOT.create(
                    world, EntitySpawnReason.TRIGGERED);
                if (boss == null) return false;
                boss.setDiscovery(fixed, null);
                boss.setPersistenceRequired();
                boss.addTag("ic_night_boss");
                // The boss appears at the world border's center, rather than at the respawn point
                // that normal tides use.
                WorldBorder border = world.getWorldBorder();
                int x = (int) Math.floor(border.getCenterX());
                int z = (int) Math.floor(border.getCenterZ());
                // Takes the higher of the column's heightmap and the respawn Y. For example,
                // heightmap 40 and respawn 72 give y 72, and the boss is placed at 73.
                int y = Math.max(world.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                    world.getRespawnData().pos().getY());
                boss.snapTo(x + 0.5, y + 1, z + 0.5,
                    world.getRandom().nextFloat() * 360F, 0);
                if (!world.addFreshEntity(boss)) return false;
                // Registers the boss with WishDrops once it is in the world; this path makes no
                // dropAt call.
                WishDrops.registerEncounter(boss);
                broadcast(world.getServer(), Component.literal(
                        "Ночь разрывается: пришёл Void Sovereign!")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
                world.playSound(null, boss.blockPosition(), SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 2.0F, 0.6F);
                DrasaFen.LOGGER.info(
                    "One nightly boss spawned: {} on world day {}",
                    boss.getUUID(), Math.floorDiv(world.getDefaultClockTime(), 24000L));
                return true;
            } catch (Exception e) {
                DrasaFen.LOGGER.error("Night boss could not spawn", e);
                return false;
            }
        }
        // Only one tide at a time. tideNow relies on this false to report that one is running.
        if (tide != null) return false;
        // The center is the world spawn column at its heightmap top, clamped to at least one above
        // the world floor for void columns.
        BlockPos spawn = world.getRespawnData().pos();
        // On the top block at world spawn, never below the world floor.
        BlockPos center = new BlockPos(spawn.getX(), Math.max(world.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            spawn.getX(), spawn.getZ()), world.getMinY() + 1), spawn.getZ());
        // No tide for an empty island: someone living must be within 48 blocks.
        if (world.getPlayers(p -> !p.isSpectator() && p.isAlive()
                && p.distanceToSqr(Vec3.atCenterOf(center)) < RADIUS * RADIUS).isEmpty()) return false;
        // Every fifth tide is a herald: with 4 tides held, (4 + 1) % 5 == 0. A forced herald
        // ignores the count.
        tide = new Tide(center, forcedHerald || (state.tides + 1) % 5 == 0);
        DrasaFen.LOGGER.info("Void Tide started at {} (herald: {})",
            center.toShortString(), tide.herald);
        broadcast(world.getServer(), Component.literal("The Void Tide rises! Hold your island.")
            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        world.playSound(null, center, SoundEvents.RAID_HORN.value(),
            SoundSource.HOSTILE, 2.0F, 0.7F);
        // Wave 1 spawns in the same call, so a started tide always has its first wave.
        spawnWave(world);
        return true;
    }

    /**
     * Advances tide.wave by one and spawns its mobs. Each mob's UUID is recorded in alive, which
     * stepTide watches to decide when the wave is over.
     */
    private static void spawnWave(ServerLevel world) {
        Tide t = tide;
        t.wave++;
        // Only the final wave of a herald tide is the herald wave.
        boolean herald = t.herald && t.wave == t.waves();
        // Non-spectators within 48 blocks, dead or alive, with a minimum of 1, so mob counts scale
        // with the group.
        int players = Math.max(1, world.getPlayers(p -> !p.isSpectator()
            && p.distanceToSqr(Vec3.atCenterOf(t.center)) < RADIUS * RADIUS).size());
        // Wave 1 has 2 kinds, wave 2 adds spiders, and wave 3 and beyond add creepers.
        List<EntityType<? extends Mob>> kinds = switch (t.wave) {
            case 1 -> List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON);
            case 2 -> List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON, EntityTypes.SPIDER);
            default -> List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON,
                EntityTypes.SPIDER, EntityTypes.CREEPER);
        };
        // Count is 2 + 2×wave + 2×(players − 1). For example, wave 2 with 3 players gives 2 + 4 +
        // 4 = 10 mobs, cycling zombie, skeleton, spider.
        int count = herald ? 1 : 2 + t.wave * 2 + (players - 1) * 2;
        for (int i = 0; i < count; i++) {
            EntityType<? extends Mob> type = herald ? EntityTypes.EVOKER : kinds.get(i % kinds.size());
            Mob mob = type.create(world, EntitySpawnReason.TRIGGERED);
            // A null create skips that mob without retrying, so the wave can be smaller than
            // count.
            if (mob == null) continue;
            BlockPos at = spawnSpot(world, t.center);
            mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                world.getRandom().nextFloat() * 360F, 0);
            // finalizeSpawn gives the mob its normal spawn setup before the tide changes and tags
            // are added.
            mob.finalizeSpawn(world, world.getCurrentDifficultyAt(at),
                EntitySpawnReason.EVENT, null);
            mob.setPersistenceRequired();
            mob.addTag("ic_tide");
            mob.setGlowingTag(true);
            if (herald) {
                // Raising base max health does not heal, so health is set again to reach the new
                // 120.
                AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
                if (hp != null) hp.setBaseValue(120.0);
                mob.setHealth(mob.getMaxHealth());
                mob.setCustomName(Component.literal("Herald of the Void")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
                mob.setCustomNameVisible(true);
            } else {
                mob.setCustomName(Component.literal(
                    "Void-touched " + type.getDescription().getString())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            world.addFreshEntity(mob);
            // Tracked even if addFreshEntity refused the mob; stepTide later drops any UUID it
            // cannot find.
            t.alive.add(mob.getUUID());
            DrasaFen.LOGGER.debug("Tide mob {} at {}", type, at);
            world.sendParticles(ParticleTypes.REVERSE_PORTAL, at.getX() + 0.5,
                at.getY() + 1, at.getZ() + 0.5, 30, 0.3, 0.8, 0.3, 0.05);
        }
        DrasaFen.LOGGER.info("Void Tide wave {}: {} mobs", t.wave, t.alive.size());
        // In a herald tide the bar counts only the 3 normal waves, so it reads "wave 3/3" and then
        // names the herald.
        t.bar.setName(Component.literal(herald
            ? "Void Tide — the Herald of the Void"
            : "Void Tide — wave " + t.wave + "/" + (t.herald ? t.waves() - 1 : t.waves())));
        world.playSound(null, t.center, SoundEvents.ENDERMAN_SCREAM,
            SoundSource.HOSTILE, 1.5F, 0.5F);
    }

    /**
     * Picks a ground spot for one tide mob. Each try takes a random angle and a distance from 5 to
     * under 18 blocks, then uses the heightmap top of that column.
     */
    private static BlockPos spawnSpot(ServerLevel world, BlockPos center) {
        RandomSource r = world.getRandom();
        // Up to 80 random tries 5 to 18 blocks out, on solid free ground inside
        // the border and not right next to a player; else just above the center.
        BlockPos fallback = center.above(2);
        for (int i = 0; i < 80; i++) {
            double angle = r.nextDouble() * Math.PI * 2;
            // d lies in [5, 18). For example, 0.5 gives 5 + 6.5 = 11.5 blocks before rounding x
            // and z.
            double d = 5 + r.nextDouble() * 13;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * d);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * d);
            int y = world.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A column at or below the world floor has no ground, as on open void, so the try is
            // skipped.
            if (y <= world.getMinY()) continue;
            BlockPos pos = new BlockPos(x, y, z);
            // Both the feet and head blocks must be empty and inside the border, the block below
            // must be a full conducting block, and no player may be within 4 blocks (squared
            // distance 16).
            if (world.getWorldBorder().isWithinBounds(pos)
                    && world.getWorldBorder().isWithinBounds(pos.above())
                    && world.isEmptyBlock(pos) && world.isEmptyBlock(pos.above())
                    && world.getBlockState(pos.below()).isRedstoneConductor(world, pos.below())
                    && world.getPlayers(p -> p.distanceToSqr(Vec3.atCenterOf(pos)) < 16).isEmpty()) {
                return pos;
            }
        }
        // After 80 failed tries every mob lands two blocks above the center, so they can stack
        // there.
        return fallback;
    }

    /**
     * Steps the tide every 10 ticks: it prunes dead mobs, syncs the bar to players within 64
     * blocks, recedes when the island is empty, and otherwise advances waves.
     */
    private static void stepTide(ServerLevel world) {
        Tide t = tide;
        // Unloaded or dead mobs both leave alive. A mob in an unloaded chunk therefore counts as
        // beaten.
        t.alive.removeIf(id -> {
            Entity e = world.getEntity(id);
            return e == null || !e.isAlive();
        });
        boolean near = false;
        for (ServerPlayer p : world.players()) {
            // The bar reaches 64 blocks, wider than the 48 used to start the tide. Dead players
            // still see it but do not keep the tide going.
            boolean in = !p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(t.center)) < 64 * 64;
            if (in) { t.bar.addPlayer(p); if (p.isAlive()) near = true; }
            else t.bar.removePlayer(p);
        }
        long now = world.getServer().getTickCount();
        if (!near) {
            if (t.emptySince < 0) t.emptySince = now;
            // Checked only every 10 ticks, so the tide recedes at the first step after 1200 ticks,
            // about one minute, without a living player near.
            if (now - t.emptySince > 1200) endTide(false, world); // gone a minute: it recedes
            return;
        }
        // Any living player returning resets the countdown, so only one continuous absence makes
        // it recede.
        t.emptySince = -1;
        int total = t.waves();
        // Fraction done = finished waves / total. For example, a herald tide at wave 2 with mobs
        // left is 1/4, so the bar shows 0.75; once they die it is 2/4.
        float done = (float) (t.wave - 1 + (t.alive.isEmpty() ? 1 : 0)) / total;
        t.bar.setProgress(Math.clamp(1.0F - done, 0.0F, 1.0F));
        // Waves advance only when every tracked mob is gone.
        if (!t.alive.isEmpty()) return;
        if (t.wave < total) {
            // The first empty step schedules the next wave 160 ticks away. Later steps spawn it
            // once that tick is reached.
            if (t.nextWaveAt < 0) {
                t.nextWaveAt = now + 160L; // 8 quiet seconds between waves
                broadcast(world.getServer(), Component.literal("The void gathers again…")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            } else if (now >= t.nextWaveAt) {
                t.nextWaveAt = -1;
                spawnWave(world);
            }
        } else {
            // Clearing the last wave counts as holding the island.
            endTide(true, world);
        }
    }

    /**
     * Ends the current tide, if any. With won it pays off hunger, saves and drops a reward;
     * otherwise it discards tracked mobs. A null world skips everything after the bar is cleared.
     */
    private static void endTide(boolean won, ServerLevel world) {
        Tide t = tide;
        if (t == null) return;
        // Cleared first, so a second call returns at once and tick can start a new tide later.
        tide = null;
        t.bar.removeAllPlayers();
        DrasaFen.LOGGER.info("Void Tide ended: {}", won ? "held" : "receded");
        if (world == null) return;
        // A lost tide leaves hunger and tidePending unchanged, so the same tide comes back on a
        // later night.
        if (!won) {
            for (UUID id : t.alive) {
                Entity e = world.getEntity(id);
                if (e != null) e.discard();
            }
            broadcast(world.getServer(), Component.literal(
                "The Void Tide recedes, unsated. It will return another night.")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return;
        }
        state.tides++;
        // Pays off one threshold. For example, hunger 9 becomes 5, which is still at least 4, so
        // the next line keeps a tide pending.
        state.hunger = Math.max(0, state.hunger - HUNGER_FOR_TIDE);
        state.tidePending = state.hunger >= HUNGER_FOR_TIDE;
        save();
        BlockPos at = t.center.above(2);
        // dropAt reports whether a crystal came out, which picks the message line below.
        boolean rewarded = WishDrops.dropAt(world, at,
            WishDropEconomy.Source.ENCOUNTER, RADIUS);
        world.sendParticles(ParticleTypes.END_ROD, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
            100, 0.3, 2.0, 0.3, 0.06);
        world.playSound(null, at, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
            SoundSource.PLAYERS, 1.5F, 1.0F);
        broadcast(world.getServer(), Component.literal("<Wishkeeper> ")
            .withStyle(ChatFormatting.LIGHT_PURPLE)
            .append(Component.literal(rewarded
                ? "The tide breaks. A whole Wish Crystal awakens."
                : "The tide breaks. No crystal awakens this time.")
            .withStyle(ChatFormatting.WHITE)));
    }

    private static void broadcast(MinecraftServer s, Component text) {
        broadcast(s, text, false);
    }

    /**
     * Sends the text to every online player on any level. The overlay flag is passed unchanged to
     * NativeApi.message.
     */
    private static void broadcast(MinecraftServer s, Component text, boolean overlay) {
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            NativeApi.message(p, text, overlay);
        }
    }

    // === Commands ==========================================================

    public static int status(CommandSourceStack source) {
        // Returns 0 when the mode is off and 1 when on, so command chains can test the mode.
        MinecraftServer s = source.getServer();
        if (!active(s)) {
            source.sendSuccess(() -> Component.literal("SkyBlock mode is off (mode " + state.mode
                + (packFound ? ", SkyBlock pack found" : ", no SkyBlock pack") + ")."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Whole-wish economy: stone shards and falling-star rewards are retired. Night encounters: " + state.tides), false);
        return 1;
    }

    /**
     * Stores the requested mode and reports what is now running. The reply names the mode as
     * typed, even when it was stored as "night".
     */
    public static int mode(CommandSourceStack source, String mode) {
        boolean nightly = mode.equals("night") || Captive.active(source.getServer());
        // Entering or leaving night mode clears hunger and the pending tide because hunger is the
        // per-day boss marker there. With Captive active, any mode but "off" is stored as "night",
        // so "on" becomes "night".
        String stored = nightly && !mode.equals("off") ? "night" : mode;
        // Hunger is reset only when crossing into or out of night. For example, "auto" to "on"
        // keeps hunger, while "night" to "on" clears it.
        if (state.mode.equals("night") != stored.equals("night")) {
            state.hunger = 0; state.tidePending = false;
        }
        state.mode = stored;
        save();
        // "auto" may still be off here when no SkyBlock pack is found and Captive is inactive.
        boolean on = active(source.getServer());
        source.sendSuccess(() -> Component.literal("SkyBlock mode " + mode + ": "
            + ((on && state.mode.equals("night"))
                ? "wishing stars and one nightly boss are on; wish raids are off"
                : on ? "wishing stars and Void Tides are on" : "wishing stars and encounters are off") + "."), true);
        return 1;
    }

    /**
     * The percent is clamped to 0–100 and stored as a fraction, so 0.5 is stored as 0.005. The
     * reply computes "one per" from the typed value: 0.5 gives round(100 / 0.5) = 200 blocks.
     */
    public static int stone(CommandSourceStack source, double percent) {
        state.stoneChance = Math.clamp(percent, 0.0, 100.0) / 100;
        save();
        source.sendSuccess(() -> Component.literal("Wish shard chance from cobblestone and stone: "
            + percent + "% (one per "
            + (percent > 0 ? Math.round(100 / percent) : "∞") + " blocks)."), true);
        return 1;
    }

    /**
     * Fails without a player source. When the mode is on it only tells the player that
     * falling-star rewards are retired.
     */
    public static int star(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        if (!active(source.getServer())) {
            source.sendFailure(Component.literal("SkyBlock mode is off."));
            return 0;
        }
        announce(p.level(), p);
        return 1;
    }

    /**
     * Forces a tide, or a herald tide when herald is true, through startTide. It returns 0 when
     * the mode is off or startTide declines.
     */
    public static int tideNow(CommandSourceStack source, boolean herald) {
        MinecraftServer s = source.getServer();
        if (!active(s)) {
            source.sendFailure(Component.literal("SkyBlock mode is off."));
            return 0;
        }
        if (!startTide(s.overworld(), herald)) {
            // The reason is inferred from whether a tide exists. Any other refusal reports the
            // 48-block check.
            source.sendFailure(Component.literal(
                tide != null ? "A tide is already on." : "Nobody is within 48 blocks of the island (world spawn)."));
            return 0;
        }
        return 1;
    }
}
