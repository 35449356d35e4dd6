/*
 * While Captive reports the server active, shows every advancement that has a non-hidden display,
 * and passes grants to Captive. On the first packet, flushDirty queues all tree roots so
 * updateTreeVisibility re-evaluates whole trees. The redirected evaluator then adds visibility on
 * top of vanilla's. Around award, Captive.beforeGrant runs before the vanilla grant and
 * Captive.completed after it.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Captive;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.advancements.AdvancementVisibilityEvaluator;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
public abstract class CaptiveAdvancementMixin {
    @Shadow private ServerPlayer player;
    @Shadow private boolean isFirstPacket;
    @Shadow @Final private Set<AdvancementNode> rootsToUpdate;

    @Inject(method = "flushDirty", at = @At("HEAD"))
    private void captive$showTasks(ServerPlayer player, boolean force, CallbackInfo info) {
        if (isFirstPacket && Captive.active(player.level().getServer())) {
            // Adding every root of the server's advancement tree makes the visibility pass that
            // follows cover all trees on that first sync.
            for (AdvancementNode root : player.level().getServer().getAdvancements().tree().roots()) rootsToUpdate.add(root);
        }
    }

    @Redirect(method = "updateTreeVisibility", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator;evaluateVisibility(Lnet/minecraft/advancements/AdvancementNode;Ljava/util/function/Predicate;Lnet/minecraft/server/advancements/AdvancementVisibilityEvaluator$Output;)V"))
    private void captive$visibleTree(AdvancementNode root, Predicate<AdvancementNode> done,
                                     AdvancementVisibilityEvaluator.Output consumer) {
        boolean active = Captive.active(player.level().getServer());
        // Vanilla's visible flag is kept; when active, a node with a display that isn't hidden is
        // also reported visible, while nodes with no display stay as vanilla decided.
        AdvancementVisibilityEvaluator.evaluateVisibility(root, done,
            (advancement, visible) -> consumer.accept(advancement,
                visible || active && advancement.advancement().display().filter(display -> !display.hidden()).isPresent()));
    }

    @Inject(method = "award", at = @At("HEAD"))
    private void captive$baseline(AdvancementHolder advancement, String criterion, CallbackInfoReturnable<Boolean> info) {
        Captive.beforeGrant(player);
    }

    @Inject(method = "award", at = @At("RETURN"))
    private void captive$completed(AdvancementHolder advancement, String criterion, CallbackInfoReturnable<Boolean> info) {
        // completed runs only when award returned true.
        if (info.getReturnValueZ()) Captive.completed(player, advancement);
    }
}
