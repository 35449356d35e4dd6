/*
 * Runs at every return of AvatarRenderer.getArmPose and always replaces the result with
 * GunArmPoses.stance. That method gets the posed arm's item definition, the pose vanilla chose,
 * whether the player is using an item and whether the other hand is empty.
 */
package dev.drasafen.mixin;

import dev.drasafen.client.GunArmPoses;
import dev.drasafen.game.Stacks;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets GunArmPoses turn the arm pose vanilla picked into the crossbow hold for an idle two-handed gun. */
@Mixin(AvatarRenderer.class)
public abstract class GunArmPoseMixin {
    @Inject(method = "getArmPose", at = @At("RETURN"), cancellable = true)
    private static void drasafen$gunStance(AbstractClientPlayer player, HumanoidArm arm,
                                           CallbackInfoReturnable<HumanoidModel.ArmPose> info) {
        // Hands are matched to arms through the main arm, so for a left-handed player the left arm
        // is posed with the main-hand item.
        boolean main = arm == player.getMainArm();
        ItemStack held = main ? player.getMainHandItem() : player.getOffhandItem();
        ItemStack other = main ? player.getOffhandItem() : player.getMainHandItem();
        info.setReturnValue(GunArmPoses.stance(Stacks.definition(held), info.getReturnValue(), player.isUsingItem(), other.isEmpty()));
    }
}
