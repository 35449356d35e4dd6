// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }

    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.CROSSBOW; }
    @Override public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) { return 72000; }

    /** A loaded crossbow shoots what it holds; an empty one starts loading, which needs arrows. */
    @Override public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        java.util.List<ItemStack> loaded = stack.getOrDefault(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES, java.util.List.of());
        if (!loaded.isEmpty()) {
            if (level.isClientSide()) return net.minecraft.world.InteractionResult.CONSUME;
            for (ItemStack ammo : loaded) shoot(level, player, stack, ammo, 3.15f, false);
            stack.remove(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // Unlike Minecraft, a creative player with no arrows cannot start loading.
        if (ammo(player).isEmpty()) return net.minecraft.world.InteractionResult.FAIL;
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
    /** Letting go after the charge time (25 ticks) loads one arrow (on the server). */
    @Override public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user, int remaining) {
        // The 25 ticks are fixed here and one arrow is loaded, while Minecraft shortens the time
        // with Quick Charge and loads more with Multishot.
        if (!(user instanceof net.minecraft.world.entity.player.Player player) || getUseDuration(stack, user) - remaining < 25) return false;
        ItemStack ammo = ammo(player);
        if (ammo.isEmpty()) return false;
        if (level.isClientSide()) return true;
        stack.set(net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES, java.util.List.of(player.isCreative() ? ammo.copyWithCount(1) : ammo.split(1)));
        return true;
    }
}
