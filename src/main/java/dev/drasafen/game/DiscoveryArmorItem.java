/*
 * Armor item whose right-click runs a discovery's generated "on_use" handler when the stack
 * carries a program, and otherwise falls back to ordinary armor use.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.Level;

public class DiscoveryArmorItem extends Item {
    public DiscoveryArmorItem(ArmorMaterial material, ArmorType type, Properties settings) {
        super(settings.humanoidArmor(material, type));
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Discovery d = Stacks.definition(stack);
        if (d != null && d.program() != null) {
            // The client reports success without running code. The server returns CONSUME only
            // when ScriptRuntime.item returns true; otherwise normal armor use follows.
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp && ScriptRuntime.item("on_use", stack, sp, null, 0.05))
                return InteractionResult.CONSUME;
        }
        return super.use(world, player, hand);
    }
}
