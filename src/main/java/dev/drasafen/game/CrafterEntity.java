/*
 * A three-slot block entity that combines two input items into a discovered output. `combine`
 * validates the inputs, marks the block as combining and starts an asynchronous request through
 * `GameServices`; progress and completion callbacks are handed back to the server thread.
 * Completion either fills the output slot or records a problem message. A nonce counter lets
 * `cancel`, removal and reloading make pending callbacks ignore their results. While a request is
 * pending, the Container methods lock the two input slots so the ingredients that were checked are
 * the ones consumed.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.AISetup;

import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Stores the two input items and the one discovered output. */
public class CrafterEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Slots 0 and 1 hold the inputs and slot 2 holds the output; the Container methods below index
     * this list directly by slot number.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

    /** 0 = ready, 1 = combining, 2 = finished, 3 = problem. */
    public int status = 0;
    /**
     * Message shown for status 3; it is cleared when a new combination starts.
     */
    public String error = "";
    /**
     * Progress step last reported by the discovery callback; it is exposed to the menu but never
     * saved.
     */
    private int phase;
    /**
     * Generation counter: each request captures its own value, and any increment makes older
     * callbacks no-ops.
     */
    private long nonce = 0;

    /**
     * Synced to open menus as two data slots: index 0 carries status and every other index carries
     * phase.
     */
    public final ContainerData properties = new ContainerData() {
        @Override
        public int get(int index) {
            return index == 0 ? status : phase;
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                status = value;
            } else {
                phase = value;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public CrafterEntity(BlockPos pos, BlockState state) {
        super(DrasaFen.CRAFTER_BE, pos, state);
    }

    /** Invalidates any pending discovery and resets the status. */
    public void cancel() {
        // Bumping the nonce rather than aborting the request means the callbacks still run but
        // return early.
        nonce++;
        status = 0;
    }

    public void combine(ServerPlayer player) {
        combine(player, 1);
    }

    /** @param batch 1 or 2, clamped by ItemStack#getMaxStackSize, input sizes, and new-discovery rules. */
    public void combine(ServerPlayer player, int batch) {
        // Refuses to start on the client, while a request is already running, or while an output
        // is still waiting to be taken.
        if (level == null || level.isClientSide() || status == 1 || !items.get(2).isEmpty()) return;
        if (items.get(0).isEmpty() || items.get(1).isEmpty()) return;
        ItemStack first = items.get(0).copy();
        ItemStack second = items.get(1).copy();
        // A container or bundle that still holds items is rejected, so its contents are not lost
        // when it is consumed.
        ItemStack filled = hasStoredItems(first) ? first : hasStoredItems(second) ? second : ItemStack.EMPTY;
        if (!filled.isEmpty()) {
            fail(player, "Empty " + filled.getHoverName().getString() + " before combining; it still has items inside.");
            return;
        }

        // Status is set to combining before the request starts, so the input slots are locked from
        // this point on.
        status = 1;
        phase = 0;
        error = "";
        setChanged();
        // Each request gets a fresh nonce, so a second combine or a cancel makes this request's
        // callbacks stale.
        long request = ++nonce;
        UUID who = player.getUUID();
        MinecraftServer server = player.level().getServer();
        // Progress steps can arrive off the server thread, so they are applied inside
        // `server.execute`, and only while this request is current.
        GameServices.get(server).combine(Stacks.ingredient(first), Stacks.ingredient(second), step -> server.execute(() -> {
            if (request == nonce && !isRemoved()) phase = step;
        })).whenComplete((result, ex) -> server.execute(() -> {
            // Results are dropped if the request is stale, the entity was removed, or another
            // block entity now occupies the position.
            if (request != nonce || isRemoved() || level == null || level.getBlockEntity(worldPosition) != this) return;
            // The player is looked up again by UUID because they may have left; failure and
            // success still update the block when this is null.
            ServerPlayer current = server.getPlayerList().getPlayer(who);
            if (ex != null) {
                DrasaFen.LOGGER.warn("Discovery could not be completed", ex);
                fail(current, friendly(ex));
            } else if (!ItemStack.matches(first, items.get(0)) || !ItemStack.matches(second, items.get(1))
                    || !items.get(2).isEmpty()) {
                // The inputs are compared with the copies taken at start, so swapped or altered
                // ingredients are neither consumed nor paired with a result computed for other
                // items.
                fail(current, "The ingredients changed. Nothing was consumed.");
            } else {
                ItemStack output = Stacks.create(result.discovery());
                // A new-world discovery always yields 1. Otherwise, for example, batch 2 with
                // inputs of 5 and 1 and a max stack of 64 gives min(2, min(64, 1)) = 1.
                int count = result.newWorld() ? 1
                        : Math.min(Math.clamp(batch, 1, 2),
                        Math.min(output.getMaxStackSize(), Math.min(first.getCount(), second.getCount())));
                output.setCount(count);
                // Both inputs shrink by the same count as the output, so one unit of each input is
                // consumed per output item.
                items.get(0).shrink(count);
                items.get(1).shrink(count);
                items.set(2, output);
                status = 2;
                setChanged();
                if (current != null) ResearchState.get(server).discovered(current, result.discovery(), result.newWorld());
                level.playSound(null, worldPosition,
                        result.newWorld() ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE
                                : SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 0.6f, 1.2f);
                // A result that is not new-world is logged as a cache hit.
                DrasaFen.LOGGER.info("Discovery {} {} cache={} time={}ms",
                        result.discovery().id(), result.discovery().name(), !result.newWorld(), result.millis());
            }
        }));
    }

    /**
     * True when the stack's container component has any non-empty item, or its bundle contents are
     * non-empty.
     */
    private static boolean hasStoredItems(ItemStack stack) {
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null && container.nonEmptyItems().iterator().hasNext()) return true;
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        return bundle != null && !bundle.isEmpty();
    }

    /**
     * Walks to the innermost cause and maps known connection and timeout types to player-facing
     * text; every message says the ingredients were kept.
     */
    private String friendly(Throwable ex) {
        Throwable cause = ex;
        while (cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof AISetup.RequiredException) return cause.getMessage() + " Ingredients kept.";
        if (cause instanceof ConnectException || cause instanceof ClosedChannelException)
            return "Could not reach the AI provider. Check your internet connection and try again. Ingredients kept.";
        if (cause instanceof HttpTimeoutException || cause instanceof TimeoutException)
            return "The model took too long. Ingredients kept; try again.";
        return "Could not finish the discovery. Ingredients kept; try again.";
    }

    /**
     * Puts the block into the problem state; the player is only messaged when still online.
     */
    private void fail(ServerPlayer player, String reason) {
        status = 3;
        error = reason;
        setChanged();
        if (player != null) NativeApi.message(player, Component.literal(reason), false);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            // Cancelling first stops a pending result from writing into slots that are about to be
            // dropped.
            cancel();
            Containers.dropContents(level, pos, this);
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput nbt) {
        super.saveAdditional(nbt);
        // Phase is not saved, so it starts at 0 after a reload.
        ContainerHelper.saveAllItems(nbt, items);
        nbt.putInt("status", status);
        nbt.putString("error", error);
    }

    @Override
    protected void loadAdditional(ValueInput nbt) {
        super.loadAdditional(nbt);
        items.clear();
        ContainerHelper.loadAllItems(nbt, items);
        status = nbt.getIntOr("status", 0);
        error = nbt.getStringOr("error", "");
        // A request cannot survive a reload, so a saved combining state is turned into a problem
        // with the inputs left intact.
        if (status == 1) {
            status = 3;
            error = "Discovery interrupted when the world closed. Ingredients kept; try again.";
        }
        // Invalidates any callbacks still pending from before the load.
        nonce++;
    }

    @Override
    public int getContainerSize() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** @note keeps the slot filled while the crafter is working */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        // While combining, only the output slot can be taken from; the inputs return an empty
        // stack.
        if (status == 1 && slot < 2) return ItemStack.EMPTY;
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    /** @return an ItemStack containing the removed items without updating listeners */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (status == 1 && slot < 2) return ItemStack.EMPTY;
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        setChanged();
        return removed;
    }

    /** @note marks the block entity as changed */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (status == 1 && slot < 2) return;
        items.set(slot, stack);
        setChanged();
    }

    /** @return whether the given ItemStack can be inserted into the given slot */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the two input slots accept insertion, and only when no request is pending.
        return slot < 2 && status != 1;
    }

    /** @return whether the block entity is still valid for the given player */
    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /** @note clears the container */
    @Override
    public void clearContent() {
        // While combining, the call does nothing, leaving all three slots untouched.
        if (status != 1) {
            items.clear();
            setChanged();
        }
    }

    /** @return the display name of this block */
    @Override
    public Component getDisplayName() {
        // Which translation key is used depends on whether this entity sits on the astral crafter
        // block.
        return Component.translatable(getBlockState().is(DrasaFen.ASTRAL_CRAFTER)
                ? "block.drasafen.astral_crafter" : "block.drasafen.crafter");
    }

    /** @return the menu created by this block */
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory player, Player entity) {
        // Passing `properties` lets the menu read live status and phase from this entity.
        return new CrafterMenu(syncId, player, this, properties);
    }
}
