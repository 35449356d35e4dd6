// Stand-in for Minecraft, written for this mod's calls; not the real thing.
// Who runs a command, where, with which permissions, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
            String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source; this.position = position; this.level = level; this.permissions = permissions;
        this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
    }
    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissions, textName, displayName, server, entity, false);
    }

    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, entity, true); }
    public CommandSourceStack withPermission(PermissionSet p) { return new CommandSourceStack(source, position, level, p, textName, displayName, server, entity, silent); }
    /**
     * Keeps the old name and display name; Minecraft's withEntity takes both from the new entity.
     */
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, e, silent); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(source, p, level, permissions, textName, displayName, server, entity, silent); }
    /**
     * The position is kept as is; Minecraft scales it by the coordinate scale between the two
     * dimensions.
     */
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(source, position, l, permissions, textName, displayName, server, entity, silent); }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public PermissionSet permissions() { return permissions; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw new CommandSyntaxException("An entity is required to run this command here");
    }

    /**
     * broadcastToAdmins is ignored; Minecraft also echoes the message to operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }
    public void sendFailure(Component message) {
        if (!silent && source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
    public void sendSystemMessage(Component message) { if (!silent) source.sendSystemMessage(message); }
}
