/*
 * Runs a discovery's compiled Java behavior for one event on a host that keeps a Session through
 * BehaviorHost. A stored error stops every event unless it is a tick-budget pause, which is
 * cleared on the next call. The session is keyed by a hash of the source. While a new build is
 * still loading, the old instance keeps handling events; once it is ready, a fresh instance gets
 * on_init over the same state. If init fails, the state and mob goals are restored and the hash is
 * marked rejected, so it is not retried until the source changes. Any other failure goes to stop,
 * and every call ends the budget and syncs LiveNetwork.
 */
package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.DreamTrials;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.NativeApi;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/** Loads, initializes and invokes Java discovery behavior, stopping it on failure. */
public final class JavaRuntime {
   public static boolean invoke(Object host, BehaviorContext c) {
      if (DreamTrials.blocksScripts(c)) {
         return false;
      }
      if (c.state.contains("_ic_error")) {
         // Any stored error other than a budget pause keeps the behavior stopped until the error
         // key is removed.
         if (!c.state.getStringOr("_ic_error", "").contains("Behavior exceeded its tick budget")) {
            return false;
         }
         c.state.remove("_ic_error");
         DrasaFen.LOGGER.info("Java behavior {} resumed after an old time-budget pause", c.discovery.id());
      }

      try {
         RuntimeBudget.begin();
         String hash = JavaPrograms.hash(c.discovery.program().source());
         BehaviorHost storage = (BehaviorHost)host;
         JavaRuntime.Session session = (JavaRuntime.Session)storage.drasafen$getModule();
         // Loads only when there is no session or the hash matches neither the running build nor
         // the last rejected one.
         if (session == null || !hash.equals(session.hash()) && !hash.equals(session.rejected())) {
            CompletableFuture<Class<? extends DiscoveryBehavior>> ready = JavaPrograms.load(c.discovery.program().source());
            if (!ready.isDone()) {
               // With no session yet, events return false until compilation finishes.
               return session != null && session.behavior().onEvent(c);
            }

            CompoundTag saved = c.state.copy();
            // Goals are copied before on_init because init may add goals of its own.
            List<WrappedGoal> oldGoals = c.mob == null ? List.of() : List.copyOf(c.mob.behaviorGoals().getAvailableGoals());
            List<WrappedGoal> oldTargets = c.mob == null ? List.of() : List.copyOf(c.mob.behaviorTargets().getAvailableGoals());

            try {
               DiscoveryBehavior behavior = ready.join().getDeclaredConstructor().newInstance();
               BehaviorContext init = new BehaviorContext("on_init", c.discovery, c.world, c.player, c.state, c.stack, c.mob, c.block, c.body, c.target, c.origin, 0.0);
               behavior.onEvent(init);
               // On an update, the previous instance's goals are removed so that only those added
               // by the new init remain; on a first load nothing is removed.
               if (session != null && c.mob != null) {
                  oldGoals.forEach(g -> c.mob.behaviorGoals().removeGoal(g.getGoal()));
                  oldTargets.forEach(g -> c.mob.behaviorTargets().removeGoal(g.getGoal()));
               }

               session = new JavaRuntime.Session(hash, behavior, "");
               storage.drasafen$setModule(session);
            } catch (Throwable error) {
               // Roll back state and goals so the previous instance keeps running.
               for (String key : new HashSet<>(c.state.keySet())) {
                  c.state.remove(key);
               }

               c.state.merge(saved);
               if (session == null) {
                  // With no previous instance to fall back on, the error goes to the outer catch
                  // and stops the behavior.
                  throw error;
               }

               if (c.mob != null) {
                  c.mob.behaviorGoals().removeAllGoals(g -> true);
                  c.mob.behaviorTargets().removeAllGoals(g -> true);
                  oldGoals.forEach(g -> c.mob.behaviorGoals().addGoal(g.getPriority(), g.getGoal()));
                  oldTargets.forEach(g -> c.mob.behaviorTargets().addGoal(g.getPriority(), g.getGoal()));
               }

               // Keeps the old hash and behavior but records the failed hash as rejected.
               session = new JavaRuntime.Session(session.hash(), session.behavior(), hash);
               storage.drasafen$setModule(session);
               DrasaFen.LOGGER.warn("Module update {} could not initialize; retained previous instance: {}", c.discovery.id(), error.toString());
               if (c.player != null) {
                  NativeApi.message(
                     c.player, Component.literal(c.discovery.readableName() + ": update could not initialize; previous behavior remains active."), false
                  );
               }
            }
         }

         return session.behavior().onEvent(c);
      } catch (Throwable e) {
         stop(c, e);
         return false;
      } finally {
         RuntimeBudget.end();
         LiveNetwork.sync(c);
      }
   }

   public static void stop(BehaviorContext c, Throwable error) {
      Throwable cause = error;

      // Walks to the root cause, stopping if a cause refers to itself.
      while (cause.getCause() != null && cause.getCause() != cause) {
         cause = cause.getCause();
      }

      String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
      // Cut to 220 characters before it is stored, shown to the player and logged.
      if (message.length() > 220) {
         message = message.substring(0, 220);
      }

      c.state.putString("_ic_error", message);
      if (c.mob != null) {
         c.mob.brake();
         c.mob.getNavigation().stop();
         // Stopping halts the mob and clears all its goals, so nothing keeps acting on stale
         // behavior.
         c.mob.behaviorGoals().removeAllGoals(g -> true);
         c.mob.behaviorTargets().removeAllGoals(g -> true);
      }

      if (c.player != null) {
         NativeApi.message(
            c.player, Component.literal(c.discovery.readableName() + ": code stopped (" + message + "). /ic revise <change> can rewrite it."), false
         );
      }

      DrasaFen.LOGGER.warn("Java behavior {} {} stopped: {}", new Object[]{c.discovery.id(), c.event, message});
   }

   public static void clear() {
   }

   public static void reset(Object host) {
      if (host instanceof BehaviorHost h) {
         h.drasafen$setModule(null);
      }
   }

   private JavaRuntime() {
   }

   private record Session(String hash, DiscoveryBehavior behavior, String rejected) {
   }
}
