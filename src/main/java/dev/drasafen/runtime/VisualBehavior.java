package dev.drasafen.runtime;

/** Handles visual events for a generated recipe. */
public interface VisualBehavior { void onEvent(VisualContext c) throws Exception; }
