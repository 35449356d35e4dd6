// Stand-in for Minecraft's ClientLevel, written for this mod's calls; not the real thing.
// The client's world. Made over a source level (the integrated server's), it is a view of it: blocks, block
// entities, entities, players and time are read from the source, and setBlock writes through. Made from a
// dimension alone, it keeps its own state like any Level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final Level source;
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); this.source = null; }
    public ClientLevel(Level source) { super(source.dimension(), true); this.source = source; }

    /** The level this one shows, or null. */
    public Level source() { return source; }
    /** Host: the player is hitting the block at pos on that side (vanilla's crack particles are not simulated). */
    public void addBreakingParticles(BlockPos pos, net.minecraft.core.Direction side, BlockState state) {}
    /** Host: the block at pos was destroyed (vanilla's fragment particles are not simulated). */
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {}
    /** Host: a player of this client level (when it has no source). */
    public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }
    public void removePlayer(Player player) { players.remove(player); }

    @Override public List<? extends Player> players() { return source != null ? source.players() : players; }
    @Override public long getGameTime() { return source != null ? source.getGameTime() : gameTime; }
    /** Host: advance time of a level without a source. */
    public void tickTime() { gameTime++; }
    @Override public BlockState getBlockState(BlockPos pos) { return source != null ? source.getBlockState(pos) : super.getBlockState(pos); }
    /**
     * Minecraft's client setBlock changes only the client's own copy and leaves the server's world
     * unchanged, while a view here writes straight into its source.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return source != null ? source.setBlock(pos, state, flags) : super.setBlock(pos, state, flags); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return source != null ? source.getBlockEntity(pos) : super.getBlockEntity(pos); }
    @Override public Entity getEntity(int id) {
        if (source == null) return super.getEntity(id);
        Entity e = source.getEntity(id);
        if (e == null) for (Player p : source.players()) if (p.getId() == id) return p;
        return e;
    }
    @Override public Entity getEntity(UUID uuid) {
        if (source == null) return super.getEntity(uuid);
        Entity e = source.getEntity(uuid);
        return e != null ? e : source.getPlayerByUUID(uuid);
    }
    @Override public Iterable<Entity> getAllEntities() { return source != null ? source.getAllEntities() : super.getAllEntities(); }
    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return source != null ? source.getEntitiesOfClass(type, box, filter) : super.getEntitiesOfClass(type, box, filter);
    }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return source != null ? source.getEntities(except, box, filter) : super.getEntities(except, box, filter);
    }
}
