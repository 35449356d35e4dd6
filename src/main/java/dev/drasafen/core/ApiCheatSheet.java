/*
 * Builds, once, a quick API reference text for common game classes. The text is an intro line,
 * then the fixed host entry points, then for each listed class a member description from
 * `JavaPrograms.describe`, deduplicated and cut to whole lines by a `Catalog`. The result is
 * cached in a volatile field, so later calls return the same string; concurrent first calls may
 * each build it, but every caller gets a complete text.
 */
package dev.drasafen.core;

import dev.drasafen.runtime.JavaPrograms;

import java.util.Arrays;
import java.util.List;

public final class ApiCheatSheet {
    /**
     * Each row holds a fully qualified class name followed by member names to describe. Order
     * within a row matters, because only the first twelve names form the priority block that is
     * kept ahead of the rest.
     */
    private static final String[][] CLASSES = {
            {"net.minecraft.world.entity.Entity", "position", "isAlive", "level", "isRemoved", "getUUID",
                    "teleport", "age", "uuid", "isSpectator", "getYRot", "alive", "setYRot", "getXRot", "blockPosition"},
            {"net.minecraft.nbt.CompoundTag", "contains", "putLong", "getLong", "putInt", "getInt",
                    "putBoolean", "getDouble", "putDouble", "getBoolean", "uuid", "Long", "Uuid", "put", "remove"},
            {"net.minecraft.world.level.Level", "isChunkLoaded", "getGameTime", "setBlock", "mayInteract",
                    "noCollision", "getBlockState", "destroyBlock", "isInWorldBounds", "time", "explode", "getMinY",
                    "destroyBlockProgress", "random", "isAir"},
            {"net.minecraft.server.level.ServerLevel", "isChunkLoaded", "getEntity", "getGameTime", "sendParticles",
                    "time", "chunk", "getPlayers", "addFreshEntity", "getPlayerByUUID", "mayInteract", "getServer",
                    "noCollision", "getMinY", "getHeight"},
            {"net.minecraft.world.item.ItemStack", "set", "hurtServer", "copy", "component", "decrement", "isOf",
                    "get", "getOrDefault", "getItem", "count", "increment", "enchant", "name", "item"},
            {"net.minecraft.world.entity.player.Player", "inventory", "abilities", "isSpectator", "dropItem",
                    "getMainHandItem", "status", "spectator", "isCreative", "getItemInHand", "cooldown", "sendAbilities",
                    "hunger", "canHarvest", "sneak"},
            {"net.minecraft.world.entity.LivingEntity", "setHealth", "isDead", "health", "walkAnimation", "hurtServer",
                    "attribute", "isAlive", "StatusEffect", "getItemBySlot", "statusEffect", "yBodyRot", "onDeath",
                    "getHealth", "canSee"},
            {"net.minecraft.world.entity.Mob", "persistent", "navigation", "despawn", "setNoAi",
                    "setPersistenceRequired", "setTarget", "ai", "target", "isAlive", "look", "initialize",
                    "lootTable", "getSensing", "AiDisabled"},
            {"net.minecraft.server.level.ServerPlayer", "teleport", "abilities", "level", "world", "camera",
                    "hurtServer", "isSpectator", "canModify", "inventory", "serverWorld", "giveItemStack", "isAlive",
                    "onDeath", "spectator"},
            {"net.minecraft.world.phys.Vec3", "multiply", "add", "normalize", "subtract", "length", "distance",
                    "crossProduct", "distanceTo", "squared", "squaredDistance", "lengthSquared", "ZERO", "dotProduct",
                    "distanceToSqr"},
            {"net.minecraft.world.effect.MobEffectInstance", "init", "getAmplifier", "getDuration", "getEffectType",
                    "particle", "icon", "duration", "amplifier", "hidden", "ambient", "isAmbient", "isInvisible",
                    "shouldShow"},
            {"net.minecraft.core.particles.ParticleTypes", "END_ROD", "FLAME", "EXPLOSION", "SMOKE", "FLASH", "PORTAL",
                    "ELECTRIC_SPARK", "ELECTRIC", "end_rod", "smoke", "SOUL_FIRE_FLAME", "flame", "electric", "SOUL"},
            {"net.minecraft.world.entity.ai.attributes.AttributeInstance", "setBaseValue", "base", "modifier",
                    "getValue", "value", "remove", "add", "setBase"},
            {"net.minecraft.world.phys.AABB", "expand", "stretch", "offset", "Box", "getCenter", "minX", "maxX", "of",
                    "contains", "contract", "minY", "minZ", "maxZ"},
            {"net.minecraft.world.effect.MobEffects", "SPEED", "RESISTANCE", "regeneration", "SLOW_FALLING",
                    "resistance", "STRENGTH", "SLOWNESS", "poison", "FIRE_RESISTANCE", "luck", "nausea", "HASTE", "jump", "fire"},
            {"net.minecraft.core.component.DataComponents", "attribute", "UNBREAKABLE", "TOOL", "custom", "ENCHANT",
                    "unbreakable", "CUSTOM", "ATTRIBUTE", "ATTRIBUTE_MODIFIERS", "item_name", "MAX_STACK_SIZE",
                    "FIRE", "REPAIR", "custom_data"},
            {"net.minecraft.server.MinecraftServer", "getPlayerList", "level", "getOverworld", "world", "getAllLevels",
                    "pvp", "isPvpEnabled", "overworld", "isPlayer", "spawn", "playerManager", "PlayerManager", "getTicks"},
            {"net.minecraft.world.level.block.state.BlockState", "isAir", "solid", "air", "isOf", "collision",
                    "fluid", "isSolidBlock", "isSideSolidFullSquare", "getFluidState", "replace", "getCollisionShape",
                    "getHardness", "isIn", "getBlock"},
            {"net.minecraft.world.entity.player.Inventory", "insert", "offer", "insertStack", "stack", "getStack", "main", "offerOrDrop", "setChanged",
                    "size", "empty", "drop", "selectedSlot", "offHand", "update"},
            {"net.minecraft.core.BlockPos", "ofFloored", "up", "down", "offset", "add", "asLong", "getX", "iterate", "fromLong"},
            {"net.minecraft.world.entity.ai.navigation.PathNavigation", "stop", "moveTo", "isDone",
                    "startMoving", "findPath", "findPathTo", "getCurrentPath", "idle",
                    "isValidPosition", "path", "startMovingAlong", "setCan", "tick"},
            {"net.minecraft.world.entity.item.ItemEntity", "pickup", "stack", "owner", "discard", "age", "delay", "thrower", "getStack",
                    "setStack", "setToDefaultPickupDelay", "throw", "fire", "hurtServer"},
            {"net.minecraft.world.entity.player.Abilities", "flying", "allow"},
            {"net.minecraft.core.Registry", "get", "getEntry", "entry", "getId", "stream", "entryOf", "contains",
                    "iterator", "getOrThrow", "iterateEntries", "iterate", "id", "streamEntries"},
            {"net.minecraft.world.entity.EntityTypes", "LIGHTNING_BOLT", "ENDERMITE", "VEX", "CHICKEN", "LIGHTNING", "spawn",
                    "getSpawnGroup", "SMALL_FIREBALL", "HUSK", "PIG", "COW", "SHEEP", "dimensions"}
    };
    /**
     * Stays null until the first complete build is published.
     */
    private static volatile String cached;

    public static String text() {
        // Reading the volatile field once into a local means the null check and the returned value
        // come from the same read.
        String built = cached;
        if (built != null) return built;
        StringBuilder out = new StringBuilder("QUICK API REFERENCE: exact Minecraft 26.3 official signatures of the members authors use most; these need no lookup_java.\n");
        out.append(ApiReferenceText.HOST_INDEX);
        // The catalog starts out knowing the common signatures, so members already shown there are
        // left out of every class section.
        ApiReferenceText.Catalog catalog = new ApiReferenceText.Catalog(JavaSignatures.common());
        for (String[] row : CLASSES) {
            // The list of member names to look up, without the leading class name.
            List<String> queries = Arrays.asList(row).subList(1, row.length);
            String described = JavaPrograms.describe(row[0], queries);
            // Classes whose lookup returns null or fails are skipped entirely rather than adding
            // error text to the reference.
            if (described == null || described.startsWith("Class not found") || described.startsWith("Could not")) continue;
            // The first twelve names (or fewer) are described separately and cut to whole lines
            // within 1400 characters. Passed as the priority part, they lead each section and are
            // not pushed out by the full description's other members.
            String priority = JavaPrograms.describe(row[0], queries.subList(0, Math.min(12, queries.size())));
            // Each section holds only members not yet shown for the same owner and is bounded to
            // 1400 characters plus the more-members marker.
            out.append(catalog.add(described,
                    ApiReferenceText.completeLines(priority, 1400), 1400));
        }
        return cached = out.toString();
    }

    private ApiCheatSheet() {}
}
