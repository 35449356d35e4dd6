package dev.drasafen.game;

/**
 * Exposes an entity's spawn origin tag, used to decide whether its death may drop a wish.
 */
public interface WishSpawnOrigin {
    /** The entity's spawn origin tag. */
    String drasafen$spawnOrigin();
}
