// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

/** A level on the server: its players, chunk source, game rules, saved data and spawn. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    private final Path folder;   // the level's folder (its data folder's parent): chunks.snbt holds its blocks and entities
    private LevelData.RespawnData respawnData;
    private long dayTime;

    /** dataFolder may be null: saved data then stays in memory. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(generator);
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.folder = dataFolder == null ? null : dataFolder.getParent();
        this.respawnData = LevelData.RespawnData.of(dimension, net.minecraft.core.BlockPos.ZERO, 0, 0);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public GameRules getGameRules() { return gameRules; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    public void setRespawnData(LevelData.RespawnData data) { respawnData = data; }
    public long getDefaultClockTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    /**
     * This is always true, while Minecraft's answers whether that chunk is loaded.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    /** Every chunk exists here; asking for one (to load it) does nothing. */
    public void getChunk(int chunkX, int chunkZ) {}

    // players
    @Override public List<ServerPlayer> players() { return List.copyOf(players); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { return players.stream().filter(filter).toList(); }
    /** A player joining this level (log in, respawn, change of dimension). */
    public void addNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        player.setLevel(this);
        players.add(player);
        entityAdded(player);
    }
    /**
     * This only drops the player from the list and ignores the reason, while Minecraft's removes
     * the player entity with that reason, so it is marked removed.
     */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { players.remove(player); }

    // saving: the saved data, then the blocks, block entities and entities with the level's time, spawn and rules
    public boolean hasSave() { return folder != null && java.nio.file.Files.isRegularFile(folder.resolve("chunks.snbt")); }
    public void save() {
        dataStorage.saveAndJoin();
        if (folder == null) return;
        net.minecraft.nbt.CompoundTag tag = saveContents();
        tag.putLong("Time", gameTime); tag.putLong("DayTime", dayTime);
        tag.putString("SpawnDimension", respawnData.dimension().identifier().toString());
        tag.putInt("SpawnX", respawnData.pos().getX()); tag.putInt("SpawnY", respawnData.pos().getY()); tag.putInt("SpawnZ", respawnData.pos().getZ());
        tag.putFloat("SpawnYaw", respawnData.yaw()); tag.putFloat("SpawnPitch", respawnData.pitch());
        tag.putInt(GameRules.RESPAWN_RADIUS.id(), gameRules.get(GameRules.RESPAWN_RADIUS));
        try {
            java.nio.file.Files.createDirectories(folder);
            java.nio.file.Files.writeString(folder.resolve("chunks.snbt"), tag.toString());
        } catch (java.io.IOException e) { org.slf4j.LoggerFactory.getLogger("ServerLevel").warn("Could not save {}", dimension().identifier(), e); }
    }
    /** Reads back what save() wrote, if anything. */
    public void load() {
        if (!hasSave()) return;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.TagParser.parseCompoundFully(java.nio.file.Files.readString(folder.resolve("chunks.snbt")));
            gameTime = tag.getLongOr("Time", 0); dayTime = tag.getLongOr("DayTime", 0);
            respawnData = LevelData.RespawnData.of(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.parse(tag.getStringOr("SpawnDimension", "minecraft:overworld"))),
                    new net.minecraft.core.BlockPos(tag.getIntOr("SpawnX", 0), tag.getIntOr("SpawnY", 64), tag.getIntOr("SpawnZ", 0)), tag.getFloatOr("SpawnYaw", 0), tag.getFloatOr("SpawnPitch", 0));
            gameRules.set(GameRules.RESPAWN_RADIUS, tag.getIntOr(GameRules.RESPAWN_RADIUS.id(), GameRules.RESPAWN_RADIUS.defaultValue()), server);
            loadContents(tag);
        } catch (java.io.IOException | com.mojang.brigadier.exceptions.CommandSyntaxException e) { org.slf4j.LoggerFactory.getLogger("ServerLevel").warn("Could not load {}", dimension().identifier(), e); }
    }

    /** Particles are for clients; the count is what would have been sent. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return count; }
    /**
     * This is true whenever the player is in this level, with no distance check, while Minecraft's
     * sends only within a range of the player, wider when forced.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, boolean alwaysShow, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) { return player.level() == this; }

    /**
     * This does nothing, while Minecraft's sends the sound to the players near the position,
     * except the given entity.
     */
    public void playSeededSound(net.minecraft.world.entity.Entity except, double x, double y, double z, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, long seed) {}

    /** Called when a living entity in this level has died. */
    public void livingDied(LivingEntity entity, DamageSource source) {
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, source);
    }
    /** Fabric's ENTITY_LOAD for every entity joining this level. */
    @Override protected void entityAdded(Entity entity) {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    @Override public void tickNonPassenger(Entity entity) { super.tickNonPassenger(entity); }
    /** One game tick: time, entities, players, ticking block entities. */
    public void tick(BooleanSupplier haveTime) {
        dayTime++;
        tickContents();
        for (ServerPlayer p : List.copyOf(players)) if (!p.isRemoved()) tickNonPassenger(p);   // players too go through the level's entity tick
    }
}
