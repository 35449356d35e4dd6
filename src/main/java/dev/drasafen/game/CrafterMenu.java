/*
 * A container menu with two lockable input slots, a take-only output slot and the player
 * inventory, backed on the server by the crafter entity. On the client it uses placeholder
 * containers filled by sync. Status, phase and a double-batch flag reach the client through data
 * slots. Button clicks are routed to the entity's `combine`.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CrafterMenu extends AbstractContainerMenu {
    public final Container inventory;
    private final ContainerData data;
    /**
     * Reports whether doubling is allowed; the server side always reports 1, and the client keeps
     * whatever value was last synced.
     */
    private final DataSlot batchAccess;

    /**
     * Client-side constructor; the empty container and data are overwritten by synced values.
     */
    public CrafterMenu(int id, Inventory player) {
        this(id, player, new SimpleContainer(3), new SimpleContainerData(2));
    }

    public CrafterMenu(int id, Inventory player, Container inventory, ContainerData data) {
        super(DrasaFen.MENU, id);
        this.inventory = inventory;
        this.data = data;
        // Registers status and phase so the client copy stays in step with the entity.
        addDataSlots(data);
        batchAccess = new DataSlot() {
            private int value;

            // The value is 0 on the client until the first sync arrives from the server.
            @Override public int get() { return player.player instanceof ServerPlayer ? 1 : value; }
            @Override public void set(int value) { this.value = value; }
        };
        addDataSlot(batchAccess);

        // Input slots mirror the entity's lock: no placing or taking while status is 1.
        addSlot(new Slot(inventory, 0, 38, 39) {
            @Override public boolean mayPlace(ItemStack stack) { return status() != 1; }
            @Override public boolean mayPickup(Player player) { return status() != 1; }
        });
        addSlot(new Slot(inventory, 1, 74, 39) {
            @Override public boolean mayPlace(ItemStack stack) { return status() != 1; }
            @Override public boolean mayPickup(Player player) { return status() != 1; }
        });
        // The output slot never accepts items, so it only fills through a finished combination.
        addSlot(new Slot(inventory, 2, 132, 39) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }

            @Override
            public void onTake(Player player, ItemStack stack) {
                super.onTake(player, stack);
                // Taking a recognised output records it for the player as a known, non-new-world
                // discovery.
                if (player instanceof ServerPlayer sp && Stacks.definition(stack) != null)
                    ResearchState.get(sp.level().getServer()).discovered(sp, Stacks.definition(stack), false);
            }
        });

        // Menu slots 3–29 map to player inventory indices 9–35, and slots 30–38 map to the hotbar
        // indices 0–8.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(player, col + row * 9 + 9, 8 + col * 18, 105 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(player, col, 8 + col * 18, 163));
    }

    public int status() { return data.get(0); }
    public int phase() { return data.get(1); }
    public boolean canDouble() { return batchAccess.get() != 0; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 requests a single combine and button 1 a double batch; other ids, client
        // players and out-of-range players are rejected.
        if ((id != 0 && id != 1) || !(inventory instanceof CrafterEntity e) || !(player instanceof ServerPlayer sp)
                || !stillValid(player)) return false;
        e.combine(sp, id == 1 ? 2 : 1);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Crafter slots move into the player range 3–38, filling from the end; player items may
        // only go to slots 0–1, never to the output.
        if (index < 3) {
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
        } else if (status() == 1 || !moveItemStackTo(stack, 0, 2, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Calling `onTake` with the pre-move copy lets the output slot record its discovery on
        // shift-click as well.
        slot.onTake(player, original);
        return original;
    }

    @Override
    public boolean stillValid(Player player) { return inventory.stillValid(player); }
}
