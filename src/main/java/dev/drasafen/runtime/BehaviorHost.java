package dev.drasafen.runtime;

/** Holds the loaded behavior module for a host object. */
public interface BehaviorHost {
   /**
    * JavaRuntime stores its session here; null means the next invoke reloads the behavior.
    */
   Object drasafen$getModule();

   void drasafen$setModule(Object module);
}
