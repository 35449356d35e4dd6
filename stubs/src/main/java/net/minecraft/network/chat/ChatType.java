// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}
    /** How a chat line is shown: here only the sender's name. */
    public record Bound(Component name) {
        public Component decorate(Component content) { return Component.literal("<" + name.getString() + "> ").append(content); }
    }
}
