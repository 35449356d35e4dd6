// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {}

    public static ItemStack removeItem(List<ItemStack> items, int slot, int count) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && count > 0 ? items.get(slot).split(count) : ItemStack.EMPTY;
    }
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    /** Non-empty stacks under "Items", each with its "Slot". */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        List<CompoundTag> list = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag entry = (CompoundTag) ItemStack.CODEC.encodeTag(items.get(i));
            entry.putByte("Slot", (byte) i);
            list.add(entry);
        }
        output.store("Items", CompoundTag.CODEC.listOf(), list);
    }
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (CompoundTag entry : input.read("Items", CompoundTag.CODEC.listOf()).orElse(List.of())) {
            int slot = entry.getByteOr("Slot", (byte) 0) & 255;
            if (slot >= items.size()) continue;
            try { items.set(slot, ItemStack.CODEC.decodeTag(entry)); }
            catch (RuntimeException ignored) {}
        }
    }
}
