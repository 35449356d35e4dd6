/*
 * Implements a placeable block whose behaviour, shape, light and inventory come from a Discovery
 * stored in its block entity, Data. Placement copies the discovery, script state and placer UUID
 * from the item into Data. It then unpacks the inventory from the "_ic_inventory" key, and asStack
 * packs it back into that key when the block drops or is picked. Block state holds only coarse
 * properties (light, form, facing, power, sensor and switched flags), while outlines are rebuilt
 * from the discovery's art parts. A server-side ticker refreshes the discovery from LivePrograms,
 * runs tick scripts and drives the proximity sensor, and use, step, neighbour and break events
 * hand off to ScriptRuntime or JavaRuntime.
 */
package dev.drasafen.game;

import com.mojang.serialization.MapCodec;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.BlockTraits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.LivePrograms;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A placeable block carrying the discovery as block-entity data. */
public class DiscoveryBlock extends BaseEntityBlock {
    public static final MapCodec<DiscoveryBlock> CODEC = simpleCodec(DiscoveryBlock::new);
    /**
     * Base light level from 0 to 15; luminance can still report 0 instead while a switched block
     * is unpowered.
     */
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);
    /** 0 solid, 1 slab, 2 pillar: selects the collision and selection shape. */
    public static final IntegerProperty FORM = IntegerProperty.create("form", 0, 2);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public DiscoveryBlock(Properties settings) {
        // dynamicShape is needed because outline and collision depend on block-entity data, not
        // only on the state, so shapes must not be cached per state.
        super(settings.dynamicShape());
        // Every property needs a default; a block placed without a discovery keeps exactly these
        // values, since getStateForPlacement then returns the default state.
        registerDefaultState(stateDefinition.any()
                .setValue(LIGHT, 0).setValue(FORM, 0).setValue(POWERED, false)
                .setValue(FACING, net.minecraft.core.Direction.NORTH)
                .setValue(SENSOR, false).setValue(SWITCHED, false));
    }

    /** A switchable block gives no light while it is unpowered. */
    public static int luminance(BlockState state) {
        // Example: SWITCHED true, POWERED false and LIGHT 12 give 0; once powered the same state
        // gives 12; with SWITCHED false the result is always LIGHT.
        return state.getValue(SWITCHED) && !state.getValue(POWERED) ? 0 : state.getValue(LIGHT);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction>
            FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** proximity sensing drives POWERED */
    public static final BooleanProperty SENSOR = BooleanProperty.create("sensor");
    /** light follows POWERED (set for "pulse" and "sensor" discoveries) */
    public static final BooleanProperty SWITCHED = BooleanProperty.create("switched");

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All six properties must be registered here for setValue on them to work, including
        // FACING, SENSOR and SWITCHED declared above this method.
        builder.add(LIGHT, FORM, POWERED, FACING, SENSOR, SWITCHED);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Data(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server gets a ticker, and only when the type matches DrasaFen.DISCOVERY_BE;
        // sense then handles program refresh, tick scripts and sensing.
        return world.isClientSide() ? null
                : createTickerHelper(type, DrasaFen.DISCOVERY_BE,
                (level, pos, st, be) -> Data.sense(level, pos, st, be));
    }

    /** Uses the discovery's block traits when it has any. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter world, BlockPos pos) {
        // BlockPhysics.at looks up traits for this position; on null the vanilla break speed from
        // the block properties applies, otherwise BlockPhysics.delta computes it from the traits
        // and the player.
        BlockTraits traits = BlockPhysics.at(world, pos);
        return traits == null ? super.getDestroyProgress(state, player, world, pos)
                : BlockPhysics.delta(traits, player);
    }

    /** The block draws no model of its own. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Without a discovery on the held stack the plain default state is used: facing north,
        // light 0 and all flags off.
        Discovery d = Stacks.definition(ctx.getItemInHand());
        if (d == null) return defaultBlockState();
        // FACING is the opposite of the placer's horizontal direction, so the block's north side
        // faces the player. LIGHT prefers the traits' luminance, else 12 for a "light" discovery,
        // else 0. For example a "sensor" discovery gets SENSOR and SWITCHED both true and so
        // starts dark until powered.
        return defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(SENSOR, d.has("sensor"))
                .setValue(SWITCHED, d.has("pulse") || d.has("sensor"))
                .setValue(LIGHT, d.blockTraits() != null ? d.blockTraits().luminance()
                        : d.has("light") ? 12 : 0)
                // the discovery's shape selects the slab or pillar form
                .setValue(FORM, d.shape().equals("slab") ? 1 : d.shape().equals("pillar") ? 2 : 0);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // A discovery with art uses the outline built from its parts and cached in Data; otherwise
        // FORM picks a full cube, a lower half slab 8 pixels high, or a centred pillar 8 pixels
        // wide.
        if (world.getBlockEntity(pos) instanceof Data data && data.discovery != null
                && data.discovery.art() != null)
            return data.outline(state.getValue(FACING));
        return switch (state.getValue(FORM)) {
            case 1 -> Block.box(0, 0, 0, 16, 8, 16);
            case 2 -> Block.box(4, 0, 4, 12, 16, 12);
            default -> Shapes.block();
        };
    }

    /** Model discoveries collide only with their box parts. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // Only art flagged as a model uses the box-only solid shape; other art collides with its
        // full outline, and blocks without art with their FORM shape.
        if (world.getBlockEntity(pos) instanceof Data data && data.discovery != null
                && data.discovery.art() != null && data.discovery.art().model())
            return data.solid(state.getValue(FACING));
        return getShape(state, world, pos, ctx);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState playerWillDestroy(
            net.minecraft.world.level.Level world, BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.entity.player.Player player) {
        // Without a block drop to carry them, the contents spill out.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof Data data
                && data.discovery != null
                && (player.isCreative()
                || !BlockPhysics.canHarvest(data.discovery.blockTraits(), player.getMainHandItem()))) {
            // Spilling happens in creative, where no drop is made, and when
            // BlockPhysics.canHarvest rejects the held item; in other cases the drop from getDrops
            // carries the contents inside the item. Clearing afterwards keeps the spilled items
            // out of any stack later built from this block entity.
            net.minecraft.world.Containers.dropContents(world, pos, data);
            data.clearContent();
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        Discovery d = Stacks.definition(stack);
        if (d != null && world.getBlockEntity(pos) instanceof Data data) {
            // The block entity takes over the held item's discovery only when the stack has one.
            data.discovery = d;
            // The copy keeps the block's script state apart from the item's tag. scriptState must
            // be set before restoreInventory, which moves the inventory out of its "_ic_inventory"
            // key into contents.
            data.scriptState = ScriptRuntime.state(stack).copy();
            // An empty placedBy makes behaviorOwner return null and stops the throttled tick
            // scripts in sense.
            data.placedBy = placer == null ? "" : placer.getStringUUID();
            data.restoreInventory();
            data.setChanged();
            // Pushes the new block-entity data to clients, which need the discovery to build
            // shapes.
            world.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
        // on_place runs only for a server player placer and a discovery with a program, after Data
        // has been filled in.
        if (d != null && d.program() != null && placer instanceof ServerPlayer sp
                && world.getBlockEntity(pos) instanceof Data blockData)
            ScriptRuntime.block("on_place", blockData, sp);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        BlockEntity be = builder.getOptionalParameter(
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY);
        // Without a Data block entity carrying a discovery nothing drops; otherwise the single
        // drop is asStack, with inventory and script state inside it.
        return be instanceof Data data && data.discovery != null
                ? List.of(data.asStack()) : List.of();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader world, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block falls back to the generic "block" item when no discovery is present.
        return world.getBlockEntity(pos) instanceof Data data && data.discovery != null
                ? data.asStack() : new ItemStack(DrasaFen.ITEMS.get("block"));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (world.getBlockEntity(pos) instanceof Data data && data.discovery != null
                && data.discovery.program() != null) {
            // The client reports success without running anything; scripts run only on the server.
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // Programs with API version 2 respond to any player; other programs only to the player
            // whose UUID matches placedBy. A non-owner falls through to the pulse check, and an
            // on_use result of false returns PASS.
            boolean owner = data.discovery.program().apiVersion() == 2
                    || player.getStringUUID().equals(data.placedBy);
            if (owner)
                return ScriptRuntime.block("on_use", data, (ServerPlayer) player)
                        ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        // "pulse" traits: the block toggles its power state like a lever.
        if (world.getBlockEntity(pos) instanceof Data data && data.discovery != null
                && data.discovery.has("pulse")) {
            if (!world.isClientSide()) {
                // cycle flips POWERED, and updateNeighborsAt makes adjacent redstone see the new
                // signal; luminance follows it too for switched blocks.
                world.setBlock(pos, state.cycle(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED), Block.UPDATE_ALL);
                world.updateNeighborsAt(pos, this);
            }
            // Both sides return SUCCESS for a pulse block, so the client shows the interaction
            // while only the server changes the state.
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** The block outputs full redstone power while POWERED. */
    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter world, BlockPos pos, net.minecraft.core.Direction dir) {
        // The signal is 15 on every side while POWERED and 0 otherwise; the direction is ignored.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos, Block source,
                                   net.minecraft.world.level.redstone.Orientation location,
                                   boolean notify) {
        // Only API version 2 programs get neighbour events; the owner passed is null when the
        // placer is offline or placedBy is not a UUID.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof Data data
                && data.javaBehavior()) {
            BehaviorContext c = ScriptRuntime.blockContext("on_neighbor", data, data.behaviorOwner());
            c.pos = pos;
            dev.drasafen.runtime.JavaRuntime.invoke(data, c);
            // Marked dirty so that whatever the behaviour did to Data is saved.
            data.setChanged();
        }
        super.neighborChanged(state, world, pos, source, location, notify);
    }

    /** Frost and snare discoveries slow whatever steps on them. */
    @Override
    public void stepOn(Level world, BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
        if (!world.isClientSide() && entity instanceof LivingEntity living
                && world.getBlockEntity(pos) instanceof Data data && data.discovery != null) {
            if (data.discovery.has("frost"))
                living.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 30, 0));
            // Snare fires at most once per 60 ticks: lastTriggered starts at -60, so a first step
            // at game time 0 passes (0 - (-60) = 60), and the next can fire at time 60. It gives
            // Slowness II for 80 ticks.
            if (data.discovery.has("snare") && world.getGameTime() - data.lastTriggered >= 60) {
                living.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 80, 1));
                data.lastTriggered = world.getGameTime();
                // A null player argument plays the click to all nearby players, including the one
                // stepping.
                world.playSound(null, pos, net.minecraft.sounds.SoundEvents.TRIPWIRE_CLICK_ON,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.8f);
            }
        }
        // Separately from the traits above, API version 2 programs also receive on_step, with the
        // stepping entity as context.other.
        if (!world.isClientSide() && world.getBlockEntity(pos) instanceof Data data && data.javaBehavior()) {
            BehaviorContext context = ScriptRuntime.blockContext("on_step", data, data.behaviorOwner());
            context.other = entity;
            dev.drasafen.runtime.JavaRuntime.invoke(data, context);
            data.setChanged();
        }
        super.stepOn(world, pos, state, entity);
    }

    /**
     * Holds the discovery, placer UUID, script state and a 27-slot inventory exposed as a sided
     * container; it also keeps the runtime module object for BehaviorHost and caches the rotated
     * outline.
     */
    public static class Data extends BlockEntity implements WorldlyContainer, BehaviorHost {
        /**
         * Opaque module object read and set only through the BehaviorHost accessors; it is not
         * saved.
         */
        private Object javaModule;

        @Override
        public Object drasafen$getModule() { return javaModule; }

        @Override
        public void drasafen$setModule(Object module) { javaModule = module; }
        /**
         * Null until setPlacedBy or loading fills it, so callers check it before use.
         */
        public Discovery discovery;
        public String placedBy = "";
        /** game time of the last snare trigger */
        private long lastTriggered = -60;
        /** outline cache, keyed by discovery identity and facing */
        private Discovery shapeSource;
        /**
         * Facing and shape of the cached outline; a null outline forces a rebuild.
         */
        private net.minecraft.core.Direction shapeFacing;
        private VoxelShape outline;
        /** Script state; while the block is an item it also carries the inventory as "_ic_inventory". */
        public CompoundTag scriptState = new CompoundTag();
        /**
         * Fixed at 27 slots; the container methods below wrap it so that changes mark the entity
         * dirty.
         */
        private final net.minecraft.world.SimpleContainer contents =
                new net.minecraft.world.SimpleContainer(27);

        /**
         * The caller must make sure discovery and its art are non-null, as getShape checks before
         * calling.
         */
        public VoxelShape outline(net.minecraft.core.Direction facing) {
            // Rebuilds when the discovery object changes (by identity, not equality), when the
            // facing changes, or when nothing is cached yet.
            if (discovery != shapeSource || shapeFacing != facing || outline == null) {
                shapeSource = discovery;
                shapeFacing = facing;
                VoxelShape out = Shapes.empty();
                // Part coordinates are in sixteenths of a block, as Block.box takes them; a part
                // at x 2 with w 4 spans pixels 2 to 6.
                for (VisualDesign.Part part : discovery.art().parts())
                    out = Shapes.or(out, Block.box(
                            part.x(), part.y(), part.z(),
                            part.x() + part.w(), part.y() + part.h(), part.z() + part.d()));
                // Art with no parts falls back to a full cube so the block still has an outline to
                // aim at.
                if (out.isEmpty()) out = Shapes.block();
                outline = rotate(out, facing);
            }
            return outline;
        }

        /** "box" pieces are physical; other primitives are deliberately ghostly. */
        public VoxelShape solid(net.minecraft.core.Direction facing) {
            // Unlike outline, this is rebuilt on every call and can stay empty, leaving no
            // collision at all when there are no box parts.
            VoxelShape out = Shapes.empty();
            for (VisualDesign.Part p : discovery.art().parts())
                if ("box".equals(p.primitive()))
                    out = Shapes.or(out, Block.box(p.x(), p.y(), p.z(),
                            p.x() + p.w(), p.y() + p.h(), p.z() + p.d()));
            return rotate(out, facing);
        }

        /** Rotates a north-facing shape to the given facing. */
        private static VoxelShape rotate(VoxelShape shape, net.minecraft.core.Direction facing) {
            // North is the frame that art parts are written in, so it needs no change.
            if (facing == net.minecraft.core.Direction.NORTH) return shape;
            // A one-element array lets the lambda accumulate, since a lambda cannot reassign a
            // local.
            VoxelShape out[] = {Shapes.empty()};
            // forAllBoxes reports each box in block units from 0 to 1.
            shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
                VoxelShape r = switch (facing) {
                    // East is a quarter turn: x becomes 1 - z and z becomes x. A north-side box
                    // with z from 0 to 0.25 ends up with x from 0.75 to 1, on the east side.
                    case EAST -> Shapes.box(1 - z1, y0, x0, 1 - z0, y1, x1);
                    // South mirrors both x and z; west maps x to z and z to 1 - x.
                    case SOUTH -> Shapes.box(1 - x1, y0, 1 - z1, 1 - x0, y1, 1 - z0);
                    case WEST -> Shapes.box(z0, y0, 1 - x1, z1, y1, 1 - x0);
                    // The default leaves boxes unchanged for facings not listed, which covers up
                    // and down.
                    default -> Shapes.box(x0, y0, z0, x1, y1, z1);
                };
                out[0] = Shapes.or(out[0], r);
            });
            return out[0];
        }

        public Data(BlockPos pos, BlockState state) {
            super(DrasaFen.DISCOVERY_BE, pos, state);
        }

        public boolean javaBehavior() {
            // True only for programs with API version 2; these get tick, neighbour, step and break
            // events, even with a null owner.
            return discovery != null && discovery.program() != null
                    && discovery.program().apiVersion() == 2;
        }

        public ServerPlayer behaviorOwner() {
            try {
                // Returns the placer only when that player is present in this level as a
                // ServerPlayer; a placedBy that is not a UUID makes UUID.fromString throw and
                // yields null.
                return getLevel().getPlayerByUUID(java.util.UUID.fromString(placedBy)) instanceof ServerPlayer player
                        ? player : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override public int getContainerSize() { return contents.getContainerSize(); }
        @Override public boolean isEmpty() { return contents.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return contents.getItem(slot); }
        /**
         * Each mutating method marks the entity dirty so the inventory is saved.
         */
        @Override public ItemStack removeItem(int slot, int count) { var stack = contents.removeItem(slot, count); setChanged(); return stack; }
        @Override public ItemStack removeItemNoUpdate(int slot) { var stack = contents.removeItemNoUpdate(slot); setChanged(); return stack; }
        @Override public void setItem(int slot, ItemStack stack) { contents.setItem(slot, stack); setChanged(); }
        @Override public void clearContent() { contents.clearContent(); setChanged(); }
        @Override public boolean canPlaceItem(int slot, ItemStack stack) {
            // Insertion rules come from ProcessorInventoryPolicy, evaluated against the script
            // state.
            return ProcessorInventoryPolicy.canInsert(scriptState, getContainerSize(), slot, stack);
        }
        @Override public int[] getSlotsForFace(net.minecraft.core.Direction side) {
            return ProcessorInventoryPolicy.slots(scriptState, getContainerSize(), side);
        }
        @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, net.minecraft.core.Direction side) {
            // Automation may insert only into a slot listed for that face, and only if
            // canPlaceItem also allows it.
            return java.util.Arrays.stream(getSlotsForFace(side)).anyMatch(value -> value == slot)
                    && canPlaceItem(slot, stack);
        }
        @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, net.minecraft.core.Direction side) {
            // Extraction likewise needs the slot listed for the face plus the policy's canExtract;
            // the stack itself is not consulted.
            return java.util.Arrays.stream(getSlotsForFace(side)).anyMatch(value -> value == slot)
                    && ProcessorInventoryPolicy.canExtract(scriptState, getContainerSize(), slot);
        }
        @Override public boolean stillValid(Player player) {
            // 64 is 8 squared, so menus close once the player is more than 8 blocks from the
            // block's centre.
            return !isRemoved() && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64;
        }

        public void restoreInventory() {
            // Counterpart of asStack: moves the packed inventory into contents and then drops the
            // key, so it is not stored twice. It needs a level for registry access, so it is
            // called after placement.
            PersistentInventory.read(contents,
                    scriptState.getListOrEmpty("_ic_inventory"), getLevel().registryAccess());
            scriptState.remove("_ic_inventory");
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            // on_break runs on the server for API version 2 programs before removal, while the
            // block entity still holds its data.
            if (getLevel() != null && !getLevel().isClientSide() && javaBehavior())
                ScriptRuntime.block("on_break", this, behaviorOwner());
            super.preRemoveSideEffects(pos, state);
        }

        public ItemStack asStack() {
            ItemStack stack = Stacks.create(discovery);
            // Copying leaves the block's own script state without the inventory key.
            CompoundTag state = scriptState.copy();
            // The inventory travels with the item inside its script state.
            state.put("_ic_inventory", PersistentInventory.write(
                    contents, getLevel().registryAccess()));
            ScriptRuntime.state(stack, state);
            return stack;
        }

        /**
         * Picks up updated programs, runs the tick handler and drives the proximity sensor.
         */
        private static void sense(Level world, BlockPos pos, BlockState state, Data data) {
            // Only a ServerLevel can refresh programs; a different Discovery object from
            // LivePrograms replaces the current one, clears any stored "_ic_error" and is sent to
            // clients.
            if (world instanceof ServerLevel sw) {
                Discovery current = LivePrograms.current(sw, data.discovery);
                if (current != data.discovery) {
                    data.discovery = current;
                    data.scriptState.remove("_ic_error");
                    data.setChanged();
                    world.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                }
            }
            // API version 2 programs tick every game tick. Other programs tick once every 4 ticks,
            // at a phase set by the position so blocks spread out; for pos.asLong() of -5,
            // floorMod gives 3, so they run when game time mod 4 is 3. They also need the placer
            // present within 48 blocks.
            if (data.javaBehavior())
                ScriptRuntime.block("on_tick", data, data.behaviorOwner());
            else if (data.discovery != null && data.discovery.program() != null
                    && world.getGameTime() % 4 == Math.floorMod(pos.asLong(), 4)
                    && !data.placedBy.isEmpty()) {
                try {
                    // A placedBy that is not a UUID is skipped without a tick.
                    var owner = world.getPlayerByUUID(java.util.UUID.fromString(data.placedBy));
                    if (owner instanceof ServerPlayer player && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 48 * 48)
                        ScriptRuntime.block("on_tick", data, player);
                } catch (IllegalArgumentException ignored) {}
            }
            // "sensor" traits: powered while a living entity is within three blocks.
            if (world.getGameTime() % 10 == Math.floorMod(pos.asLong(), 10)
                    && data.discovery != null && data.discovery.has("sensor")) {
                // Checked every 10 ticks at a per-position phase; the box inflated by 3 is
                // narrowed to a sphere, since 9 is 3 squared, and dead entities and spectators are
                // ignored.
                boolean near = !world.getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(3),
                        e -> e.isAlive() && !e.isSpectator()
                                && e.distanceToSqr(Vec3.atCenterOf(pos)) <= 9).isEmpty();
                // The state is written only on a change, so no block update happens on every
                // check; neighbours are told so redstone follows, and the click pitch is higher
                // when turning on.
                if (near != state.getValue(POWERED)) {
                    world.setBlock(pos, state.setValue(POWERED, near), Block.UPDATE_ALL);
                    world.updateNeighborsAt(pos, state.getBlock());
                    world.playSound(null, pos, net.minecraft.sounds.SoundEvents.LEVER_CLICK,
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.2f, near ? 0.8f : 0.65f);
                }
            }
        }

        @Override
        protected void saveAdditional(ValueOutput nbt) {
            super.saveAdditional(nbt);
            // The discovery is stored as a DiscoveryCodec string; without one the key is left out.
            if (discovery != null) nbt.putString("discovery", DiscoveryCodec.encode(discovery));
            nbt.putString("owner", placedBy);
            nbt.store("ic_script", CompoundTag.CODEC, scriptState);
            PersistentInventory.write(contents, nbt, "inventory", getLevel().registryAccess());
        }

        @Override
        protected void loadAdditional(ValueInput nbt) {
            super.loadAdditional(nbt);
            // Any RuntimeException while decoding leaves discovery null rather than aborting the
            // load.
            try { discovery = DiscoveryCodec.decode(nbt.getStringOr("discovery", "")); }
            catch (RuntimeException e) { discovery = null; }
            placedBy = nbt.getStringOr("owner", "");
            // A missing script tag yields a fresh empty compound.
            scriptState = nbt.read("ic_script", CompoundTag.CODEC).orElseGet(CompoundTag::new);
            PersistentInventory.read(contents, nbt, "inventory");
        }

        @Override
        public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
            // The client receives the full saved data, discovery included, which the shape methods
            // read on the client side.
            return saveWithoutMetadata(registries);
        }

        @Override
        public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
            return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
