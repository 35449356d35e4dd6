/*
 * WorldContext carries a single rule invocation's inputs and gives the rule a way to act on the
 * world. The constructor fixes the event, server, level, player, entity and timing, and shares the
 * rule's own state tag. The caller fills the mutable public fields with event-specific details.
 * Rule code can cancel the hooked call through cancel(), and the other methods forward to
 * WorldRules, BuildQueue and LiveNetwork, passing this context's rule or world.
 */
package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.BuildQueue;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.WorldRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Host surface exposed to custom world rules. */
public final class WorldContext {
  public final String event;
  public final MinecraftServer server;
  public final ServerLevel world;
  public final ServerPlayer player;
  public final Entity entity;
  /**
   * Points at the same tag object as rule.state, so writes made here are seen by later contexts of
   * the same rule.
   */
  public final CompoundTag state;
  public final long tick;
  public final double dt;
  private final WorldRules.Rule rule;

  public BlockPos pos;
  public Entity other;
  public BlockState blockState;
  public Direction side;
  public InteractionHand hand = InteractionHand.MAIN_HAND;
  public ItemStack stack = ItemStack.EMPTY;
  public DamageSource damageSource;
  public float amount;
  public String action = "";
  public String message = "";
  public CompoundTag data = new CompoundTag();
  public String hook = "";
  public String at = "";
  public Object self;
  public Object[] args = new Object[0];

  // Set through cancel() to replace the result of the hooked call.
  public Object returnValue;
  public boolean cancelled;

  public WorldContext(
      WorldRules.Rule rule,
      String event,
      MinecraftServer server,
      ServerLevel world,
      ServerPlayer player,
      Entity entity,
      double dt) {
    this.rule = rule;
    this.event = event;
    this.server = server;
    this.world = world;
    this.player = player;
    this.entity = entity;
    this.dt = dt;
    this.state = rule.state;
    // The world must not be null in this constructor, because its game time is read here.
    this.tick = world.getGameTime();
    // Chooses the entity's block position first, then the player's, and falls back to the origin
    // when both are null.
    this.pos =
        entity != null ? entity.blockPosition() : player != null ? player.blockPosition() : BlockPos.ZERO;
  }

  /** Context for a rule patch, without a live server, world or player. */
  public WorldContext(WorldRules.Rule rule, long tick) {
    this.rule = rule;
    // Server, world and player are null here, so serverThread() returns false and the tick comes
    // from the caller.
    this.event = "on_patch";
    this.server = null;
    this.world = null;
    this.player = null;
    this.entity = null;
    this.dt = 0;
    this.state = rule.state;
    this.tick = tick;
    this.pos = BlockPos.ZERO;
  }

  public void cancel(Object value) {
    // The flag and the value are set together, and a null value is stored as it is.
    cancelled = true;
    returnValue = value;
  }

  /** True when called on the server thread. */
  public boolean serverThread() {
    // Returns false without a server, as in a patch context.
    return server != null && server.isSameThread();
  }

  public void subscribe(String type) {
    // The wildcard passes null to WorldRules.subscribe instead of an entity type.
    if (type.equals("*")) {
      WorldRules.subscribe(rule, null);
      return;
    }
    Identifier id = Identifier.tryParse(type);
    // A malformed id makes tryParse return null, and a well-formed but unregistered id such as an
    // unknown namespace entry is rejected the same way, both with IllegalArgumentException.
    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
      throw new IllegalArgumentException("Unknown entity type " + type);
    }
    WorldRules.subscribe(rule, BuiltInRegistries.ENTITY_TYPE.getValue(id));
  }

  public void subscribe(EntityType<?> type) {
    WorldRules.subscribe(rule, type);
  }

  public void unsubscribe(EntityType<?> type) {
    WorldRules.unsubscribe(rule, type);
  }

  public boolean down(ServerPlayer player, int button) {
    // The button is a bitmask tested against the player's current input bits, for example input 6
    // with button 4 gives 6 & 4 = 4, so it returns true.
    return (LiveNetwork.input(player) & button) != 0;
  }

  public void visual(String channel, CompoundTag payload, Vec3 center, int ticks, double radius) {
    WorldRules.visual(rule, world, channel, payload, center, ticks, radius);
  }

  /**
   * Play a sound. A namespaced name plays as a vanilla sound; any other name is sent to clients
   * through the {@code _sound} visual channel.
   */
  public void sound(String name, Vec3 center, float volume, float pitch) {
    // Any colon counts as namespaced, so a name like "minecraft:block.note_block.bell" goes
    // straight to LiveNetwork.
    if (name.contains(":")) {
      LiveNetwork.vanillaSound(world, name, center, volume, pitch);
      return;
    }
    CompoundTag payload = new CompoundTag();
    payload.putString("name", name);
    payload.putFloat("volume", volume);
    payload.putFloat("pitch", pitch);
    // The radius is never below 16 and grows with volume, for example volume 0.5 gives 16 and
    // volume 2 gives 32, and the payload lives for 2 ticks.
    WorldRules.visual(rule, world, "_sound", payload, center, 2, Math.max(16, 16 * volume));
  }

  public void build(BlockPos pos, BlockState state) {
    BuildQueue.block(world, pos, state);
  }

  public void buildTemplate(String templateId, BlockPos origin, Rotation rotation) {
    BuildQueue.template(world, templateId, origin, rotation);
  }

  /** Queue an action behind the pending build work; failures are logged. */
  public void afterBuild(Runnable action) {
    // A failing action does not propagate; only the error's toString is logged at warn level.
    BuildQueue.then(action, error -> DrasaFen.LOGGER.warn("World mod afterBuild failed: {}", error.toString()));
  }

  public int buildPending() {
    return BuildQueue.pending();
  }

  public void prepareSite(BlockPos c0, BlockPos c1, BlockState ground) {
    BuildQueue.site(world, c0, c1, ground);
  }

  public boolean ask(String npc, String text, String callbackId) {
    return WorldRules.ask(rule, npc, text, callbackId);
  }

  public void broadcast(String text) {
    // Requires a live server, so it suits the event constructor rather than a patch context.
    server.getPlayerList().broadcastSystemMessage(Component.literal(text), false);
  }
}
