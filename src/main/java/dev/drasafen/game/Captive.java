/*
 * Captive mode ties the overworld border size to the number of distinct eligible advancements
 * earned by anyone on the server: baseSize plus stepSize for each id in the shared team set,
 * capped at 5.9999968E7. Server-wide State is read from a JSON file in the world folder when the
 * server starts and written back at stop, on toggle, and whenever the team set grows. Per-player
 * CaptiveProgress ledgers travel as a JSON string inside player NBT through readPlayer and
 * writePlayer. baseline has to run before completed can count a new award, and beforeGrant and the
 * join hook run it for ledgers that are not initialized. A ledger that fails to parse is kept
 * verbatim and blocks all baseline, award and delivery work for that player.
 */
package dev.drasafen.game;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.CaptiveProgress;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Captive mode: each eligible achievement expands the world border. */
public final class Captive {
    /**
     * Key under which the player's ledger JSON string is stored in player NBT.
     */
    private static final String NBT = "ic_captive_progress";

    /**
     * oldCenterX, oldCenterZ and oldSize hold the border that disabling restores, and positioned
     * records that the center has already been chosen. team holds advancement ids earned by any
     * player. The default oldSize equals the cap used in applyBorder.
     */
    public static final class State {
        public boolean enabled, prepareSpawn; public double centerX, centerZ, baseSize = 5, stepSize = 1, oldCenterX, oldCenterZ, oldSize = 5.9999968E7; public boolean positioned = false; public Set<String> team = new HashSet<>();
    }

    /**
     * Weak keys keep these maps from holding servers or players alive, and SERVER_STOPPED also
     * clears them explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();
    private static final Map<ServerPlayer, CaptiveProgress> PLAYERS = new WeakHashMap<>();
    /**
     * Raw ledger text of players whose ledger failed to parse, kept so writePlayer can store it
     * back unchanged.
     */
    private static final Map<ServerPlayer, String> BROKEN = new WeakHashMap<>();
    public static boolean active(MinecraftServer s) { State v = STATES.get(s); return v != null && v.enabled; }
    private static Path file(MinecraftServer server) { return server.getWorldPath(LevelResource.ROOT).resolve("drasafen/captive.json"); }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(Captive::load);
        ServerLifecycleEvents.SERVER_STOPPING.register(Captive::save);
        // STOPPING saves first, so the state is already on disk when STOPPED drops the map
        // entries.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { PLAYERS.keySet().removeIf(p -> p.level().getServer() == server); BROKEN.keySet().removeIf(p -> p.level().getServer() == server); STATES.remove(server); });
        // baseline runs before deliver, so advancements the player already owned are recorded as
        // baseline rather than handled as new completions.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> { if (active(server)) { baseline(handler.player); deliver(handler.player); status(handler.player.createCommandSourceStack()); } });
        // Respawning creates a new ServerPlayer object, so the ledger and broken marker are moved
        // to it. Both players then share the same CaptiveProgress instance.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> { if (PLAYERS.containsKey(oldPlayer)) PLAYERS.put(newPlayer, PLAYERS.get(oldPlayer)); if (BROKEN.containsKey(oldPlayer)) BROKEN.put(newPlayer, BROKEN.get(oldPlayer)); });
        // Every 40 ticks, which is two seconds at 20 ticks per second, pending rewards are retried
        // for players not inside DreamTrials.
        ServerTickEvents.END_SERVER_TICK.register(server -> { if (active(server) && server.getTickCount() % 40 == 0) for (ServerPlayer p : server.getPlayerList().getPlayers()) if (!DreamTrials.active(p)) deliver(p); });
    }

    /**
     * With no saved file a default, disabled State is used. Validation failures and I/O errors
     * both go to the catch.
     */
    private static void load(MinecraftServer server) {
        try {
            State v = Files.isRegularFile(file(server)) ? Discovery.JSON.fromJson(Files.readString(file(server)), State.class) : new State();
            // NaN passes the size comparisons, so the isFinite checks are what reject it. Any
            // failure lands in the catch, which stores no State, so the mode stays off and the
            // border and saved file are left as they are.
            if (v == null || v.team == null || v.baseSize < 1 || v.stepSize < 0 || !Double.isFinite(v.baseSize) || !Double.isFinite(v.stepSize)) throw new IllegalArgumentException("Invalid Captive world state");
            STATES.put(server, v);
            // On the first enabled load the border is centered on the middle of the spawn block:
            // spawn (10, 64, -3) gives a center of (10.5, -2.5). prepareSpawn runs once, and the
            // flag is cleared and saved so a restart does not build the platform again.
            if (v.enabled) { ServerLevel world = server.overworld(); WorldBorder border = world.getWorldBorder(); if (!v.positioned) { BlockPos spawn = world.getRespawnData().pos(); v.centerX = spawn.getX() + 0.5; v.centerZ = spawn.getZ() + 0.5; v.oldCenterX = border.getCenterX(); v.oldCenterZ = border.getCenterZ(); v.oldSize = border.getSize(); v.positioned = true; } if (v.prepareSpawn) { prepareSpawn(server, v); v.prepareSpawn = false; } applyBorder(server); save(server); }
        } catch (Exception error) { STATES.remove(server); DrasaFen.LOGGER.error("Captive state could not load; mode disabled without changing the border", error); }
    }

    private static void save(MinecraftServer server) {
        State value = STATES.get(server);
        // Nothing is written while the mode has never been enabled or positioned and no file
        // exists yet. Once a file exists, later saves rewrite it so a disabled state also
        // persists.
        if (value == null || (!value.enabled && !value.positioned && !Files.exists(file(server)))) return;
        // A failed write is rethrown rather than logged, so the failure reaches the caller.
        try { Catalog.atomicWrite(file(server), Discovery.JSON.toJson(value)); }
        catch (Exception failure) { throw new IllegalStateException("Could not persist Captive world progress", failure); }
    }

    /**
     * Needs a State entry for the server. For example, baseSize 5, stepSize 1 and 12 team ids give
     * a 17-block border.
     */
    private static void applyBorder(MinecraftServer server) {
        State value = STATES.get(server); WorldBorder border = server.overworld().getWorldBorder();
        border.setCenter(value.centerX, value.centerZ);
        border.setSize(Math.min(5.9999968E7, value.baseSize + value.stepSize * value.team.size()));
    }

    /**
     * Only displayed advancements with a parent count, so tab roots and anything under the
     * recipes/ path are excluded.
     */
    public static boolean eligible(AdvancementHolder a) { return a != null && a.value().display().isPresent() && a.value().parent().isPresent() && !a.id().getPath().startsWith("recipes/"); }
    /**
     * Creates an empty ledger the first time a player is looked up, so callers that only read
     * should check PLAYERS first.
     */
    private static CaptiveProgress progress(ServerPlayer player) { return PLAYERS.computeIfAbsent(player, p -> new CaptiveProgress()); }
    public static void beforeGrant(ServerPlayer player) { if (active(player.level().getServer()) && !progress(player).initialized) baseline(player); }

    /**
     * Collects every eligible advancement the player has finished and passes the list to the
     * ledger. Whatever p.earned then holds is merged into team, and the border and file are
     * updated only when that merge added an id.
     */
    private static void baseline(ServerPlayer player) {
        if (BROKEN.containsKey(player)) return;
        CaptiveProgress p = progress(player); ArrayList<String> owned = new ArrayList<>();
        for (AdvancementHolder a : player.level().getServer().getAdvancements().getAllAdvancements()) if (eligible(a) && player.getAdvancements().getOrStartProgress(a).isDone()) owned.add(a.id().toString());
        p.baseline(owned); State state = STATES.get(player.level().getServer());
        if (state != null && state.enabled && state.team.addAll(p.earned)) { applyBorder(player.level().getServer()); save(player.level().getServer()); }
    }

    /**
     * Exits unless the mode is on, the advancement is eligible, the ledger parsed, and the
     * advancement is actually done.
     */
    public static void completed(ServerPlayer player, AdvancementHolder a) {
        if (!active(player.level().getServer()) || !eligible(a) || BROKEN.containsKey(player)) return;
        if (!player.getAdvancements().getOrStartProgress(a).isDone()) return;
        // A null award ends the call without touching the border or sending a message.
        CaptiveProgress p = progress(player); CaptiveProgress.Award award = p.complete(a.id().toString(), false); if (award == null) return;
        // Player data is saved as soon as the ledger records the award.
        player.level().getServer().getPlayerList().saveAll();
        // add returns false when another player already earned this id, so the border stays the
        // same and the message leaves out the expansion note.
        State state = STATES.get(player.level().getServer()); boolean expanded = state.team.add(a.id().toString());
        if (expanded) { applyBorder(player.level().getServer()); save(player.level().getServer()); }
        deliver(player); NativeApi.message(player, Component.literal("Captive · achievement " + award.ordinal() + (expanded ? " · border expanded" : "")).withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Returns how many items could not be placed. The first pass tops up stacks whose components
     * match a fresh item, so altered stacks are not merged into. The second pass fills empty
     * slots. Example: 70 pending, max stack 64, one stack of 60: the first pass adds 4, then 64 go
     * into one empty slot and 2 into the next.
     */
    private static int insert(ServerPlayer player, Item item, int pending) {
        int left = pending; Inventory inv = player.getInventory();
        for (int i = 0; i < Inventory.INVENTORY_SIZE && left > 0; i++) { ItemStack stack = inv.getItem(i); if (stack.is(item) && stack.getComponents().equals(new ItemStack(item).getComponents())) { int room = Math.max(0, stack.getMaxStackSize() - stack.getCount()); int n = Math.min(left, room); stack.grow(n); left -= n; } }
        for (int i = 0; i < Inventory.INVENTORY_SIZE && left > 0; i++) if (inv.getItem(i).isEmpty()) { int n = Math.min(left, new ItemStack(item).getMaxStackSize()); inv.setItem(i, new ItemStack(item, n)); left -= n; }
        return left;
    }

    public static void deliver(ServerPlayer player) {
        // containsKey is used instead of progress so a player without a ledger does not get one
        // created here.
        if (BROKEN.containsKey(player) || !PLAYERS.containsKey(player) || DreamTrials.active(player)) return;
        CaptiveProgress p = progress(player); int before = p.shards + p.crystals + p.hearts; if (before == 0) return;
        p.shards = insert(player, DrasaFen.WISH_SHARD, p.shards); p.crystals = insert(player, DrasaFen.WISH_CRYSTAL, p.crystals); p.hearts = insert(player, DrasaFen.WISH_HEART, p.hearts);
        // The inventory is marked changed, resynced to the client and saved only when at least one
        // item was placed.
        if (before != p.shards + p.crystals + p.hearts) { player.getInventory().setChanged(); player.containerMenu.sendAllDataToRemote(); player.level().getServer().getPlayerList().saveAll(); }
    }

    public static void readPlayer(ServerPlayer player, ValueInput nbt) {
        // An empty or missing value means the player has no ledger.
        String raw = nbt.getStringOr(NBT, ""); if (raw.isEmpty()) return;
        // Text longer than 60,000 characters is rejected before parsing.
        try { if (raw.length() > 60_000) throw new IllegalArgumentException("Oversized Captive ledger"); CaptiveProgress value = Discovery.JSON.fromJson(raw, CaptiveProgress.class); if (value == null) throw new IllegalArgumentException("Empty Captive ledger"); PLAYERS.put(player, value.checked()); }
        catch (Exception broken) { BROKEN.put(player, raw); DrasaFen.LOGGER.error("Captive player ledger is invalid; retained without issuing duplicate rewards: {}", player.getStringUUID()); }
    }
    public static void writePlayer(ServerPlayer player, ValueOutput nbt) {
        // Players with neither a broken marker nor a ledger write no key.
        if (BROKEN.containsKey(player)) nbt.putString(NBT, BROKEN.get(player)); else if (PLAYERS.containsKey(player)) nbt.putString(NBT, Discovery.JSON.toJson(progress(player)));
    }

    /**
     * Returns 0 when the mode is off and 1 otherwise.
     */
    public static int status(CommandSourceStack source) {
        State state = STATES.get(source.getServer());
        if (state == null || !state.enabled) {
            source.sendSuccess(() -> Component.literal("Captive выключен. Новый мир: кнопка Captive в главном меню."), false);
            return 0;
        }
        ServerPlayer player = source.getPlayer();
        // Calling progress here creates an empty ledger for a player who has none, and writePlayer
        // will later store it.
        int count = player == null ? 0 : progress(player).earned.size();
        int pending = player == null ? 0 : progress(player).shards + progress(player).crystals + progress(player).hearts;
        source.sendSuccess(() -> Component.literal("Captive · achievements: " + count + " · border: " + (int) source.getServer().overworld().getWorldBorder().getSize() + " blocks. Find whole wishes through exploration and combat." + (pending > 0 ? " · legacy rewards awaiting space: " + pending : "")), false);
        return 1;
    }

    /**
     * A request that matches the current state only reports status. Each enable captures the
     * present border as the restore target, but the center is taken from the command source
     * position only if no center was set yet.
     */
    public static int enable(CommandSourceStack source, boolean enabled) {
        MinecraftServer server = source.getServer(); State state = STATES.computeIfAbsent(server, s -> new State());
        if (state.enabled == enabled) return status(source);
        WorldBorder border = server.overworld().getWorldBorder();
        if (enabled) {
            state.oldCenterX = border.getCenterX(); state.oldCenterZ = border.getCenterZ(); state.oldSize = border.getSize();
            if (!state.positioned) { state.centerX = source.getPosition().x; state.centerZ = source.getPosition().z; state.positioned = true; }
            // Every online player is baselined before the border is applied, so advancements they
            // already own count toward the border.
            state.enabled = true; for (ServerPlayer p : server.getPlayerList().getPlayers()) baseline(p); applyBorder(server);
        } else { state.enabled = false; border.setCenter(state.oldCenterX, state.oldCenterZ); border.setSize(state.oldSize); }
        save(server); return status(source);
    }

    /**
     * claim needs a player source, and on and off need gamemaster permission.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> commands() {
        return Commands.literal("captive")
            .executes(c -> status(c.getSource()))
            .then(Commands.literal("claim").executes(c -> { deliver(c.getSource().getPlayerOrException()); return status(c.getSource()); }))
            .then(Commands.literal("on").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).executes(c -> enable(c.getSource(), true)))
            .then(Commands.literal("off").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).executes(c -> enable(c.getSource(), false)));
    }

    private static void prepareSpawn(MinecraftServer server, State state) {
        ServerLevel w = server.overworld(); int x = (int) Math.floor(state.centerX), z = (int) Math.floor(state.centerZ);
        // Surface height ignoring leaves, clamped so the dirt layer two blocks below stays at
        // least two blocks above the minimum height and the build stays below the top.
        int y = w.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); y = Math.min(w.getMaxY() + 1 - 12, Math.max(w.getMinY() + 4, y));
        // Clears a 9 by 9 area seven blocks high and lays grass over dirt beneath it.
        for (int dx=-4; dx<=4; dx++) for (int dz=-4; dz<=4; dz++) { for (int dy=0; dy<7; dy++) w.setBlock(new BlockPos(x+dx,y+dy,z+dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); w.setBlock(new BlockPos(x+dx,y-1,z+dz), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL); w.setBlock(new BlockPos(x+dx,y-2,z+dz), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL); }
        for (int h=0; h<4; h++) w.setBlock(new BlockPos(x+2,y+h,z-2), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        // The 3 by 3 leaf layer sits above the four-block log and is set persistent so it does not
        // decay.
        for (int dx=1; dx<=3; dx++) for (int dz=-3; dz<=-1; dz++) w.setBlock(new BlockPos(x+dx,y+4,z+dz), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), Block.UPDATE_ALL);
        BlockPos chest = new BlockPos(x - 2, y, z - 2); w.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        if (w.getBlockEntity(chest) instanceof ChestBlockEntity box) { box.setItem(0, new ItemStack(Items.APPLE, 8)); box.setItem(1, new ItemStack(Items.OAK_SAPLING, 2)); box.setItem(2, new ItemStack(Items.WHEAT_SEEDS, 4)); box.setItem(3, new ItemStack(Items.WATER_BUCKET)); box.setChanged(); }
        // Respawn is moved to the platform center, and a radius of 0 makes players appear exactly
        // there.
        server.setRespawnData(LevelData.RespawnData.of(w.dimension(), new BlockPos(x,y,z), 0, 0));
        w.getGameRules().set(GameRules.RESPAWN_RADIUS, 0, server);
    }
    /**
     * Only static members are used, so no instance is ever created.
     */
    private Captive() {}
}
