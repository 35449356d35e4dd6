// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.util;

/** Whether a client has already predicted an inventory change; the stand-in has no client prediction. */
public enum Prediction { SERVER_ONLY, PREDICTED }
