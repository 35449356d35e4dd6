/*
 * Routes vanilla item callbacks for generated items through the Discovery definition that
 * Stacks.definition reads from each stack. Each override checks the definition's family, traits,
 * flags and program, offers the event to a ScriptRuntime hook where one applies, and then runs
 * built-in behaviour or falls back to the vanilla Item method. The built-in behaviour covers
 * consumable charges, heal and blink materials, robot placement, tool speed and drops, and hit
 * effects. A consumable's spent charges live in the stack's script state under "_ic_charges", read
 * and written back through ScriptRuntime.state. Hit effects and material use share the player's
 * per-item cooldown.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ItemTraits;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Vanilla item presence with Infinite Crafter behaviour. */
public class DiscoveryItem extends Item {
    public DiscoveryItem(Properties settings) { super(settings); }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level world, LivingEntity user) {
        Discovery d = Stacks.definition(stack);
        // Client-side calls, stacks without a definition, and users that are not server players
        // get only vanilla behaviour.
        if (world.isClientSide() || d == null || !(user instanceof ServerPlayer player)) {
            return super.finishUsingItem(stack, world, user);
        }
        if (d.family().equals("consumable") && d.traits() != null) {
            // A false result from on_consume hands the stack back unchanged, so no charge is
            // spent.
            if (!ScriptRuntime.item("on_consume", stack, player, null, 0.05)) return stack;
            if (!player.isCreative()) {
                ItemTraits.Consumable c = d.traits().consumable();
                CompoundTag state = ScriptRuntime.state(stack);
                // Charges count up from 0. With uses() of 3, the first two consumes store 1 and 2,
                // and the third reaches 3, clears the counter and takes one item. A uses() of 1 or
                // less takes an item on every consume.
                int used = state.getIntOr("_ic_charges", 0) + 1;
                if (used >= c.uses()) {
                    // The counter is cleared before shrinking so the remaining items start with no
                    // charges spent. The edited tag only takes effect once it is stored with the
                    // two-argument state call.
                    state.remove("_ic_charges");
                    ScriptRuntime.state(stack, state);
                    stack.shrink(1);
                    var remainder = Stacks.remainder(c.remainder());
                    if (remainder.isPresent()) {
                        // If that was the last item, the remainder replaces the stack in hand;
                        // otherwise it goes into the inventory.
                        if (stack.isEmpty()) return remainder.get();
                        player.getInventory().placeItemBackInInventory(remainder.get(), net.minecraft.util.Prediction.SERVER_ONLY);
                    }
                } else {
                    state.putInt("_ic_charges", used);
                    ScriptRuntime.state(stack, state);
                }
            }
            return stack;
        } else {
            // Non-consumables run the hook only for its effects; its result is ignored and vanilla
            // finishing still follows.
            if (d.program() != null) ScriptRuntime.item("on_consume", stack, player, null, 0.05);
            if (d.has("heal")) player.heal(2);
        }
        return super.finishUsingItem(stack, world, user);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Discovery d = Stacks.definition(stack);
        // Consumables only start the use animation here, and finishUsingItem does the work when it
        // ends. A stack whose script state holds "_ic_error" fails instead.
        if (d != null && d.family().equals("consumable")) {
            if (ScriptRuntime.state(stack).contains("_ic_error")) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        // The client reports SUCCESS without running the script. On the server, a false on_use
        // result falls through to the material handling below.
        if (d != null && d.program() != null && !java.util.Set.of("food", "robot", "block").contains(d.family())) {
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            if (ScriptRuntime.item("on_use", stack, (ServerPlayer) player, null, 0.05)) return InteractionResult.CONSUME;
        }
        // Heal and blink materials are single-shot: a use that does something costs one item and
        // starts a 200-tick cooldown.
        if (d != null && d.family().equals("material") && (d.has("heal") || d.has("blink"))) {
            if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
            boolean used = false;
            if (!world.isClientSide()) {
                // Healing counts as a use only below max health, so a full-health player keeps the
                // item.
                if (d.has("heal") && player.getHealth() < player.getMaxHealth()) {
                    player.heal(4);
                    used = true;
                }
                if (d.has("blink")) {
                    // The look vector is flattened to horizontal and normalised, so its length is
                    // about 1 unless the player looks nearly straight up or down, and then the
                    // loop is skipped.
                    Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
                    // The farthest spot is tried first (4, then 3, 2, 1 blocks), and the first
                    // that passes every check is taken.
                    for (int distance = 4; distance >= 1 && look.lengthSqr() > 0.5; --distance) {
                        Vec3 pos = player.position().add(look.scale(distance));
                        BlockPos foot = BlockPos.containing(pos);
                        // Probe the destination chunk before teleporting.
                        if (world.getWorldBorder().isWithinBounds(foot)
                                && world.hasChunkAt(foot)
                                && world.noCollision(player, player.getBoundingBox().move(pos.subtract(player.position())))
                                && world.getBlockState(foot.below()).isRedstoneConductor(world, foot.below())
                                && world.getFluidState(foot).isEmpty()) {
                            // The cast holds because this branch runs only when the world is not
                            // client side.
                            ServerLevel serverWorld = (ServerLevel) world;
                            Vec3 origin = player.position();
                            serverWorld.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                                    origin.x, origin.y + 0.8, origin.z, 24, 0.25, 0.55, 0.25, 0.12);
                            player.teleportTo(pos.x, pos.y, pos.z);
                            serverWorld.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                                    pos.x, pos.y + 0.8, pos.z, 24, 0.25, 0.55, 0.25, 0.12);
                            // A null player means everyone nearby hears the sound, including the
                            // user.
                            world.playSound(null, BlockPos.containing(origin), SoundEvents.ENDERMAN_TELEPORT,
                                    SoundSource.PLAYERS, 0.6F, 1.1F);
                            used = true;
                            break;
                        }
                    }
                }
                // Cooldown and item cost apply only after a heal or teleport actually happened.
                if (used) {
                    player.getCooldowns().addCooldown(stack, 200);
                    if (!player.isCreative()) stack.shrink(1);
                } else if (d.has("blink")) {
                    NativeApi.message(player, net.minecraft.network.chat.Component.literal("There is no free space ahead to teleport into."), true);
                }
            }
            // SUCCESS is returned on both sides, even when nothing happened.
            return InteractionResult.SUCCESS;
        }
        return super.use(world, player, hand);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Discovery d = Stacks.definition(stack);
        // Non-robot items first offer the click to on_use_block with the clicked position, face
        // and hand, and a true result ends handling. Robots skip straight to placement.
        if (d != null && !d.family().equals("robot")
                && context.getPlayer() instanceof ServerPlayer p
                && ScriptRuntime.itemEvent("on_use_block", stack, p, c -> {
                    c.pos = context.getClickedPos();
                    c.side = context.getClickedFace();
                    c.hand = context.getHand();
                })) return InteractionResult.CONSUME;
        if (d != null && d.family().equals("robot")) {
            Player player = context.getPlayer();
            Level world = context.getLevel();
            // The robot goes into the block next to the clicked face, not into the clicked block.
            BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
            if (player == null || !world.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
                return InteractionResult.FAIL;
            }
            // The permission checks run before this return so both sides refuse the same clicks.
            if (world.isClientSide()) return InteractionResult.SUCCESS;
            // The count covers RobotEntity instances in the target block's box grown by 16 blocks
            // on every side; 24 or more blocks placement.
            if (world.getEntitiesOfClass(RobotEntity.class, new AABB(pos).inflate(16), r -> true).size() >= 24) {
                NativeApi.message(player, Component.literal("There are already 24 creatures nearby. Move farther away before placing another."), true);
                return InteractionResult.FAIL;
            }
            RobotEntity robot = DrasaFen.ROBOT.create(world, EntitySpawnReason.TRIGGERED);
            if (robot == null) return InteractionResult.FAIL;
            robot.setDiscovery(d, player.getUUID());
            // The robot receives a copy of the stack's script state, so later edits on either side
            // do not affect the other.
            robot.scriptState = ScriptRuntime.state(stack).copy();
            // Centred on the block and turned 180 degrees from the player's yaw, so it faces the
            // player.
            robot.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot() + 180, 0);
            // A blocked spot fails here, before anything is spent.
            if (!world.noCollision(robot)) return InteractionResult.FAIL;
            // Outside creative, the robot keeps a single-count copy of the item along with the
            // placer's UUID.
            if (!player.isCreative()) robot.markDeployed(stack.copyWithCount(1), player.getUUID());
            world.addFreshEntity(robot);
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.CONSUME;
        }
        return super.useOn(context);
    }

    /**
     * The script hook runs on every server-side hit by a player, cooldown or not.
     */
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        Discovery d = Stacks.definition(stack);
        if (d == null || attacker.level().isClientSide() || !(attacker instanceof Player player)) return;
        if (d.program() != null) ScriptRuntime.item("on_hit", stack, (ServerPlayer) player, target, 0.05);
        // Frost and heal trigger only while the item is off cooldown. When a definition has both,
        // both apply on the same hit and both cooldown calls are made.
        if (!player.getCooldowns().isOnCooldown(stack)) {
            if (d.has("frost")) {
                // Slowness at amplifier 0 for 40 ticks.
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
                player.getCooldowns().addCooldown(stack, 60);
            }
            if (d.has("heal")) {
                player.heal(1);
                player.getCooldowns().addCooldown(stack, 100);
            }
        }
        // Damageable items lose one durability per hit whether or not any effect fired.
        if (stack.isDamageableItem()) stack.hurtAndBreak(1, attacker, EquipmentSlot.MAINHAND);
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Stacks with a vanilla TOOL component use vanilla mining rules instead of the definition.
        if (stack.has(DataComponents.TOOL)) return super.getDestroySpeed(stack, state);
        Discovery d = Stacks.definition(stack);
        if (d != null && d.family().equals("tool")
                && state.is(d.shape().equals("axe") ? net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE : net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)) {
            // Speed grows by half a point per power level; for example, power 4 gives 3 + 4 × 0.5
            // = 5. Shape "axe" picks the axe tag, and any other shape picks the pickaxe tag.
            return 3 + d.power() * 0.5F;
        }
        return super.getDestroySpeed(stack, state);
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        if (stack.has(DataComponents.TOOL)) return super.isCorrectToolForDrops(stack, state);
        Discovery d = Stacks.definition(stack);
        // Drops need the tool family and the tag matching its shape, and any block in
        // INCORRECT_FOR_IRON_TOOL is excluded.
        return d != null && d.family().equals("tool") && !state.is(net.minecraft.tags.BlockTags.INCORRECT_FOR_IRON_TOOL)
                && state.is(d.shape().equals("axe") ? net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE : net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        // A true on_use_entity result, given the target and hand, ends handling with SUCCESS.
        if (user instanceof ServerPlayer player && ScriptRuntime.itemEvent("on_use_entity", stack, player, c -> {
            c.other = target;
            c.hand = hand;
        })) return InteractionResult.SUCCESS;
        return super.interactLivingEntity(stack, user, target, hand);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level world, LivingEntity user, int remainingUseTicks) {
        if (user instanceof ServerPlayer player) {
            // The remaining use ticks go to the script as its amount; the result is ignored.
            ScriptRuntime.itemEvent("on_release", stack, player, c -> c.amount = remainingUseTicks);
        }
        return super.releaseUsing(stack, world, user, remainingUseTicks);
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level world, BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) {
        if (miner instanceof ServerPlayer player) {
            // on_mine fires before the durability logic and cannot cancel it.
            ScriptRuntime.itemEvent("on_mine", stack, player, c -> c.pos = pos);
        }
        if (stack.has(DataComponents.TOOL)) return super.mineBlock(stack, world, state, pos, miner);
        // Blocks with a destroy speed of 0 cost no durability.
        if (!world.isClientSide() && stack.isDamageableItem() && state.getDestroySpeed(world, pos) != 0) {
            stack.hurtAndBreak(1, miner, EquipmentSlot.MAINHAND);
        }
        return true;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        Discovery d = Stacks.definition(stack);
        // Seconds are turned into ticks and rounded up: 1.6 seconds gives 32 ticks, and 0.01
        // seconds gives 1.
        return d == null || d.traits() == null || d.traits().consumable() == null ? super.getUseDuration(stack, user) :
                (int) Math.ceil(d.traits().consumable().seconds() * 20.0);
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        Discovery d = Stacks.definition(stack);
        if (d == null || d.traits() == null) return super.getUseAnimation(stack);
        // A drink food takes priority over the consumable's own animation.
        if (d.traits().food() != null && d.traits().food().drink()) {
            return net.minecraft.world.item.ItemUseAnimation.DRINK;
        }
        if (d.traits().consumable() == null) return super.getUseAnimation(stack);
        // Only "drink" and "bow" are recognised; any other string, including an unknown one, plays
        // the eating animation.
        return switch (d.traits().consumable().animation()) {
            case "drink" -> net.minecraft.world.item.ItemUseAnimation.DRINK;
            case "bow" -> net.minecraft.world.item.ItemUseAnimation.BOW;
            default -> net.minecraft.world.item.ItemUseAnimation.EAT;
        };
    }
}
