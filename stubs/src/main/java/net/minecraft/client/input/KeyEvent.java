// Stand-in for Minecraft's KeyEvent, written for this mod's calls; not the real thing.
// key: the key code; keycode: the scan code; modifiers: the modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {}
