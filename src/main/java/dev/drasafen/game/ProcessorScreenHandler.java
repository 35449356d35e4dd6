/*
 * Builds a container menu that joins one input slot and one take-only output slot of a host
 * container with the player's 27 main and 9 hotbar slots, and syncs two integers (progress and
 * total ticks) for a progress display. The short constructor builds a two-slot local container and
 * data array, whose values the synced data slots then overwrite. The public long constructor reads
 * progress live from a `CompoundTag` under a given key. Input acceptance runs a caller predicate
 * through `InputFilter`. Shift-clicks route stacks between machine and player slots, trying the
 * input slot first for player stacks.
 */
package dev.drasafen.game;

import dev.drasafen.runtime.RuntimeBudget;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ProcessorScreenHandler extends AbstractContainerMenu {
    /**
     * Registered during class initialization, so the menu type exists once anything first touches
     * this class.
     */
    public static final MenuType<ProcessorScreenHandler> TYPE = Registry.register(
        BuiltInRegistries.MENU,
        Identifier.fromNamespaceAndPath("drasafen", "processor"),
        new MenuType<>(ProcessorScreenHandler::new, FeatureFlags.VANILLA_SET)
    );

    /**
     * Menu slot indices: 0 input, 1 output, 2..28 main inventory, 29..37 hotbar; `PLAYER_END` (38)
     * is exclusive, as `moveItemStackTo` expects.
     */
    public static final int INPUT = 0, OUTPUT = 1, PLAYER_START = 2;
    public static final int HOTBAR_START = PLAYER_START + 27;
    public static final int PLAYER_END = PLAYER_START + 36;

    private final Container host;
    private final int inputSlot;
    private final int outputSlot;
    private final ContainerData properties;
    private final Predicate<Player> usable;

    /**
     * Calling this static method forces class initialization, which runs the `TYPE` registration
     * above.
     */
    public static void init() {}

    /**
     * Accepts any stack and any player; the real progress values arrive through the data slots
     * added by the main constructor.
     */
    public ProcessorScreenHandler(int syncId, Inventory playerInventory) {
        this(
            syncId,
            playerInventory,
            new SimpleContainer(2),
            0,
            1,
            new SimpleContainerData(2),
            stack -> true,
            player -> true
        );
    }

    /**
     * Wraps the tag, key and duration into a read-only two-value `ContainerData` via
     * `progressProperties`, then delegates.
     */
    public ProcessorScreenHandler(
        int syncId,
        Inventory playerInventory,
        Container host,
        int inputSlot,
        int outputSlot,
        CompoundTag state,
        String progressKey,
        int totalTicks,
        Predicate<ItemStack> acceptedInput,
        Predicate<Player> usable
    ) {
        this(
            syncId,
            playerInventory,
            host,
            inputSlot,
            outputSlot,
            progressProperties(state, progressKey, totalTicks),
            acceptedInput,
            usable
        );
    }

    private ProcessorScreenHandler(
        int syncId,
        Inventory playerInventory,
        Container host,
        int inputSlot,
        int outputSlot,
        ContainerData properties,
        Predicate<ItemStack> acceptedInput,
        Predicate<Player> usable
    ) {
        super(TYPE, syncId);
        this.host = Objects.requireNonNull(host, "Processor inventory");
        // Both indices must lie inside the host and differ, so a host with fewer than two slots is
        // always rejected.
        if (
            inputSlot < 0 ||
            inputSlot >= host.getContainerSize() ||
            outputSlot < 0 ||
            outputSlot >= host.getContainerSize() ||
            inputSlot == outputSlot
        ) {
            throw new IllegalArgumentException("Processor requires two distinct valid host slots");
        }
        this.inputSlot = inputSlot;
        this.outputSlot = outputSlot;
        this.properties = Objects.requireNonNull(properties, "Processor properties");
        this.usable = Objects.requireNonNull(usable, "Processor host guard");
        Objects.requireNonNull(acceptedInput, "Processor input filter");
        // Fails if `properties` exposes fewer than two values, since `progress` and `totalTicks`
        // read indices 0 and 1.
        checkContainerDataCount(properties, 2);
        addSlot(
            new Slot(host, inputSlot, 44, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Only a non-empty stack that both the host and the caller's filter accept may
                    // be placed.
                    return (
                        !stack.isEmpty() &&
                        host.canPlaceItem(inputSlot, stack) &&
                        InputFilter.test(acceptedInput, stack)
                    );
                }
            }
        );
        addSlot(
            new Slot(host, outputSlot, 116, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Items can be taken from the output but never inserted by the player.
                    return false;
                }
            }
        );
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory uses player indices 9..35 on an 18-pixel grid; e.g. row 1, column
                // 2 is index 20 at (44, 102).
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        // Hotbar uses player indices 0..8 in one row at y 142.
        for (int column = 0; column < 9; column++) addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        addDataSlots(properties);
    }

    static final class InputFilter {
        static <T> boolean test(Predicate<T> predicate, T value) {
            // `end` sits in `finally`, so the budget is closed on both return and exception. A
            // `RuntimeException` from the predicate counts as rejection rather than aborting the
            // click.
            RuntimeBudget.begin(2_000_000L, 10_000L);
            try {
                return predicate.test(value);
            } catch (RuntimeException failed) {
                return false;
            } finally {
                RuntimeBudget.end();
            }
        }
    }

    private static ContainerData progressProperties(
        CompoundTag state,
        String key,
        int totalTicks
    ) {
        Objects.requireNonNull(state, "Processor state");
        // Key must be non-blank and at most 128 characters; duration must be 1..32767 ticks.
        if (key == null || key.isBlank() || key.length() > 128)
            throw new IllegalArgumentException("Processor progress key must contain 1..128 characters");
        if (totalTicks < 1 || totalTicks > Short.MAX_VALUE)
            throw new IllegalArgumentException("Processor duration must be 1..32767 ticks");
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Index 0 rereads the tag on every call (default 0) and clamps it, e.g. 250 with
                // 200 total gives 200. Index 1 is the fixed duration, and any other index gives 0.
                return index == 0
                    ? Math.clamp(state.getIntOr(key, 0), 0, totalTicks)
                    : (index == 1 ? totalTicks : 0);
            }

            // Writes are ignored, so nothing done through this data changes the stored progress.
            @Override
            public void set(int index, int value) {}

            @Override
            public int getCount() {
                return 2;
            }
        };
    }

    public Container hostInventory() {
        return host;
    }

    public int inputSlot() {
        return inputSlot;
    }

    public int outputSlot() {
        return outputSlot;
    }

    public int totalTicks() {
        // At least 1, which keeps the division in `progressScaled` valid while client data is
        // still 0 before the first sync.
        return Math.max(1, properties.get(1));
    }

    public int progress() {
        return Math.clamp(properties.get(0), 0, totalTicks());
    }

    public int progressScaled(int pixels) {
        // E.g. progress 50 of 200 at 24 pixels gives 50*24/200 = 6. The `long` product keeps large
        // pixel counts from overflowing.
        return pixels <= 0 ? 0 : (int) ((long) progress() * pixels / totalTicks());
    }

    @Override
    public boolean stillValid(Player player) {
        // Both the host's own check and the caller's guard must pass.
        return host.stillValid(player) && usable.test(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning empty tells the caller nothing moved.
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slots go to the player range in reverse, filling the hotbar end first. Player
        // stacks the input accepts go only to slot 0, since the range end `OUTPUT` is exclusive.
        // Other stacks swap between main inventory and hotbar.
        if (index < PLAYER_START) {
            if (!moveItemStackTo(stack, PLAYER_START, PLAYER_END, true)) return ItemStack.EMPTY;
        } else if (slots.get(INPUT).mayPlace(stack)) {
            if (!moveItemStackTo(stack, INPUT, OUTPUT, false)) return ItemStack.EMPTY;
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false)) return ItemStack.EMPTY;
        // If the count didn't change, nothing moved, so empty is returned.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        // A fully moved stack clears the slot through `setByPlayer`; a partial move only marks it
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
