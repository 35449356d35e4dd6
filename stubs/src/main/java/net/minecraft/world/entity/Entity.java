// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Something in a level: position, rotation, motion, id and UUID, synced data, riders, tags. No physics. */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, noGravity, invulnerable, glowingTag, customNameVisible, shiftKeyDown;
    private RemovalReason removalReason;
    public int tickCount;
    public double fallDistance;
    /** Set when the motion changed in a way clients must be told about. */
    public boolean syncVelocity;
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = type.getDimensions();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public net.minecraft.util.RandomSource getRandom() { return level.getRandom(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }

    // position and motion
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }
    public void snapTo(Vec3 pos) { setPos(pos); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    /** Moves the entity, into another level if need be; players move between the levels' player lists. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (target != level) {
            if (this instanceof net.minecraft.server.level.ServerPlayer player) {
                if (level instanceof ServerLevel old) old.removePlayerImmediately(player, RemovalReason.CHANGED_DIMENSION);
                target.addNewPlayer(player);
            } else {
                if (level != null) level.entityRemoved(this);
                setLevel(target);
                target.addFreshEntity(this);
            }
        }
        // Relatives and resetCamera are ignored, so every coordinate and angle is taken as
        // absolute, and the result is always true. In Minecraft, relative flags offset the
        // matching values from the current ones.
        snapTo(x, y, z, yRot, xRot);
        return true;
    }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    /**
     * partialTick is ignored and the current yaw is returned, where Minecraft blends between the
     * previous tick's rotation and this one.
     */
    public float getViewYRot(float partialTick) { return yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public void setYBodyRot(float rot) {}
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public boolean onGround() { return onGround; }
    /** Moves by the offset; the only collision is landing on top of a block when moving down; on the ground it steps on the block below. */
    public void move(MoverType type, Vec3 offset) {
        // MoverType is ignored here. A zero vertical offset leaves onGround as it was, so sliding
        // off an edge keeps it true; Minecraft recomputes onGround on every move.
        double targetY = position.y + offset.y;
        if (offset.y < 0 && level != null) {
            int x = (int) Math.floor(position.x + offset.x), z = (int) Math.floor(position.z + offset.z);
            for (int y = (int) Math.floor(position.y); y >= (int) Math.floor(targetY); y--) {
                BlockPos pos = new BlockPos(x, y, z);
                double top = y;
                for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) top = Math.max(top, y + box.maxY);
                if (top > y && top <= position.y + 1.0E-7 && top >= targetY) {
                    targetY = top;
                    onGround = true;
                    deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
                    break;
                }
            }
        } else if (offset.y > 0) onGround = false;
        setPos(position.x + offset.x, targetY, position.z + offset.z);
        if (onGround && level != null) {   // moving on a block steps on it
            BlockPos on = BlockPos.containing(position.x, position.y - 0.2, position.z);
            level.getBlockState(on).getBlock().stepOn(level, on, level.getBlockState(on), this);
        }
    }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public Direction getDirection() {
        int i = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (i) { case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST; };
    }
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public float getEyeHeight() { return getDimensions(pose).eyeHeight(); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    /** What the entity looks at within the range: the first block on the line, or a miss. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        // partialTick is ignored: eye position and look direction come from the current tick,
        // where Minecraft interpolates both.
        Vec3 from = getEyePosition();
        return level.clip(new ClipContext(from, from.add(getLookAngle().scale(range)), ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // size
    public EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    public void refreshDimensions() { dimensions = getDimensions(pose); }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return dimensions.makeBoundingBox(position); }
    public Pose getPose() { return pose; }
    /**
     * The box size stays as it was until refreshDimensions is called, whereas in Minecraft a pose
     * change refreshes the dimensions itself.
     */
    public void setPose(Pose pose) { this.pose = pose; }

    // lifecycle
    public void tick() { baseTick(); }
    public void baseTick() {
        tickCount++;
        // Fire only counts down here and never hurts. In Minecraft a burning entity takes fire
        // damage at intervals while it burns.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level != null && getY() < level.getMinY() - 64 && level instanceof ServerLevel server) onBelowWorld(server);
    }
    /** Fell out of the world. */
    protected void onBelowWorld(ServerLevel level) { discard(); }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) level.entityRemoved(this);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean shouldBeSaved() { return !isRemoved() || !removalReason.shouldDestroy(); }

    // name and tags
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public String getScoreboardName() { return getStringUUID(); }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public void setGlowingTag(boolean glowing) { glowingTag = glowing; }
    public void sendSystemMessage(Component message) {}

    // fire, frost, air
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void clearFire() { remainingFireTicks = 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }

    // riding
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public LivingEntity getControllingPassenger() { return null; }
    /**
     * Any other entity is accepted, with none of Minecraft's checks for passenger limits, whether
     * the rider may ride, or riding loops. So two entities can end up riding each other.
     */
    public boolean startRiding(Entity target) {
        if (target == this || target == null || vehicle == target) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        setPos(target.getPassengerRidingPosition(this));
        return true;
    }
    public void stopRiding() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }
    public void ejectPassengers() { for (Entity p : getPassengers()) p.stopRiding(); }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return position.add(0, getBbHeight(), 0); }

    /** Drawn swimming (there is no swimming here). */
    public boolean isVisuallySwimming() { return false; }

    // drops
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // saving: the fields every entity has, then the entity's own (addAdditionalSaveData)
    public void saveWithoutId(ValueOutput output) {
        // The keys and their shapes differ from Minecraft's save. Position and rotation are
        // separate fields rather than Pos and Rotation lists, and the UUID is a string. The name
        // is saved as plain text, so its formatting is lost. No motion, air or ground state is
        // written.
        output.putDouble("X", getX()); output.putDouble("Y", getY()); output.putDouble("Z", getZ());
        output.putFloat("Yaw", yRot); output.putFloat("Pitch", xRot);
        output.putString("UUID", uuid.toString());
        output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(tags));
        if (customName != null) output.putString("CustomName", customName.getString());
        output.putBoolean("NoGravity", noGravity); output.putBoolean("Invulnerable", invulnerable);
        output.putInt("Fire", remainingFireTicks);
        addAdditionalSaveData(output);
    }
    public void load(ValueInput input) {
        snapTo(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0), input.getFloatOr("Yaw", 0), input.getFloatOr("Pitch", 0));
        uuid = UUID.fromString(input.getStringOr("UUID", uuid.toString()));
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(tags::addAll);
        String name = input.getStringOr("CustomName", "");
        if (!name.isEmpty()) customName = Component.literal(name);
        noGravity = input.getBooleanOr("NoGravity", false); invulnerable = input.getBooleanOr("Invulnerable", false);
        remainingFireTicks = input.getIntOr("Fire", 0);
        readAdditionalSaveData(input);
    }
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + position + "]"; }
}
