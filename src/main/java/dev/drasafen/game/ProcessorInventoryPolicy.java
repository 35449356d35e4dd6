/*
 * Restricts automated access to a processor container once a policy is stored in its script state
 * under a fixed key: one input slot that takes only listed items and one distinct output slot.
 * With no policy stored, every slot allows insertion and extraction. A stored policy is checked
 * against the current size at each use, and a policy that no longer fits opens no slots at all.
 */
package dev.drasafen.game;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Automation slot policy for processors: one input slot with accepted items and one output slot. */
public final class ProcessorInventoryPolicy {
    private static final String KEY = "_ic_processor_inventory";

    /**
     * Returns true only when the stored policy changed, and false when the same policy was already
     * present.
     */
    public static boolean configure(CompoundTag state, int size, int input, int output, Item... accepted) {
        if (input < 0 || output < 0 || input >= size || output >= size || input == output)
            throw new IllegalArgumentException("Processor inventory requires distinct valid input/output slots");
        if (accepted == null || accepted.length == 0 || Arrays.stream(accepted).anyMatch(item -> item == null || item == Items.AIR))
            throw new IllegalArgumentException("Processor inventory needs non-air accepted input items");
        CompoundTag policy = new CompoundTag(); policy.putInt("input", input); policy.putInt("output", output);
        // Ids are deduplicated and sorted, so (stone, dirt, stone) and (dirt, stone) build
        // identical tags and the second configure call returns false.
        ListTag allowed = new ListTag(); Arrays.stream(accepted).map(item -> BuiltInRegistries.ITEM.getKey(item).toString())
            .distinct().sorted().forEach(id -> allowed.add(StringTag.valueOf(id))); policy.put("accepted", allowed);
        if (state.getCompound(KEY).isPresent() && state.getCompoundOrEmpty(KEY).equals(policy)) return false;
        state.put(KEY, policy); return true;
    }

    public static boolean configured(CompoundTag state) { return state.getCompound(KEY).isPresent(); }

    private static boolean valid(CompoundTag policy, int size) {
        // Both slot numbers must be present, inside 0 to size minus 1 and distinct; a policy
        // stored for a larger container fails once size shrinks below either slot.
        return policy.getInt("input").isPresent() && policy.getInt("output").isPresent()
            && policy.getIntOr("input", -1) >= 0 && policy.getIntOr("output", -1) >= 0
            && policy.getIntOr("input", -1) < size && policy.getIntOr("output", -1) < size
            && policy.getIntOr("input", -1) != policy.getIntOr("output", -1);
    }

    public static int[] slots(CompoundTag state, int size, Direction side) {
        // Without a policy, every side exposes every slot, in the range 0 to size minus 1.
        if (!configured(state)) { int[] all = new int[size]; Arrays.setAll(all, index -> index); return all; }
        // A stored but invalid policy exposes no slots rather than falling back to all of them.
        CompoundTag policy = state.getCompoundOrEmpty(KEY); if (!valid(policy, size)) return new int[0];
        int input = policy.getIntOr("input", -1), output = policy.getIntOr("output", -1);
        // The top side reaches only the input slot, the bottom only the output slot, and every
        // horizontal side reaches both.
        return side == Direction.UP ? new int[] { input } : side == Direction.DOWN ? new int[] { output } : new int[] { input, output };
    }

    public static boolean canInsert(CompoundTag state, int size, int slot, ItemStack stack) {
        if (slot < 0 || slot >= size) return false; if (!configured(state)) return true;
        // Insertion needs a nonempty stack aimed at the input slot; the output slot always
        // refuses.
        CompoundTag policy = state.getCompoundOrEmpty(KEY); if (!valid(policy, size) || slot != policy.getIntOr("input", -1) || stack.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The stack's registry id must match one accepted id exactly.
        for (Tag value : policy.getListOrEmpty("accepted")) if (value.asString().filter(id::equals).isPresent()) return true;
        return false;
    }

    public static boolean canExtract(CompoundTag state, int size, int slot) {
        if (slot < 0 || slot >= size) return false; if (!configured(state)) return true;
        // Extraction is allowed only from the output slot, so input items cannot be pulled back
        // out.
        CompoundTag policy = state.getCompoundOrEmpty(KEY); return valid(policy, size) && slot == policy.getIntOr("output", -1);
    }

    private ProcessorInventoryPolicy() {}
}
