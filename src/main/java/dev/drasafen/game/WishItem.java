/*
 * Represents a wish item of one tier. Using it calls the static opener hook with the hand and
 * tier, on the client side only, and both sides report success. Its tooltip shows a tier line plus
 * a usage hint.
 */
package dev.drasafen.game;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A wish item of a given tier; using it calls the client-side opener. */
public final class WishItem extends Item {
    /** Client-side hook called when the item is used; does nothing by default. */
    public static BiConsumer<InteractionHand, Integer> opener = (hand, tier) -> {};

    /**
     * Read by use, which passes it to opener, and by appendHoverText. WishDrops hands out tiers 1
     * to 3.
     */
    public final int tier;

    public WishItem(int tier, Properties settings) {
        super(settings);
        this.tier = tier;
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        // The server side does nothing here, so any effect of a wish comes from whatever opener is
        // set to.
        if (world.isClientSide()) opener.accept(hand, tier);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag type) {
        // Tier 1 and any other value outside 2 and 3 show the Minor Wish text.
        String text = switch (tier) {
            case 2 -> "Great Wish. Create something with a powerful mechanic.";
            case 3 -> "Legendary Wish. Bring your biggest ideas into the world.";
            default -> "Minor Wish. A useful creation to get you started.";
        };
        tooltip.accept(Component.literal(text).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // The usage hint is shown for every tier.
        tooltip.accept(Component.literal("Use to make a wish").withStyle(ChatFormatting.DARK_GRAY));
    }
}
