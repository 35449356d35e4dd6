/*
 * Sets up the client half of the mod by registering screens, key mappings, renderers, tooltips, a
 * HUD element and network handlers, then keeps state in sync each tick. While the player rides a
 * RobotEntity, the tick handler builds a Controls packet from movement and key input and sends it
 * to the server. Server responses are dispatched by kind on the client thread to panels, the dream
 * HUD, live visuals, remote rules or the journal screen. A "celebrate" response stores a banner in
 * static fields that the HUD callback draws for 4.5 seconds, and disconnect clears the cached
 * client state.
 */
package dev.drasafen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.Network;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;
import dev.drasafen.game.WishItem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class InfiniteClient implements ClientModInitializer {
    private KeyMapping primary, secondary;
    /**
     * Holds the most recent "celebrate" payload, which is read for its "world" and "name" fields
     * and reset to null on disconnect.
     */
    private static JsonObject celebration;
    /**
     * Wall-clock milliseconds when the celebration arrived; the HUD shows the banner only while
     * less than 4500 ms have passed since then.
     */
    private static long celebrateAt;

    /**
     * Gives the item renderer an origin and falls back to Vec3.ZERO when no player exists yet.
     */
    private static Vec3 clientOrigin() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? Vec3.ZERO : p.position();
    }
    /**
     * The server's answer comes back as a "book" response, which fills or opens the journal screen
     * in the receiver below.
     */
    public static void requestBook(String value, int page) {
        ClientPlayNetworking.send(new Network.Request("book", value, page));
    }

    @Override
    public void onInitializeClient() {
        AISetupFlow.initialize();
        MenuScreens.register(ProcessorScreenHandler.TYPE, ProcessorScreen::new);
        WishItem.opener = (hand,tier)->Minecraft.getInstance().setScreenAndShow(new WishScreen(hand,tier));
        KeyMapping.Category controls = KeyMapping.Category.register(DrasaFen.id("controls"));
        primary = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.drasafen.primary", 21, controls));
        secondary = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.drasafen.secondary", 10, controls));
        ArmorRenderer.register(new DiscoveryArmorRenderer(), DrasaFen.ITEMS.get("armor_head"), DrasaFen.ITEMS.get("armor_chest"),
                DrasaFen.ITEMS.get("armor_legs"), DrasaFen.ITEMS.get("armor_feet"));
        // Runs only for stacks that resolve to a Discovery, and consumables show uses minus the
        // "_ic_charges" count, floored at zero, so 5 uses with 7 charges shows 0.
        ItemTooltipCallback.EVENT.register((stack,context,type,lines)->{ Discovery d=Stacks.definition(stack); if(d==null)return; CompoundTag state=ScriptRuntime.state(stack);
            if(d.traits()!=null&&d.traits().consumable()!=null) lines.add(Component.literal("Remaining uses: "+Math.max(0,d.traits().consumable().uses()-state.getIntOr("_ic_charges",0))).withStyle(net.minecraft.ChatFormatting.AQUA));
            if(state.contains("_ic_error")) lines.add(Component.literal("Behavior stopped: "+state.getStringOr("_ic_error","")).withStyle(net.minecraft.ChatFormatting.RED)); });
        MenuScreens.register(DrasaFen.MENU, CrafterScreen::new);
        BlockEntityRendererRegistry.register(DrasaFen.DISCOVERY_BE, DiscoveryRenderer.BlockRenderer::new);
        EntityRendererRegistry.register(DrasaFen.ROBOT, DiscoveryRenderer.RobotRenderer::new);
        EntityRendererRegistry.register(DrasaFen.SCRIPT_BODY, LiveBodyRenderer::new);
        // Each mod item gets a render callback in which GUI mode maps to the "inventory" role, any
        // first or third person hand mode maps to "held" and every other mode maps to "item".
        DrasaFen.ITEMS.values().forEach(item->LegacyItemRenderers.INSTANCE.register(item,(stack,mode,matrix,consumers,light,overlay)->{
            Discovery d=Stacks.definition(stack); if(d==null)return;
            String role=switch(mode){case GUI->"inventory"; case FIRST_PERSON_LEFT_HAND,FIRST_PERSON_RIGHT_HAND,THIRD_PERSON_LEFT_HAND,THIRD_PERSON_RIGHT_HAND->"held"; default->"item";};
            // The try/finally below makes endModel and popPose run even if rendering throws, which
            // keeps the pose stack balanced with this push.
            matrix.pushPose();
            if(role.equals("held")) HeldFrames.apply(d,matrix);
            LiveVisuals.beginModel(d, "inventory", stack, null, clientOrigin(), ScriptRuntime.state(stack), matrix, consumers, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false), role, light, mode.name().toLowerCase(java.util.Locale.ROOT));
            boolean fallback=false; String fallbackKind="none";
            try {
                // Falls back only when LiveVisuals drew nothing. Robots without model art draw as
                // a sprite, while robots with model art are rotated by -25 degrees and scaled to
                // 0.65 about the block centre (translate in, transform, translate back) before
                // rendering.
                if(!LiveVisuals.drewOwnModel()){
                    if(d.family().equals("robot")&&(d.art()==null||!d.art().model())) DiscoveryRenderer.sprite(d,matrix,consumers,light,overlay);
                    else if(d.family().equals("robot")){matrix.pushPose(); matrix.translate(.5,.08,.5); matrix.rotate(com.mojang.math.Axis.YP.rotationDegrees(-25)); matrix.scale(.65f,.65f,.65f); matrix.translate(-.5,0,-.5); DiscoveryRenderer.render(d,matrix,consumers,light,overlay,0); matrix.popPose();}
                    else DiscoveryRenderer.render(d,matrix,consumers,light,overlay,0);
                    // The reported kind checks in this order: "authored_parts" if any native parts
                    // rendered, "legacy_model" for the robot or block family, and "source_sprite"
                    // otherwise.
                    fallback=true; fallbackKind=LiveVisuals.nativePartsRendered()>0 ? "authored_parts" : d.family().equals("robot")||d.family().equals("block") ? "legacy_model" : "source_sprite";
                }
            } finally { LiveVisuals.endModel(fallback,fallbackKind,false,false); matrix.popPose(); }
        }));
        ClientTickEvents.END_CLIENT_TICK.register(client->{
            // controlsTick advances on every client tick and sets the 5-tick resend cadence for
            // robot controls.
            ArtCache.tick(); ServerTrust.tick(); DreamHud.tick(client); controlsTick++; LiveVisuals.tick(primary.isDown(), secondary.isDown());
            if(client.player!=null&&client.player.getVehicle() instanceof RobotEntity){
                // While any screen is open, all control inputs are zeroed or false, so menu typing
                // cannot steer the robot.
                boolean active=client.gui.screen()==null;
                // Packs the move vector's y then x, followed by the primary, secondary and jump
                // key states.
                Network.Controls now=new Network.Controls(active?client.player.input.getMoveVector().y:0f,active?client.player.input.getMoveVector().x:0f,active&&primary.isDown(),active&&secondary.isDown(),active&&client.options.keyJump.isDown());
                // send on change, and resend every 5 ticks even when unchanged
                if(!now.equals(previous)||controlsTick%5==0){ClientPlayNetworking.send(now); previous=now;}
            } else previous=null;
        });
        // Runs on the client thread and resets every client cache and the pending celebration, so
        // data from one server does not carry into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler,client)->client.execute(()->{DreamHud.clear();PanelScreen.clear();ArtCache.clear();LiveVisuals.clear();RemoteRules.clear();ServerTrust.disconnected();celebration=null;}));
        // Packets are handed to the client thread with execute before they touch screens or shared
        // state, and unknown kinds fall through to the empty default.
        ClientPlayNetworking.registerGlobalReceiver(Network.Response.ID,(p,ctx)->ctx.client().execute(()->{
            var mc=ctx.client(); switch(p.kind()){
                case "panel" -> PanelScreen.receive(p.json());
                case "dream" -> DreamHud.receive(p.json());
                case "visual_definition", "visual_event", "visual_state", "visual_revision", "rule_definition", "rule_remove", "rule_state" -> LiveVisuals.receive(p.kind(), p.json());
                case "rule_hooks" -> RemoteRules.receive(p.json());
                case "ai_setup" -> mc.setScreenAndShow(new AISettingsScreen());
                // An open journal is updated in place; otherwise a new JournalScreen is opened
                // with the parsed object.
                case "book" -> { var j=JsonParser.parseString(p.json()).getAsJsonObject(); if(mc.gui.screen() instanceof JournalScreen j0)j0.accept(j); else mc.setScreenAndShow(new JournalScreen(j)); }
                // Lineage and favorites data are applied only if a journal is already open and are
                // dropped otherwise.
                case "lineage" -> { if(mc.gui.screen() instanceof JournalScreen j)j.lineage(JsonParser.parseString(p.json()).getAsJsonArray()); }
                case "favorites" -> { if(mc.gui.screen() instanceof JournalScreen j)j.favorites(JsonParser.parseString(p.json()).getAsJsonArray()); }
                case "celebrate" -> { celebration=JsonParser.parseString(p.json()).getAsJsonObject(); celebrateAt=System.currentTimeMillis(); }
                // The payload is a JSON string, and it is shown only when a player exists.
                case "error" -> { if(mc.player!=null)NativeApi.message(mc.player, Component.literal(JsonParser.parseString(p.json()).getAsString()),false); }
                default -> { }
            }
        }));
        LevelRenderEvents.COLLECT_SUBMITS.register(LiveVisuals::world);
        // Added last, so it draws after the other HUD elements, and the banner is a 280-pixel-wide
        // box centred on the screen from y 24 to 59.
        HudElementRegistry.addLast(DrasaFen.id("hud"),(draw,ticks)->{
            LiveVisuals.hud(draw,ticks.getGameTimeDeltaPartialTick(false)); DreamHud.extractRenderState(draw); Minecraft mc=Minecraft.getInstance(); int centerX=draw.guiWidth()/2;
            if(celebration!=null&&System.currentTimeMillis()-celebrateAt<4500){
                draw.fill(centerX-140,24,centerX+140,59,0xDD202020); boolean world=celebration.get("world").getAsBoolean();
                draw.centeredText(mc.font,world?"WORLD FIRST DISCOVERY":"NEW DISCOVERY",centerX,31,0xFFDAC292);
                draw.centeredText(mc.font,celebration.get("name").getAsString(),centerX,45,0xFFFAF1FF);
            }
        });
    }
    /**
     * previous is null whenever the player is not riding a robot, so the first tick after mounting
     * always sends because now.equals(null) is false.
     */
    private int controlsTick; private Network.Controls previous;
}
