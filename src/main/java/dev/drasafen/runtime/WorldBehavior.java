package dev.drasafen.runtime;

/**
 * Module behavior invoked with a {@link WorldContext} for world events.
 */
public interface WorldBehavior {
  /**
   * Implementations may throw; any exception passes to the caller.
   */
  boolean onEvent(WorldContext context) throws Exception;
}
