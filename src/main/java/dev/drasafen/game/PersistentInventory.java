/*
 * Converts a container to a list of item records tagged with their slot number and back. Reading
 * first clears the container, then fills slots from the records, and the typed-storage overloads
 * wrap the same logic in a list of compound tags under a key.
 */
package dev.drasafen.game;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads {@link Container} contents as slot-tagged records. */
public final class PersistentInventory {
    /** Always writes every nonempty slot. */
    public static ListTag write(Container inventory, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Empty slots are skipped, so a 27-slot container holding two stacks produces just two
        // records.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (!inventory.getItem(slot).isEmpty()) {
            CompoundTag entry = NativeApi.saveStack(inventory.getItem(slot), registries); entry.putInt("Slot", slot); list.add(entry);
        }
        return list;
    }

    /** Reads slot-tagged or dense records, clearing omitted slots. */
    public static void read(Container inventory, ListTag list, HolderLookup.Provider registries) {
        // Clearing first means any slot absent from the list ends up empty.
        inventory.clearContent();
        for (int index = 0; index < list.size(); index++) {
            // Records without a Slot tag use their list position, so the third untagged record
            // goes to slot 2.
            CompoundTag entry = list.getCompoundOrEmpty(index); int slot = entry.contains("Slot") ? entry.getIntOr("Slot", 0) : index;
            // Out-of-range slots, such as 30 in a 27-slot container, are skipped; a record that
            // fails to parse empties its slot.
            if (slot >= 0 && slot < inventory.getContainerSize()) {
                inventory.setItem(slot, NativeApi.parseStack(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
    }

    /** Typed-output variant for hosts that persist whole inventories directly. */
    public static void write(Container inventory, ValueOutput output, String key, HolderLookup.Provider registries) {
        output.store(key, CompoundTag.CODEC.listOf(), write(inventory, registries).compoundStream().toList());
    }

    public static void read(Container inventory, ValueInput input, String key) {
        ListTag entries = new ListTag();
        // A missing key gives an empty list, which still clears the container through the
        // list-based read.
        input.read(key, CompoundTag.CODEC.listOf()).orElse(List.of()).forEach(entries::add);
        read(inventory, entries, input.lookup());
    }

    private PersistentInventory() {}
}
