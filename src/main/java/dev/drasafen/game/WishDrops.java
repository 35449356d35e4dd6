/*
 * Awards wish items for player kills, boss encounters and first openings of known loot containers,
 * keeping one Holder per running server in a weak map. On server start the Holder gets a
 * WishDropEconomy built from the dedicated or solo config file plus state under the world folder.
 * The economy is then flushed every 200 ticks and when the server stops, and the Holder is removed
 * once it has stopped. Kills, containers and dropAt all go through roll, which asks the economy
 * whether the attempt wins and then picks a tier that reward turns into an item. Any exception
 * marks the Holder failed, which halts rolls and flushes until a new Holder is made on the next
 * start.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.SoloWishPolicy;
import dev.drasafen.core.WishDropEconomy;
import dev.drasafen.core.WishLootPolicy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class WishDrops {
    /**
     * Keyed weakly by server, so a server object no longer referenced elsewhere can be collected
     * even if SERVER_STOPPED never removed its entry.
     */
    private static final Map<MinecraftServer, Holder> SERVERS = new WeakHashMap<>();

    /**
     * failed only goes from false to true; nothing here clears it, so a broken Holder stays off
     * until SERVER_STARTED replaces it.
     */
    private static final class Holder {
        WishDropEconomy economy;
        boolean failed;
        // UUIDs of registered boss encounters, kept in memory only.
        Set<UUID> encounters = new HashSet<>();
    }

    /**
     * active does not look at failed; every caller that rolls checks failed and a null economy
     * itself.
     */
    public static boolean active(MinecraftServer server) {
        if (server == null) return false;
        Holder h = SERVERS.get(server);
        // Until the economy is loaded drops count as active; afterwards the config's enabled switch governs.
        return h == null || h.economy == null || h.economy.config().enabled;
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            Holder h = new Holder();
            // The Holder is stored before loading, so a load error still leaves an entry with
            // failed set, which economy() then reports as unavailable.
            SERVERS.put(server, h);
            try {
                Path directory = FabricLoader.getInstance().getConfigDir();
                WishDropEconomy.Config config = server.isDedicatedServer()
                        ? WishDropEconomy.Config.load(directory.resolve("drasafen-wishes.json"))
                        : SoloWishPolicy.Config.load(directory.resolve("drasafen-solo-wishes.json"));
                h.economy = new WishDropEconomy(server.getWorldPath(LevelResource.ROOT).resolve("drasafen/wish-drops"), config);
            } catch (Exception e) { fail(h, e); }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // At the normal 20 ticks per second this saves pending state about every ten seconds.
            if (server.getTickCount() % 200 == 0) flush(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(WishDrops::flush);
        ServerLifecycleEvents.SERVER_STOPPED.register(SERVERS::remove);

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damage) -> {
            if (!(entity.level() instanceof ServerLevel world) ||
                    !(damage.getEntity() instanceof ServerPlayer player) || !eligible(player) || DreamTrials.isDreamWorld(world)) return;
            Holder h = SERVERS.get(world.getServer());
            if (h == null || h.failed || h.economy == null || !active(world.getServer())) return;
            // The source is picked in order: tag, registered encounter (removing the UUID so one
            // registration pays once), robot, excluded origin, vanilla boss, eligible origin, then
            // entity class.
            WishDropEconomy.Source source;
            // Entities tagged ic_tide never drop wishes; registered encounters count as boss kills.
            if (entity.entityTags().contains("ic_tide")) return;
            else if (h.encounters.remove(entity.getUUID())) source = WishDropEconomy.Source.BOSS;
            else {
                // Robots never drop wishes.
                if (entity instanceof RobotEntity) return;
                // Entities that do not implement WishSpawnOrigin are judged with an empty origin
                // by the same two checks.
                String origin = entity instanceof WishSpawnOrigin tracked
                        ? tracked.drasafen$spawnOrigin() : "";
                if (WishDropEconomy.excludedOrigin(origin)) return;
                // Wither and Ender Dragon become BOSS before the eligible-origin check, so they
                // only need to avoid an excluded origin, while a Warden must also pass
                // eligibleOrigin.
                if (entity instanceof WitherBoss || entity instanceof EnderDragon) source = WishDropEconomy.Source.BOSS;
                else if (!WishDropEconomy.eligibleOrigin(origin)) return;
                else if (entity instanceof Warden) source = WishDropEconomy.Source.BOSS;
                else if (entity instanceof ElderGuardian || entity instanceof Evoker || entity instanceof Ravager) source = WishDropEconomy.Source.ELITE;
                else if (entity instanceof Monster) source = WishDropEconomy.Source.HOSTILE;
                else return;
            }
            // roll gives 0 for no wish, otherwise a tier from 1 to 3.
            int tier = roll(h, player, source, entity.blockPosition(), world.getRandom().nextDouble());
            if (tier > 0) entity.spawnAtLocation(world, reward(tier));
        });

        // Only loot tables that WishLootPolicy knows can add a wish.
        LootTableEvents.MODIFY_DROPS.register((table, context, drops) -> {
            // Tables without a registry key, or whose identifier WishLootPolicy has no reward for,
            // leave drops unchanged.
            var reward = table.unwrapKey().flatMap(key -> WishLootPolicy.reward(key.identifier().toString()));
            if (reward.isEmpty()) return;
            int tier = containerReward(context, reward.get());
            if (tier > 0) drops.add(reward(tier));
        });
    }

    /** Path of the wish config file; dedicated servers and single player use separate files. */
    static Path configFile(MinecraftServer server) {
        // These names must match the ones SERVER_STARTED loads, since reload reads the file from
        // here.
        return FabricLoader.getInstance().getConfigDir().resolve(server.isDedicatedServer()
                ? "drasafen-wishes.json" : "drasafen-solo-wishes.json");
    }

    /** Returns the live economy, or throws if it is unavailable. */
    static WishDropEconomy economy(MinecraftServer server) {
        Holder holder = SERVERS.get(server);
        // Rejects a missing Holder, a failed one, or one whose economy never loaded.
        if (holder != null && !holder.failed && holder.economy != null) return holder.economy;
        throw new IllegalStateException("Wish drops are unavailable; repair the config or acquisition history first");
    }

    /** Validates and applies a new config, optionally saving it first. */
    static void configure(MinecraftServer server, WishDropEconomy.Config config, boolean save) throws IOException {
        // Throws before any validation when the economy is unavailable.
        WishDropEconomy economy = economy(server);
        // Steps run as validate, compare region size, flush, save, apply, so a rejected config
        // changes nothing. A failed save leaves the old config active after the flush.
        config.checked();
        // The region size cannot change without invalidating existing chest receipts.
        if (config.regionBlocks != economy.config().regionBlocks)
            throw new IllegalArgumentException("regionBlocks cannot change: existing chest receipts must keep their partition");
        // Persist pending state before switching configs.
        economy.flush();
        if (save) config.save(configFile(server));
        economy.configure(config);
    }

    /** Reloads the config from disk without saving it back. */
    static void reload(MinecraftServer server) throws IOException {
        Path file = configFile(server);
        // Uses the same dedicated or solo loader choice as startup, and save is false so the file
        // just read is not rewritten.
        configure(server, server.isDedicatedServer()
                ? WishDropEconomy.Config.load(file)
                : SoloWishPolicy.Config.load(file), false);
    }

    /** Marks an entity so that its later death counts as a boss kill. */
    static void registerEncounter(Entity entity) {
        Holder h = SERVERS.get(entity.level().getServer());
        // Without a Holder the registration is dropped and the later death is classed like any
        // other kill.
        if (h != null) h.encounters.add(entity.getUUID());
    }

    /** Rolls for the nearest eligible player within the radius and drops the reward at the position. */
    static boolean dropAt(ServerLevel world, BlockPos at, WishDropEconomy.Source source, int radius) {
        // Squared distances avoid a square root; for example radius 16 keeps players within 256
        // squared blocks of the block centre, and the closest wins.
        ServerPlayer player = world.getPlayers(WishDrops::eligible).stream()
                .filter(p -> p.distanceToSqr(Vec3.atCenterOf(at)) <= radius * radius)
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(Vec3.atCenterOf(at))))
                .orElse(null);
        Holder h = SERVERS.get(world.getServer());
        // With no eligible player nearby, or with drops switched off, no roll is attempted.
        if (player == null || !active(world.getServer())) return false;
        // roll copes with a null Holder by returning 0.
        int tier = roll(h, player, source, at, world.getRandom().nextDouble());
        if (tier == 0) return false;
        // Centred on the block in x and z, with a small upward push and the glowing tag.
        ItemEntity item = new ItemEntity(world, at.getX() + .5, at.getY(), at.getZ() + .5, reward(tier));
        item.setDeltaMovement(0, .1, 0);
        item.setGlowingTag(true);
        // Returns whether the world accepted the new entity.
        return world.addFreshEntity(item);
    }

    /**
     * Spectators, creative players, dead players and players for whom DreamTrials.active is true
     * never roll.
     */
    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative() && !DreamTrials.active(player);
    }

    /**
     * Only tiers 1 to 3 map to items, and callers call this only when the tier is above 0.
     */
    private static ItemStack reward(int tier) {
        return new ItemStack(switch (tier) {
            case 1 -> DrasaFen.WISH_SHARD;
            case 2 -> DrasaFen.WISH_CRYSTAL;
            case 3 -> DrasaFen.WISH_HEART;
            default -> throw new IllegalArgumentException("Unknown wish tier");
        });
    }

    /**
     * Wraps one economy attempt. It gathers owner, dimension, x and z, wall-clock milliseconds and
     * a chance function using the world difficulty id, then on a win draws a tier with a second
     * random number.
     */
    private static int roll(Holder h, ServerPlayer player, WishDropEconomy.Source source, BlockPos at, double random) {
        if (h == null || h.failed || h.economy == null) return 0;
        try {
            UUID owner = player.getUUID();
            String dimension = player.level().dimension().identifier().toString();
            long now = System.currentTimeMillis();
            // Read the config once for the whole attempt.
            WishDropEconomy.Config config = h.economy.config();
            int difficulty = player.level().getDifficulty().getId();
            // Worked out from the earned count before this attempt, so a win that makes the count
            // rise still uses the prior starter state.
            boolean starter = config.starter(source, h.economy.earned(owner));
            boolean won = h.economy.roll(owner, source, dimension, at.getX(), at.getZ(), random, now,
                    (earned, attempts) -> WishDropEconomy.chance(config, source, difficulty, earned, attempts));
            return won ? config.tier(source, starter, player.level().getRandom().nextDouble()) : 0;
        } catch (Exception e) {
            fail(h, e);
            return 0;
        }
    }

    /**
     * A failed Holder is never flushed again.
     */
    private static void flush(MinecraftServer server) {
        Holder h = SERVERS.get(server);
        if (h == null || h.failed || h.economy == null) return;
        try { h.economy.flush(); } catch (Exception e) { fail(h, e); }
    }

    /**
     * The error is logged and not rethrown, so the event that caused it finishes without a wish.
     */
    private static void fail(Holder h, Exception e) {
        h.failed = true;
        DrasaFen.LOGGER.error("Wish drops stopped to preserve acquisition history; repair config/state before restarting", e);
    }

    /**
     * Per-player rewards are claimed by player UUID and block position, and shared ones by
     * position only. Only the first claim can lead to a roll, and only with an eligible player as
     * the loot context entity. For example, a second opening of the same chest makes claimChest
     * return false and gives 0.
     */
    private static int containerReward(LootContext context, WishLootPolicy.Reward reward) {
        ServerLevel world = context.getLevel();
        Holder h = SERVERS.get(world.getServer());
        if (h == null || h.failed || h.economy == null || !active(world.getServer()) || DreamTrials.isDreamWorld(world)) return 0;
        Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
        if (origin == null) return 0;
        BlockPos at = BlockPos.containing(origin);
        Entity entity = context.getOptional(LootContextParams.THIS_ENTITY);
        ServerPlayer player = entity instanceof ServerPlayer p && eligible(p) ? p : null;
        if (reward.perPlayer() && player == null) return 0;
        try {
            String dimension = world.dimension().identifier().toString();
            boolean first = reward.perPlayer()
                    ? h.economy.claimVault(player.getUUID(), dimension, at.getX(), at.getY(), at.getZ())
                    : h.economy.claimChest(dimension, at.getX(), at.getY(), at.getZ());
            // For a shared reward the claim is made even with no eligible player, and in that case
            // no roll follows.
            return first && player != null ? roll(h, player, reward.source(), at, context.getRandom().nextDouble()) : 0;
        } catch (Exception e) { fail(h, e); return 0; }
    }
}
