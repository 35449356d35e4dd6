// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    private ServerMessageEvents() {}

    /** Any listener returning false keeps the chat line from being broadcast. */
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(AllowChatMessage.class,
        ls -> (m, s, p) -> { for (AllowChatMessage l : ls) if (!l.allowChatMessage(m, s, p)) return false; return true; });
    public static final Event<ChatMessage> CHAT_MESSAGE = EventFactory.createArrayBacked(ChatMessage.class,
        ls -> (m, s, p) -> { for (ChatMessage l : ls) l.onChatMessage(m, s, p); });

    @FunctionalInterface public interface AllowChatMessage { boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params); }
    @FunctionalInterface public interface ChatMessage { void onChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params); }
}
