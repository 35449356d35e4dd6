// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command feedback goes (a player, the server console). */
public interface CommandSource {
    void sendSystemMessage(Component message);
    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }

    CommandSource NULL = message -> {};
}
