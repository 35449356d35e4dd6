/*
 * Holds everything one visual event carries for a VisualBehavior: the world and actor references,
 * NBT tags, timing values, input bits, screen size and the canvas to draw with. The three
 * constructors chain down to the last one, which assigns every field. The first constructor works
 * out the model and visual roles from the entity and stack, and the second reuses the model role
 * as the model view. The input bitmask is read through down, and send passes an action to the
 * sender callback given at construction.
 */
package dev.drasafen.runtime;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.ScriptBodyEntity;

import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VisualContext {
    /**
     * Each flag is a distinct power of two, so they combine in input: 5 means ATTACK and PRIMARY
     * are both held.
     */
    public static final int ATTACK=1, USE=2, PRIMARY=4, SECONDARY=8, JUMP=16, SNEAK=32, SPRINT=64;

    public final String event, channel, modelRole, visualRole, modelView;
    public final Discovery discovery;
    public final Level world;
    public final Player player;
    public final Entity entity;
    public final ItemStack stack;
    public final Vec3 origin;
    /**
     * The three tags are kept as the passed references, not copies, so writes through them reach
     * whatever object the caller supplied.
     */
    public final CompoundTag state,local,data;
    public final VisualCanvas draw;
    public final double time,age,dt;
    public final int input,width,height;
    public final boolean focused;
    private final BiConsumer<String,CompoundTag> sender;

    public VisualContext(String event, String channel, Discovery discovery, Level world, Player player,
            Entity entity, ItemStack stack, Vec3 origin, CompoundTag state, CompoundTag local, CompoundTag data,
            VisualCanvas draw, double time, double age, double dt, int input, int width, int height,
            boolean focused, BiConsumer<String,CompoundTag> sender) {
        // modelRole is "projectile" for a ScriptBodyEntity, then "entity" for any other entity,
        // then "item" for a non-empty stack, and otherwise "world". visualRole comes from the
        // body's visualRole() for a ScriptBodyEntity and is "item" in every other case. For
        // example, a null entity with an empty stack gives "world" and "item".
        this(event,channel,discovery,world,player,entity,stack,origin,state,local,data,draw,time,age,dt,input,
                width,height,focused,sender,
                entity instanceof ScriptBodyEntity?"projectile"
                :entity!=null?"entity":stack!=null&&!stack.isEmpty()?"item":"world",
                entity instanceof ScriptBodyEntity body?body.visualRole():"item");
    }

    public VisualContext(String event, String channel, Discovery discovery, Level world, Player player,
            Entity entity, ItemStack stack, Vec3 origin, CompoundTag state, CompoundTag local, CompoundTag data,
            VisualCanvas draw, double time, double age, double dt, int input, int width, int height,
            boolean focused, BiConsumer<String,CompoundTag> sender, String modelRole, String visualRole) {
        // modelView falls back to the model role when no separate view is given.
        this(event,channel,discovery,world,player,entity,stack,origin,state,local,data,draw,time,age,dt,input,
                width,height,focused,sender,modelRole,visualRole,modelRole);
    }

    public VisualContext(String event, String channel, Discovery discovery, Level world, Player player,
            Entity entity, ItemStack stack, Vec3 origin, CompoundTag state, CompoundTag local, CompoundTag data,
            VisualCanvas draw, double time, double age, double dt, int input, int width, int height,
            boolean focused, BiConsumer<String,CompoundTag> sender, String modelRole, String visualRole,
            String modelView) {
        this.event=event;this.channel=channel;this.discovery=discovery;this.world=world;
        this.player=player;this.entity=entity;this.stack=stack;this.origin=origin;
        this.state=state;this.local=local;this.data=data;this.draw=draw;this.time=time;
        this.age=age;this.dt=dt;this.input=input;this.width=width;this.height=height;
        this.focused=focused;this.sender=sender;this.modelRole=modelRole;this.visualRole=visualRole;
        this.modelView=modelView;
    }

    /**
     * This is true if any bit in mask is set, not all of them. With input 33 (ATTACK plus SNEAK),
     * down(SNEAK|JUMP) is true.
     */
    public boolean down(int mask){return (input&mask)!=0;}

    /** Forwards the action and payload to the sender. */
    public void send(String action,CompoundTag payload){sender.accept(action,payload);}
}
