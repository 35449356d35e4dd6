// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }

    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }
    @Override public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) { return 72000; }

    /** Drawing needs arrows. */
    @Override public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Unlike Minecraft, a creative player with no arrows cannot draw, while the real bow lets
        // players with infinite materials draw anyway.
        if (ammo(player).isEmpty()) return net.minecraft.world.InteractionResult.FAIL;
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
    /** Letting go shoots with the power of the time drawn (full after 20 ticks); too short a draw shoots nothing. */
    @Override public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, int remaining) {
        if (!(user instanceof net.minecraft.world.entity.player.Player player)) return false;
        ItemStack ammo = ammo(player);
        float power = getPowerForTime(getUseDuration(stack, user) - remaining);
        if (ammo.isEmpty() || power < 0.1f) return false;
        if (level.isClientSide()) return true;
        shoot(level, player, stack, ammo, power * 3, power == 1);
        if (!player.isCreative()) ammo.shrink(1);
        return true;
    }
    public static float getPowerForTime(int ticks) { float f = ticks / 20f; return Math.min(1, (f * f + f * 2) / 3); }
}
