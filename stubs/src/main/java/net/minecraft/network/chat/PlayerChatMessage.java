// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.chat;

import java.util.UUID;

/** A chat line a player sent. */
public record PlayerChatMessage(UUID sender, String signedContent) {
    public static PlayerChatMessage unsigned(UUID sender, String content) { return new PlayerChatMessage(sender, content); }
    public Component decoratedContent() { return Component.literal(signedContent); }
}
