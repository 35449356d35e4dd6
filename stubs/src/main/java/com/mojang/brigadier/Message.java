// Stand-in for Brigadier, written for this mod's calls; not the real library.
package com.mojang.brigadier;

/** A piece of text shown to a command's user; chat components implement it. */
public interface Message {
    String getString();
}
