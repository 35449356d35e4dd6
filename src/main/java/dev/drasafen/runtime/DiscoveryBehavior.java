package dev.drasafen.runtime;

/** Behavior loaded from a discovery's Java program. */
public interface DiscoveryBehavior {
   /**
    * The result is returned by JavaRuntime.invoke. A thrown exception stops the behavior.
    */
   boolean onEvent(BehaviorContext context) throws Exception;
}
