/*
 * Adds a challenge-mode button to the More tab of the world creation screen. The mode lives on the
 * CreateWorldScreen, reached through the WorldModeSelection cast. Each click advances it with
 * next() and refreshes the label and tooltip from the new mode.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.WorldModeSelection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen$MoreTab")
public abstract class CreateWorldMoreTabMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void imagine$options(CreateWorldScreen screen, CallbackInfo ci) {
        var choice = (WorldModeSelection) screen;
        GridLayout grid = (GridLayout) (Object) ((GridLayoutTab) (Object) this).getLayout();
        Button mode = Button.builder(Component.literal("Challenge: " + choice.imagineMode().label), b -> {
            // The mode is stored first, then label and tooltip are read back from it, so the
            // button shows the stored mode.
            choice.imagineMode(choice.imagineMode().next());
            b.setMessage(Component.literal("Challenge: " + choice.imagineMode().label));
            b.setTooltip(Tooltip.create(Component.literal(choice.imagineMode().tooltip())));
        }).width(210).build();
        // Sets the tooltip for the mode at construction; the click handler keeps it in step
        // afterwards.
        mode.setTooltip(Tooltip.create(Component.literal(choice.imagineMode().tooltip())));
        grid.addChild(mode, 3, 0);
    }
}
