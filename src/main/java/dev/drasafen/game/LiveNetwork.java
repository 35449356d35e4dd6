/*
 * Receives player input masks and one-shot action packets, checks each against the host it names,
 * and forwards accepted ones to item, robot, world-rule or block programs. It also pushes visual
 * events, client program definitions and throttled state snapshots to nearby players. Per-player
 * maps hold the last button mask, the tick of the last accepted action and which client
 * definitions each player already has. Disconnect and resetInput clear this state.
 */
package dev.drasafen.game;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.JavaRuntime;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;

/**
 * Server side of the live input and action packets, plus visual events and state sync sent to
 * nearby clients. Input is a 7-bit button mask per player; actions are one-shot and rate-limited
 * to one per tick.
 */
public final class LiveNetwork {
    /**
     * The last mask a player sent, with the game tick it arrived, so stale input can be ignored.
     */
    private record Buttons(int value, long tick) {}
    private static final Map<UUID, Buttons> INPUTS = new HashMap<>();
    /**
     * Game tick of each player's last accepted action; a second action in the same tick is
     * dropped.
     */
    private static final Map<UUID, Long> ACTION_TICK = new HashMap<>();
    private record Synced(CompoundTag state, long tick) {}
    /**
     * Weak keys let an entry vanish once its block, mob or body host is no longer referenced
     * elsewhere.
     */
    private static final Map<Object, Synced> SYNCED = new WeakHashMap<>();
    /**
     * Version strings of client definitions already sent to each player, so a definition is sent
     * only once.
     */
    private static final Map<UUID, Set<String>> DEFINITIONS = new HashMap<>();
    public static void resetInput(ServerPlayer player) { INPUTS.remove(player.getUUID()); ACTION_TICK.remove(player.getUUID()); }
    /**
     * A mask older than 10 ticks reads as 0: a mask sent at tick 100 is still returned at 110 and
     * becomes 0 at 111.
     */
    public static int input(ServerPlayer player) { if (player==null) return 0; var b=INPUTS.get(player.getUUID()); return b!=null && player.level().getGameTime()-b.tick<=10 ? b.value : 0; }
    public record Input(int buttons) implements CustomPacketPayload {
        public static final Type<Input> ID = new Type<>(DrasaFen.id("live_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = CustomPacketPayload.codec((p,b)->b.writeVarInt(p.buttons), b->new Input(b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
    public record Action(String target, String id, String instance, String action, String data) implements CustomPacketPayload {
        public static final Type<Action> ID = new Type<>(DrasaFen.id("live_action"));
        /**
         * Each string is read with a maximum length, so oversized fields fail decoding instead of
         * reaching dispatch.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(
                (p,b)->{b.writeUtf(p.target,80);b.writeUtf(p.id,64);b.writeUtf(p.instance,36);b.writeUtf(p.action,48);b.writeUtf(p.data,4096);},
                b->new Action(b.readUtf(80),b.readUtf(64),b.readUtf(36),b.readUtf(48),b.readUtf(4096)));
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(Input.ID, Input.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.ID, Action.CODEC);
        // Handlers run on the server thread via execute, because they touch world and entity
        // state.
        ServerPlayNetworking.registerGlobalReceiver(Input.ID, (packet, context) -> context.server().execute(() -> {
            var p=context.player(); if(DreamTrials.active(p)) return;
            // The mask keeps only the low seven bits, e.g. 0x85 becomes 0x05. The timestamp is
            // refreshed on every packet, but scripts run only when the value changes.
            int value=packet.buttons&0x7f; var old=INPUTS.put(p.getUUID(), new Buttons(value,p.level().getGameTime()));
            // On a change, on_input fires for both hands and all four armor slots. Only the
            // off-hand context is switched to OFF_HAND.
            if(old==null || old.value!=value){ScriptRuntime.itemEvent("on_input",p.getMainHandItem(),p,c->{});ScriptRuntime.itemEvent("on_input",p.getOffhandItem(),p,c->c.hand=InteractionHand.OFF_HAND);for(var s:LiveItemHosts.ARMOR)ScriptRuntime.itemEvent("on_input",p.getItemBySlot(s),p,c->{});
            if(p.getVehicle() instanceof RobotEntity mob && mob.javaBehavior()) ScriptRuntime.entity("on_input",mob,p);WorldRules.input(p);} }));
        ServerPlayNetworking.registerGlobalReceiver(Action.ID, (packet, context) -> context.server().execute(() -> dispatch(context.player(), packet)));
        ServerPlayConnectionEvents.DISCONNECT.register((h,server)->{UUID id=h.player.getUUID();INPUTS.remove(id);ACTION_TICK.remove(id);DEFINITIONS.remove(id);});
    }
    private static void dispatch(ServerPlayer player, Action p) {
        if(DreamTrials.active(player)) return;
        // The tick slot is claimed before any validation, so even a malformed packet uses up the
        // player's one action for that tick. The -1 default lets a first action through.
        long now=player.level().getGameTime(); if(ACTION_TICK.getOrDefault(player.getUUID(),-1L)==now) return; ACTION_TICK.put(player.getUUID(),now);
        // The id must be exactly 64 lowercase hex characters and the action 1 to 48 safe
        // characters.
        if(!p.id.matches("[a-f0-9]{64}") || !p.action.matches("[a-zA-Z0-9_.:-]{1,48}")) return;
        try {
            // Data is parsed as SNBT. Parse errors, bad integers in e:/b: targets
            // (NumberFormatException is an IllegalArgumentException) and invalid script arguments
            // are all silently discarded by the catch below.
            var data=net.minecraft.nbt.TagParser.parseCompoundFully(p.data);
            var details=(java.util.function.Consumer<BehaviorContext>)c->{c.action=p.action;c.data=data;};
            // Routing order: an item host that matches the discovery id and instance; else
            // "e:<entity id>" for a robot within 8 blocks (64 squared) that the player owns or
            // rides; else "r:<id>", which must repeat the packet id exactly (2 + 64 = 66
            // characters); else "b:<packed pos>" for a discovery block within 8 blocks, placed by
            // this player or acted on by a gamemaster. The block branch calls the runtime directly
            // and marks the block changed so its state is saved.
            var stack=LiveItemHosts.resolve(player,p.target); if(stack!=null){var d=Stacks.definition(stack);if(d!=null&&d.id().equals(p.id)&&Stacks.instance(stack).equals(p.instance))ScriptRuntime.itemEvent("on_action",stack,player,c->{details.accept(c);c.hand=p.target.equals("main")?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND;});}
            else if(p.target.startsWith("e:")){if(player.level().getEntity(Integer.parseInt(p.target.substring(2))) instanceof RobotEntity mob&&mob.javaBehavior()&&player.distanceToSqr(mob)<=64&&(mob.ownedBy(player)||player.getVehicle()==mob)&&mob.discovery().id().equals(p.id))ScriptRuntime.entity("on_action",mob,player,details);}
            else if(p.target.startsWith("r:")){if(p.target.length()==66&&p.target.substring(2).equals(p.id))WorldRules.action(player,p.id,p.action,data);}
            else if(p.target.startsWith("b:")){var pos=BlockPos.of(Long.parseLong(p.target.substring(2)));if(player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos))<=64&&player.level().getBlockEntity(pos) instanceof DiscoveryBlock.Data b&&b.javaBehavior()&&b.discovery.id().equals(p.id)&&(b.placedBy.equals(player.getStringUUID())||player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))){var c=ScriptRuntime.blockContext("on_action",b,player);details.accept(c);JavaRuntime.invoke(b,c);b.setChanged();}}
        } catch(IllegalArgumentException | CommandSyntaxException ignored){}
    }
    /** Sends a bounded visual event to players in range, first sending the client program definition to those who lack it. */
    public static void visual(BehaviorContext c, String channel, CompoundTag data, net.minecraft.world.phys.Vec3 position, int ticks, double radius) {
        // Discoveries without client code send nothing and are not validated.
        if(!c.discovery.program().hasClient()) return;
        // Limits: channel up to 48 characters, data up to 4096 characters of SNBT, 1 to 1200
        // ticks, radius 0 to 96, finite position. Otherwise the call throws.
        if(channel==null||channel.length()>48||data==null||data.toString().length()>4096||ticks<1||ticks>1200||!Double.isFinite(radius)||radius<0||radius>96||!Double.isFinite(position.lengthSqr())) throw new IllegalArgumentException("Invalid visual message");
        // The version includes a hash of the client source, so a changed client program counts as
        // a new definition and is sent again.
        var version=c.discovery.id()+":"+JavaPrograms.visualHash(c.discovery.program().clientSource());
        // Packed block position, entity id or item host key, in that priority. It is sent only to
        // the acting player, and everyone else receives "".
        var target=c.block!=null?"b:"+c.block.getBlockPos().asLong():c.mob!=null?"e:"+c.mob.getId():LiveItemHosts.target(c.player,c.stack);
        // Range is compared squared, so radius 96 reaches players within 9216 squared blocks. Each
        // player's set keeps insertion order and is capped at 256 by evicting the oldest version.
        // An evicted version is re-sent if it appears again.
        for(var p:c.world.players()) if(p.distanceToSqr(position)<=radius*radius){var known=DEFINITIONS.computeIfAbsent(p.getUUID(),x->new LinkedHashSet<>()); if(known.add(version)){ if(known.size()>256) known.remove(known.iterator().next()); Network.send(p,"visual_definition",DiscoveryCodec.encode(c.discovery));}
            JsonObject o=new JsonObject();o.addProperty("version",version);o.addProperty("channel",channel);o.addProperty("data",data.toString());o.addProperty("x",position.x);o.addProperty("y",position.y);o.addProperty("z",position.z);o.addProperty("ticks",ticks);o.addProperty("target",c.player==p?target:"");o.addProperty("instance",Stacks.instance(c.stack));Network.send(p,"visual_event",o.toString());}
    }
    /** Plays a sound by id; ids missing from the registry are played as a direct variable-range event. */
    public static void vanillaSound(ServerLevel world, String id, net.minecraft.world.phys.Vec3 position, float volume, float pitch) {
        var key=Identifier.tryParse(id); if(key==null) throw new IllegalArgumentException("Invalid sound id "+id);
        // Registered sounds use their registry holder. An unknown but well-formed id becomes a
        // direct variable-range event, which the client resolves itself.
        var sound=BuiltInRegistries.SOUND_EVENT.get(key).<Holder<net.minecraft.sounds.SoundEvent>>map(h->h).orElseGet(()->Holder.direct(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(key)));
        // Volume is clamped to 0..16 and pitch to 0.05..4, so script values outside these ranges
        // are pulled in, not rejected.
        world.playSeededSound(null,position.x,position.y,position.z,sound,net.minecraft.sounds.SoundSource.PLAYERS,Math.clamp(volume,0,16),Math.clamp(pitch,.05f,4),world.getRandom().nextLong());
    }

    public static void sync(BehaviorContext c) {
        // Throttle per host: at most one send every 2 ticks, and an unchanged state is resent no
        // sooner than 40 ticks. With a send at tick 100, a change at 101 is skipped, a change at
        // 102 is sent, and an unchanged state next goes out at 140.
        if(c.discovery.program()==null||!c.discovery.program().hasClient()) return; Object host=c.block!=null?c.block:c.mob!=null?c.mob:c.body; if(host==null) return; var prior=SYNCED.get(host); if(prior!=null&&(c.tick-prior.tick<2||prior.state.equals(c.state)&&c.tick-prior.tick<40)) return;
        // Oversized state is skipped without being recorded, so the next call tries again. A copy
        // is stored so later edits to the live tag cannot make it equal the last sent one. Players
        // within 64 blocks (4096 squared) receive it.
        String state=c.state.toString(); if(state.length()>4096) return; SYNCED.put(host,new Synced(c.state.copy(),c.tick)); String target=c.block!=null?"b:"+c.block.getBlockPos().asLong():"e:"+(c.mob!=null?c.mob.getId():c.body.getId()); JsonObject o=new JsonObject();o.addProperty("target",target);o.addProperty("id",c.discovery.id());o.addProperty("state",state); for(var p:c.world.players()) if(p.distanceToSqr(c.origin)<=4096) Network.send(p,"visual_state",o.toString());
    }
    private LiveNetwork() {}
}
