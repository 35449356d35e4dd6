/*
 * Bundles what a Java discovery behavior sees for one event: the world, the triggering player, the
 * persistent state tag, the host that raised it (item stack, robot mob, placed block or script
 * body) and per-event details that handlers may change. Its methods pass work to the game layer:
 * sounds and visuals to LiveNetwork, building to BuildQueue, panels to PanelSessions and NPC
 * questions to NpcBrain. Rider input is read from the mob and counts only while it is recent. The
 * callbacks in ask and afterBuild run later, so they hold copied ids and hosts rather than the
 * context itself. An answer from ask comes back as a new on_answer event through ScriptRuntime or
 * JavaRuntime.
 */
package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.BuildQueue;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.EntityIdentity;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.NpcBrain;
import dev.drasafen.game.PanelSessions;
import dev.drasafen.game.ProcessorInventoryPolicy;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Context handed to Java discovery behavior for one event. */
public final class BehaviorContext {
   public final String event;
   public final Discovery discovery;
   public final ServerLevel world;
   public final ServerPlayer player;
   /**
    * Persistent tag for this host, shared across events; soundCue stores its throttle times here
    * under _ic_sound_ keys, and JavaRuntime records stop errors in it.
    */
   public final CompoundTag state;
   public final ItemStack stack;
   public final RobotEntity mob;
   public final DiscoveryBlock.Data block;
   public final ScriptBodyEntity body;
   public final LivingEntity target;
   public final Vec3 origin;
   public final double dt;
   /**
    * Game time read once in the constructor, so every check within one event, such as the rider
    * input window, uses the same tick.
    */
   public final long tick;
   /**
    * A placed block is its own container, otherwise the mob's inventory is used; item and body
    * hosts get null.
    */
   public final Container inventory;
   public Entity other;
   public BlockPos pos;
   public Direction side;
   public InteractionHand hand = InteractionHand.MAIN_HAND;
   public DamageSource damageSource;
   public float amount;
   public HitResult collision;
   /**
    * Used by on_answer events: ask puts the caller's tag here (empty when the tag is null) and
    * puts text or error into data.
    */
   public String action = "";
   public CompoundTag data = new CompoundTag();

   public boolean isEntity(Entity entity, String idOrTag) {
      return EntityIdentity.matches(entity, idOrTag);
   }

   public boolean down(int buttons) {
      // True when any of the given button bits is held; for example, buttons 0b101 matches if bit
      // 0 or bit 2 is set in the player's input mask.
      return (LiveNetwork.input(this.player) & buttons) != 0;
   }

   public void visual(String channel, CompoundTag payload, Vec3 position, int durationTicks, double range) {
      LiveNetwork.visual(this, channel, payload, position, durationTicks, range);
   }

   /** Plays a namespaced vanilla sound directly; other names go through the visual channel. */
   public void sound(String event, Vec3 position, float volume, float pitch) {
      // A colon marks a namespaced id. The fallback visual lasts 2 ticks, and its range grows with
      // volume but never drops below 16, so volume 0.5 gives 16 and volume 3 gives 48.
      if (event.contains(":")) {
         LiveNetwork.vanillaSound(this.world, event, position, volume, pitch);
      } else {
         CompoundTag data = new CompoundTag();
         data.putString("name", event);
         data.putFloat("volume", volume);
         data.putFloat("pitch", pitch);
         LiveNetwork.visual(this, "_sound", data, position, 2, Math.max(16.0F, 16.0F * volume));
      }
   }

   /** Plays a material sound palette cue, rate-limited per cue name. */
   public void soundCue(String cueName, Vec3 position, float volume, float pitch) {
      // A NaN or infinite volume or pitch makes the sum non-finite and skips the cue, as does a
      // volume of zero or less.
      if (Float.isFinite(volume + pitch) && !(volume <= 0.0F)) {
         MaterialSoundPalette.Cue cue = MaterialSoundPalette.cue(cueName);
         String lastKey = "_ic_sound_" + cueName;
         long now = this.world.getGameTime();
         long last = this.state.getLongOr(lastKey, 0L);
         // Throttles only when a time is stored and is not ahead of the clock. With an interval of
         // 4 and a last play at 100, now 103 returns and now 104 plays; a stored time in the
         // future lets the cue play and overwrites it.
         if (this.state.contains(lastKey) && now >= last && now - last < cue.minIntervalTicks()) {
            return;
         }

         this.state.putLong(lastKey, now);
         // One random factor between 0.97 and 1.03 is shared by every layer, so the whole cue
         // shifts pitch together.
         float variation = 0.97F + this.world.getRandom().nextFloat() * 0.06F;

         for (MaterialSoundPalette.Layer layer : cue.layers()) {
            // The caller's volume is clamped to 0..1 and pitch to 0.85..1.15 before layer scaling;
            // volume 1.4 and pitch 1.3 on a layer of 0.5 and 1.0 give 0.5 and 1.15 times the
            // variation.
            this.sound(
               layer.event(),
               position,
               Math.clamp(volume, 0.0F, 1.0F) * layer.volume(),
               Math.clamp(pitch, 0.85F, 1.15F) * layer.pitch() * variation
            );
         }
      }
   }

   /** Queues one block placement. */
   public void build(BlockPos at, BlockState state) {
      BuildQueue.block(this.world, at, state);
   }

   /** Queues placement of a named template. */
   public void buildTemplate(String templateId, BlockPos at, Rotation rotation) {
      BuildQueue.template(this.world, templateId, at, rotation);
   }

   /** Runs an action once the queued builds are done; failures are logged and reported to the owner. */
   public void afterBuild(Runnable action) {
      // The name, owner UUID and server are captured now so the error callback does not hold this
      // single-event context.
      String name = this.discovery.readableName();
      UUID owner = this.player == null ? null : this.player.getUUID();
      MinecraftServer server = this.world.getServer();
      BuildQueue.then(action, error -> {
         DrasaFen.LOGGER.warn("{} afterBuild failed: {}", name, error.toString());
         // The owner is looked up only when the error arrives; if they are offline, only the log
         // entry remains.
         ServerPlayer p = owner == null ? null : server.getPlayerList().getPlayer(owner);
         if (p != null) {
            NativeApi.message(
               p,
               Component.literal(name + ": build finish step failed (" + error.getClass().getSimpleName() + ")"),
               false
            );
         }
      });
   }

   /** Number of pending build jobs. */
   public int buildPending() {
      return BuildQueue.pending();
   }

   /** Queues site preparation between two corners with the given foundation. */
   public void prepareSite(BlockPos from, BlockPos to, BlockState foundation) {
      BuildQueue.site(this.world, from, to, foundation);
   }

   /** Asks an NPC persona; the answer or error arrives as an on_answer event. */
   public boolean ask(String persona, String message, String tag) {
      MinecraftServer server = this.world.getServer();
      UUID owner = this.player == null ? null : this.player.getUUID();
      String id = this.discovery.id();
      String instance = Stacks.instance(this.stack);
      RobotEntity hostMob = this.mob;
      DiscoveryBlock.Data hostBlock = this.block;
      // The host is the mob, else the block, else an interned key built from the discovery id and
      // the stack instance, so repeated asks from the same item instance pass the identical String
      // object.
      Object host = hostMob != null ? hostMob
         : (hostBlock != null ? hostBlock : ("item:" + id + ":" + instance).intern());
      BiConsumer<String, String> deliver = (text, error) -> {
         Consumer<BehaviorContext> details = ctx -> {
            ctx.action = tag == null ? "" : tag;
            if (text != null) {
               ctx.data.putString("text", text);
            }

            if (error != null) {
               ctx.data.putString("error", error);
            }
         };
         // Resolved at delivery time and may be null; mob and block hosts still get the event
         // without a player, but item hosts get nothing.
         ServerPlayer online = owner == null ? null : server.getPlayerList().getPlayer(owner);
         if (hostMob != null) {
            // A mob that was removed while the answer was pending drops it without notice.
            if (!hostMob.isRemoved()) {
               ScriptRuntime.entity("on_answer", hostMob, online, details);
            }
         } else if (hostBlock != null) {
            if (!hostBlock.isRemoved()) {
               // Block hosts get a context from ScriptRuntime, filled in by details and run
               // directly through JavaRuntime; setChanged then marks the block entity dirty so
               // that state edits are saved.
               BehaviorContext ctx = ScriptRuntime.blockContext("on_answer", hostBlock, online);
               details.accept(ctx);
               JavaRuntime.invoke(hostBlock, ctx);
               hostBlock.setChanged();
            }
         } else if (online != null) {
            // Item hosts: find the matching stack instance in the owner's inventory.
            for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
               ItemStack s = online.getInventory().getItem(i);
               Discovery d = Stacks.definition(s);
               // Only the first stack whose discovery id and instance both match gets the event,
               // and only the owner's own inventory is searched.
               if (d != null && d.id().equals(id) && Stacks.instance(s).equals(instance)) {
                  ScriptRuntime.itemEvent("on_answer", s, online, details);
                  return;
               }
            }
         }
      };
      // Returns NpcBrain's result; an error with a null message is delivered as the string "null".
      return NpcBrain.ask(server, host, persona, message, text -> deliver.accept(text, null), error -> deliver.accept(null, String.valueOf(error.getMessage())));
   }

   public BehaviorContext(
      String event,
      Discovery discovery,
      ServerLevel world,
      ServerPlayer player,
      CompoundTag state,
      ItemStack stack,
      RobotEntity mob,
      DiscoveryBlock.Data block,
      ScriptBodyEntity body,
      LivingEntity target,
      Vec3 origin,
      double dt
   ) {
      this.event = event;
      this.discovery = discovery;
      this.world = world;
      this.player = player;
      this.state = state;
      this.stack = stack;
      this.mob = mob;
      this.block = block;
      this.body = body;
      this.target = target;
      this.origin = origin;
      this.dt = dt;
      this.tick = world.getGameTime();
      this.inventory = block != null ? block : (mob != null ? mob.inventory() : null);
      // containing floors each coordinate, so origin (1.7, 64.2, -0.3) gives pos (1, 64, -1);
      // handlers may reassign pos.
      this.pos = BlockPos.containing(origin);
      // Null unless a script body raised the event.
      this.collision = body == null ? null : body.contact;
   }

   public boolean riding() {
      // Riding means the context's player is seated on this exact mob.
      return this.mob != null && this.player != null && this.player.getVehicle() == this.mob;
   }

   private boolean fresh() {
      // Input counts only while riding and when it is at most 10 ticks old. At tick 100, inputAt
      // 90 is fresh but 89 is stale, so the axis and button getters fall back to zero or false.
      return this.riding() && this.tick - this.mob.inputAt <= 10L;
   }

   public float forward() {
      return this.fresh() ? this.mob.inputForward : 0.0F;
   }

   public float strafe() {
      return this.fresh() ? this.mob.inputStrafe : 0.0F;
   }

   public boolean primary() {
      return this.fresh() && this.mob.inputPrimary;
   }

   public boolean secondary() {
      return this.fresh() && this.mob.inputSecondary;
   }

   public boolean jump() {
      return this.fresh() && this.mob.inputJump;
   }

   public GoalSelector goals() {
      // Goal selectors exist only for mob hosts; items, blocks and bodies get null here and from
      // targets.
      return this.mob == null ? null : this.mob.behaviorGoals();
   }

   public GoalSelector targets() {
      return this.mob == null ? null : this.mob.behaviorTargets();
   }

   public void drive(double blocksPerSecond, double degreesPerSecond) {
      if (this.mob != null) {
         this.mob.drive(blocksPerSecond, degreesPerSecond);
      }
   }

   public void openInventory(Component title) {
      // Needs both a player to show the menu to and a container; a 9-slot container opens a
      // one-row chest view, and any other size opens the three-row layout.
      if (this.player != null && this.inventory != null) {
         this.player
            .openMenu(new SimpleMenuProvider((sync, inv, p) -> {
               return this.inventory.getContainerSize() == 9
                  ? new ChestMenu(MenuType.GENERIC_9x1, sync, inv, this.inventory, 1)
                  : ChestMenu.threeRows(sync, inv, this.inventory);
            }, title));
      }
   }

   public void openPanel(Panel panel) {
      PanelSessions.open(this, panel);
   }

   public boolean panelOpen() {
      return PanelSessions.isOpen(this);
   }

   public void closePanel() {
      PanelSessions.close(this);
   }

   public void openBrowser(Component title, String httpsUrl) {
      PanelSessions.openBrowser(this, title, httpsUrl);
   }

   public void configureProcessor(int inputSlot, int outputSlot, Item... acceptedInputs) {
      if (this.block != null && this.inventory != null) {
         // The block is marked changed only when configure returns true.
         if (ProcessorInventoryPolicy.configure(this.state, this.inventory.getContainerSize(), inputSlot, outputSlot, acceptedInputs)) {
            this.block.setChanged();
         }
      } else {
         // Reached whenever there is no block host, because a block host always supplies its own
         // container.
         throw new IllegalStateException("Processor inventory policy requires a placed block");
      }
   }

   public void openProcessor(Component title, int inputSlot, int outputSlot, String progressKey, int totalTicks, Predicate<ItemStack> acceptedInput) {
      if (this.player != null && this.inventory != null) {
         Objects.requireNonNull(title, "Processor title");
         DiscoveryBlock.Data hostBlock = this.block;
         RobotEntity hostMob = this.mob;
         Discovery expectedDiscovery = this.discovery;
         // Decides whether the menu stays usable: the player must stay in this world, and the host
         // captured at open time must still be the live block entity at its position, or a live
         // mob, running the same discovery within 8 blocks (64 is the squared distance).
         java.util.function.Predicate<Player> usable = p -> {
            if (p.level() != this.world) {
               return false;
            } else if (hostBlock != null) {
               return !hostBlock.isRemoved()
                  && this.world.getBlockEntity(hostBlock.getBlockPos()) == hostBlock
                  && hostBlock.discovery == expectedDiscovery && p.distanceToSqr(Vec3.atCenterOf(hostBlock.getBlockPos())) <= 64.0;
            } else {
               return hostMob != null && !hostMob.isRemoved() && hostMob.isAlive() && hostMob.discovery() == expectedDiscovery && p.distanceToSqr(hostMob) <= 64.0;
            }
         };
         this.player
            .openMenu(
               new SimpleMenuProvider(
                  (sync, inv, p) -> new ProcessorScreenHandler(sync, inv, this.inventory, inputSlot, outputSlot, this.state, progressKey, totalTicks, acceptedInput, usable),
                  title
               )
            );
      }
   }

   public ScriptBodyEntity createBody(Vec3 position, Vec3 velocity) {
      // Returns null when there is no player, when the entity type yields nothing or when the
      // world refuses to add it; the body is configured with this discovery, player and state tag.
      if (this.player == null) {
         return null;
      } else {
         ScriptBodyEntity created = DrasaFen.SCRIPT_BODY.create(this.world, EntitySpawnReason.TRIGGERED);
         if (created == null) {
            return null;
         } else {
            created.configure(this.discovery, this.player, this.state);
            created.setPos(position);
            created.setDeltaMovement(velocity);
            created.syncVelocity = true;
            return this.world.addFreshEntity(created) ? created : null;
         }
      }
   }

   public ScriptBodyEntity createBody(String visualRole, Vec3 position, Vec3 velocity) {
      return this.createBody(visualRole, position, velocity, false);
   }

   public ScriptBodyEntity createBody(String visualRole, Vec3 position, Vec3 velocity, boolean velocityAligned) {
      // The role is checked before the player test, so checkedVisualRole runs even when no body is
      // made.
      String role = ScriptBodyEntity.checkedVisualRole(visualRole);
      if (this.player == null) {
         return null;
      } else {
         ScriptBodyEntity created = DrasaFen.SCRIPT_BODY.create(this.world, EntitySpawnReason.TRIGGERED);
         if (created == null) {
            return null;
         } else {
            created.configure(this.discovery, this.player, this.state);
            created.setVisualRole(role);
            created.setVelocityAligned(velocityAligned);
            created.setPos(position);
            created.setDeltaMovement(velocity);
            created.syncVelocity = true;
            return this.world.addFreshEntity(created) ? created : null;
         }
      }
   }

   /**
    * Unlike createBody, this works without a player; the mob then gets a null owner UUID.
    */
   public RobotEntity createMob(Vec3 position) {
      RobotEntity created = DrasaFen.ROBOT.create(this.world, EntitySpawnReason.TRIGGERED);
      if (created == null) {
         return null;
      } else {
         created.setDiscovery(this.discovery, this.player == null ? null : this.player.getUUID());
         created.setPos(position);
         return this.world.addFreshEntity(created) ? created : null;
      }
   }
}
