// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;

    /**
     * No random starting motion is given, as the game's constructor gives, and tick never merges
     * nearby stacks.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNeverPickUp() { pickupDelay = Short.MAX_VALUE; }
    public void setUnlimitedLifetime() { unlimitedLifetime = true; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { setInvulnerable(invulnerable); }

    /** A player touching it takes the stack (what fits of it) once the pickup delay is over; an emptied one is gone. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        // The game's version also lets only a set target player pick it up and awards pickup
        // stats; neither happens here.
        if (level().isClientSide() || hasPickUpDelay() || isRemoved() || item.isEmpty()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    /** Counts down the pickup delay; despawns after five minutes unless its lifetime is unlimited. */
    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (!unlimitedLifetime && ++age >= 6000 || item.isEmpty()) discard();
    }
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.store("Item", ItemStack.CODEC, item); output.putInt("PickupDelay", pickupDelay); output.putInt("Age", age); output.putBoolean("UnlimitedLifetime", unlimitedLifetime);
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY); pickupDelay = input.getIntOr("PickupDelay", 0);
        age = input.getIntOr("Age", 0); unlimitedLifetime = input.getBooleanOr("UnlimitedLifetime", false);
    }
}
