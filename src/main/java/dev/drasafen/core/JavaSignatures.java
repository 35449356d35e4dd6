/*
 * Builds, once, a text block of Java signatures for a fixed table of classes and members, then
 * caches it for every later call. Each row is described through JavaPrograms.describe, skipped
 * when the description reports a failure, and otherwise added to an ApiReferenceText.Catalog
 * together with a shorter probe. The method is synchronized, so a first call running on two
 * threads still builds the text only once.
 */
package dev.drasafen.core;

import dev.drasafen.runtime.JavaPrograms;

import java.util.Arrays;
import java.util.List;

/** Common 26.3 Java signatures described once and cached, so they are known
 *  before generation without a lookup. */
public final class JavaSignatures {
    /**
     * Each row starts with a class name followed by member names; "<init>" is the JVM name for
     * constructors.
     */
    private static final String[][] COMMON = {
        {"net.minecraft.world.entity.Entity", "setDeltaMovement", "getDeltaMovement",
         "syncVelocity", "setNoGravity", "getEyePosition", "getViewVector",
         "getBoundingBox", "distanceToSqr", "discard", "addTag", "getTags", "snapTo",
         "onGround", "setYRot", "setXRot"},
        {"net.minecraft.world.entity.LivingEntity", "hurtServer", "knockback",
         "getAttribute", "addEffect", "heal", "getHealth", "setYHeadRot", "setYBodyRot"},
        {"net.minecraft.world.entity.Mob", "setTarget", "getTarget", "getNavigation",
         "doHurtTarget", "setItemSlot"},
        {"net.minecraft.server.level.ServerLevel", "getPlayers", "sendParticles",
         "getEntities", "getAllEntities", "addFreshEntity", "playSound", "explode",
         "getHeight", "setBlock"},
        {"net.minecraft.world.level.Level", "clip", "getEntitiesOfClass"},
        {"net.minecraft.server.level.ServerPlayer", "isCreative", "gameMode", "sendSystemMessage", "getInventory"},
        {"net.minecraft.world.damagesource.DamageSources", "playerAttack",
         "mobAttack", "explosion", "magic", "generic", "onFire"},
        {"net.minecraft.world.entity.projectile.ProjectileUtil", "clip",
         "getHitResultOnMoveVector"},
        {"net.minecraft.world.level.ClipContext", "<init>"},
        {"net.minecraft.world.entity.ai.attributes.Attributes", "GRAVITY",
                 "MOVEMENT_SPEED", "SCALE", "MAX_HEALTH", "ATTACK_DAMAGE", "JUMP_STRENGTH", "FLYING_SPEED"}
    };
    private static String cached;

    public static synchronized String common() {
        // The string is cached even when every row was skipped.
        if (cached != null) return cached;
        var out = new StringBuilder("VERIFIED 26.3 OFFICIAL SIGNATURES (no lookup needed for these):\n");
        var catalog = new ApiReferenceText.Catalog();
        for (var row : COMMON) {
            List<String> full = Arrays.asList(row).subList(1, row.length);
            var result = JavaPrograms.describe(row[0], full);
            if (result.startsWith("Class not found") || result.startsWith("Could not")) continue;
            // Also describe at most the first twelve members on their own.
            var compactProbe = JavaPrograms.describe(row[0], full.subList(0, Math.min(12, full.size())));
            out.append(catalog.add(result, ApiReferenceText.completeLines(compactProbe, 2400), 2400));
        }
        return cached = out.toString();
    }

    private JavaSignatures() {}
}
