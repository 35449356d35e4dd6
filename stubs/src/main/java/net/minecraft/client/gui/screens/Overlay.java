// Stand-in for Minecraft's Overlay, written for this mod's calls; not the real thing.
package net.minecraft.client.gui.screens;

public abstract class Overlay {}
