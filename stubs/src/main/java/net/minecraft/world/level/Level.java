// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A world: the block states set in it (everything else is air), block entities and entities.
 * No generation, lighting or physics; rays walk the blocks in small steps.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.clientSide = clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DamageSources damageSources() { return damageSources; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    /**
     * Minecraft also weighs the day time, the chunk's inhabited time and the moon; here only the
     * difficulty's ordinal counts.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, difficulty.ordinal() * 1.5f); }

    // height
    public int getMinY() { return -64; }
    /**
     * Both are fixed for every dimension here, while in Minecraft the dimension type sets them, so
     * the Nether spans y 0 to 255.
     */
    public int getHeight() { return 384; }
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public boolean isInWorldBounds(BlockPos pos) {
        // This admits an x or z of exactly 30,000,000, which Minecraft's horizontal bound
        // excludes.
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY() && Math.abs(pos.getX()) <= 30_000_000 && Math.abs(pos.getZ()) <= 30_000_000;
    }
    /**
     * This is true for every in-bounds position, while Minecraft's only asks whether the chunk
     * under x and z is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return isInWorldBounds(pos); }
    /** One above the highest non-air block of the column, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so every type counts any non-air block.
        int top = getMinY();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == x && p.getZ() == z && !e.getValue().isAir() && p.getY() + 1 > top) top = p.getY() + 1;
        }
        return top;
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    // blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        // Positions above or below the world also give plain air, where Minecraft gives void air.
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    private final Map<ChunkPos, net.minecraft.world.level.chunk.LevelChunk> chunks = new java.util.concurrent.ConcurrentHashMap<>();
    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return chunks.computeIfAbsent(new ChunkPos(pos), p -> new net.minecraft.world.level.chunk.LevelChunk(this, p));
    }
    /** Sets the state through its chunk; a new block removes the old block entity and, if it has one, makes its own. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        if (getChunkAt(pos).setBlockState(pos, state, flags) == null) return false;
        // Only neighbour-changed calls follow, and UPDATE_CLIENTS is not read; Minecraft also
        // updates neighbours' shapes, relights and sends the change to clients.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }
    /** The chunk's write (LevelChunk.setBlockState): the state replaced, or null when unchanged. */
    public BlockState storeBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return null;
        BlockEntity oldEntity = blockEntities.get(pos);
        if (oldEntity != null && old.getBlock() != state.getBlock()) {
            oldEntity.preRemoveSideEffects(pos, old);
            oldEntity.setRemoved();
            blockEntities.remove(pos);
        }
        // Minecraft's chunk write also calls the new state's onPlace; none is made here.
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity current = blockEntities.get(pos);
        if (current != null) current.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        return old;
    }
    /**
     * This always leaves air and ignores movedByPiston, while Minecraft leaves the block's fluid,
     * so a waterlogged block becomes water.
     */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }
    public List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }
    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        // Neighbours are called at once in Direction.values() order and air is skipped; Minecraft
        // queues the calls in the order west, east, down, up, north, south.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState state = getBlockState(n);
            if (!state.isAir()) state.getBlock().neighborChangedFrom(state, this, n, source, new Orientation(d), false);
        }
    }
    /**
     * This calls all six neighbours, while Minecraft's only reaches comparators beside the block,
     * and also those one solid block further.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block source) { updateNeighborsAt(pos, source); }
    /** Clients would get the change; there are none here. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    /**
     * The first block whose shape of the asked kind (the outline for OUTLINE, else the collision shape) the ray meets, or a
     * miss at the ray's end: the blocks along the ray in turn, each box of the shape met where the ray enters it.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), dir = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z), sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double dx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dir.x), dy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dir.y), dz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dir.z);
        double tx = sx == 0 ? Double.MAX_VALUE : dx * (sx > 0 ? x + 1 - from.x : from.x - x), ty = sy == 0 ? Double.MAX_VALUE : dy * (sy > 0 ? y + 1 - from.y : from.y - y),
                tz = sz == 0 ? Double.MAX_VALUE : dz * (sz > 0 ? z + 1 - from.z : from.z - z);
        // After 4096 blocks the walk ends with a miss even if the ray goes on; Minecraft's
        // traversal has no such cap.
        for (int n = 0; n < 4096; n++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                // The fluid mode is never read, and every mode except OUTLINE takes the collision
                // shape; Minecraft uses the visual shape for VISUAL and can also hit fluids.
                net.minecraft.world.phys.shapes.VoxelShape shape = context.block() == ClipContext.Block.OUTLINE ? state.getShape(this, pos) : state.getCollisionShape(this, pos);
                double best = Double.MAX_VALUE;
                Direction side = null;
                for (AABB box : shape.toAabbs()) {
                    double[] lo = {pos.getX() + box.minX, pos.getY() + box.minY, pos.getZ() + box.minZ}, hi = {pos.getX() + box.maxX, pos.getY() + box.maxY, pos.getZ() + box.maxZ};
                    double[] o = {from.x, from.y, from.z}, d = {dir.x, dir.y, dir.z};
                    double enter = 0, exit = 1;
                    int axis = -1;
                    for (int a = 0; a < 3 && enter <= exit; a++) {
                        if (d[a] == 0) { if (o[a] < lo[a] || o[a] > hi[a]) enter = 2; continue; }
                        double t0 = ((d[a] > 0 ? lo[a] : hi[a]) - o[a]) / d[a], t1 = ((d[a] > 0 ? hi[a] : lo[a]) - o[a]) / d[a];
                        if (t0 > enter) { enter = t0; axis = a; }
                        exit = Math.min(exit, t1);
                    }
                    if (enter <= exit && enter < best) {
                        best = enter;
                        side = axis == 0 ? (d[0] > 0 ? Direction.WEST : Direction.EAST) : axis == 1 ? (d[1] > 0 ? Direction.DOWN : Direction.UP)
                                : axis == 2 ? (d[2] > 0 ? Direction.NORTH : Direction.SOUTH) : face(null, pos, dir);
                    }
                }
                if (side != null) return new BlockHitResult(from.add(dir.scale(best)), side, pos, false);
            }
            double next = Math.min(tx, Math.min(ty, tz));
            if (next > 1) break;
            if (next == tx) { x += sx; tx += dx; } else if (next == ty) { y += sy; ty += dy; } else { z += sz; tz += dz; }
        }
        // Minecraft's miss faces back toward the ray's start; this one always faces UP.
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }
    private static Direction face(BlockPos from, BlockPos to, Vec3 dir) {
        if (from != null) for (Direction d : Direction.values()) if (to.relative(d).equals(from)) return d;
        double ax = Math.abs(dir.x), ay = Math.abs(dir.y), az = Math.abs(dir.z);
        if (ay >= ax && ay >= az) return dir.y > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return dir.x > 0 ? Direction.WEST : Direction.EAST;
        return dir.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
    /** No block's collision shape and no other entity's box overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks are tested and the entity argument is not read; Minecraft's test also covers
        // entities with hard collision shapes and the world border.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    for (AABB b : state.getCollisionShape(this, pos).toAabbs())
                        if (new AABB(b.minX + x, b.minY + y, b.minZ + z, b.maxX + x, b.maxY + y, b.maxZ + z).intersects(box)) return false;
                }
        return true;
    }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    // entities
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getId()) || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entityAdded(entity);
        return true;
    }
    /** Called when an entity joined this level. */
    protected void entityAdded(Entity entity) {}
    /** Called by an entity when it is removed; it leaves the level. */
    public void entityRemoved(Entity entity) {
        if (entities.get(entity.getId()) == entity) entities.remove(entity.getId());
        if (entitiesByUuid.get(entity.getUUID()) == entity) entitiesByUuid.remove(entity.getUUID());
    }
    public Entity getEntity(int id) { return entities.get(id); }
    public Entity getEntity(UUID uuid) { return entitiesByUuid.get(uuid); }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }
    public abstract List<? extends Player> players();
    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntitiesAndPlayers())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntitiesAndPlayers())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    private List<Entity> allEntitiesAndPlayers() {
        List<Entity> all = new ArrayList<>(entities.values());
        for (Player p : players()) if (!all.contains(p)) all.add(p);
        return all;
    }

    // effects nobody sees here
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}

    // saving, as chunks are saved: the blocks set, the block entities' data and the entities' save data (not players')
    public CompoundTag saveContents() {
        CompoundTag tag = new CompoundTag();
        ListTag blockList = new ListTag(), blockEntityList = new ListTag(), entityList = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag b = at(pos), properties = new CompoundTag();
            b.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            state.getValues().forEach((p, v) -> properties.putString(p.getName(), name(p, v)));
            b.put("Properties", properties);
            blockList.add(b);
        });
        blockEntities.forEach((pos, be) -> { CompoundTag b = at(pos); b.put("Data", be.saveWithoutMetadata(registryAccess())); blockEntityList.add(b); });
        for (Entity e : entities.values()) {
            var type = BuiltInRegistries.ENTITY_TYPE.getResourceKey(e.getType());
            if (e.isRemoved() || !e.shouldBeSaved() || type.isEmpty()) continue;
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
            output.putString("id", type.get().identifier().toString());
            e.saveWithoutId(output);
            entityList.add(output.buildResult());
        }
        tag.put("Blocks", blockList); tag.put("BlockEntities", blockEntityList); tag.put("Entities", entityList);
        return tag;
    }
    /** Puts back what saveContents wrote, as chunks load: no block updates; each entity through its type and load. */
    public void loadContents(CompoundTag tag) {
        for (Tag t : tag.getListOrEmpty("Blocks")) {
            CompoundTag b = t.asCompound().orElseThrow();
            Identifier id = Identifier.parse(b.getStringOr("Name", "minecraft:air"));
            if (!BuiltInRegistries.BLOCK.containsKey(id)) continue;
            BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
            CompoundTag properties = b.getCompoundOrEmpty("Properties");
            for (String name : properties.keySet()) state = with(state, name, properties.getStringOr(name, ""));
            storeBlockState(pos(b), state);
        }
        for (Tag t : tag.getListOrEmpty("BlockEntities")) {
            CompoundTag b = t.asCompound().orElseThrow();
            BlockEntity be = blockEntities.get(pos(b));
            if (be != null) be.loadWithComponents(b.getCompoundOrEmpty("Data"), registryAccess());
        }
        for (Tag t : tag.getListOrEmpty("Entities")) {
            CompoundTag e = t.asCompound().orElseThrow();
            Identifier id = Identifier.parse(e.getStringOr("id", "minecraft:pig"));
            Entity entity = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.getValue(id).create(this, EntitySpawnReason.LOAD) : null;
            if (entity == null) continue;
            try { entity.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), e)); addFreshEntity(entity); }
            catch (RuntimeException bad) { org.slf4j.LoggerFactory.getLogger("Level").warn("Could not load a saved {}", id, bad); }
        }
    }
    private static CompoundTag at(BlockPos pos) { CompoundTag t = new CompoundTag(); t.putInt("X", pos.getX()); t.putInt("Y", pos.getY()); t.putInt("Z", pos.getZ()); return t; }
    private static BlockPos pos(CompoundTag t) { return new BlockPos(t.getIntOr("X", 0), t.getIntOr("Y", 0), t.getIntOr("Z", 0)); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, String name, String value) {
        Property p = state.getBlock().getStateDefinition().getProperty(name);
        Optional<Comparable> v = p == null ? Optional.empty() : p.getValue(value);
        return v.isPresent() ? state.setValue(p, v.get()) : state;
    }

    /** One game tick: entities and ticking block entities. */
    protected void tickContents() {
        gameTime++;
        // Riders are skipped here and tickNonPassenger only calls tick, so passengers never tick;
        // Minecraft ticks them after their vehicle.
        for (Entity e : List.copyOf(entities.values())) if (!e.isRemoved() && !e.isPassenger()) tickNonPassenger(e);
        for (BlockEntity be : List.copyOf(blockEntities.values())) if (!be.isRemoved()) tickBlockEntity(be);
    }
    /** One entity's tick (riders are not ticked on their own). */
    public void tickNonPassenger(Entity entity) { entity.tick(); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        BlockState state = getBlockState(be.getBlockPos());
        if (state.getBlock() instanceof EntityBlock block) {
            var ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }
}
