package dev.drasafen;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.drasafen.agent.AgentBridge;
import dev.drasafen.core.Discovery;
import dev.drasafen.game.BuildQueue;
import dev.drasafen.game.Captive;
import dev.drasafen.game.CrafterBlock;
import dev.drasafen.game.CrafterEntity;
import dev.drasafen.game.CrafterMenu;
import dev.drasafen.game.CreativeWorkshop;
import dev.drasafen.game.DiscoveryArmorItem;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.DiscoveryBowItem;
import dev.drasafen.game.DiscoveryCrossbowItem;
import dev.drasafen.game.DiscoveryItem;
import dev.drasafen.game.DreamBorders;
import dev.drasafen.game.DreamTrials;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.ModelRepair;
import dev.drasafen.game.Network;
import dev.drasafen.game.PanelSessions;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Skyblock;
import dev.drasafen.game.SoloModes;
import dev.drasafen.game.Stacks;
import dev.drasafen.game.WishDropCommands;
import dev.drasafen.game.WishItem;
import dev.drasafen.game.WishRitual;
import dev.drasafen.game.WorldRules;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.JavaRuntime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrasaFen implements ModInitializer {
	public static final String MOD = "drasafen";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD);
	public static Identifier id(String value) { return Identifier.fromNamespaceAndPath(MOD, value); }

	/**
	 * Each block's setId key must name the same path that block() later registers it under. Here
	 * that is id("crafter"), and likewise for the others.
	 */
	public static final CrafterBlock CRAFTER = new CrafterBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SMITHING_TABLE)
		.strength(2.5f).setId(ResourceKey.create(Registries.BLOCK, id("crafter"))));
	public static final CrafterBlock ASTRAL_CRAFTER = new CrafterBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SMITHING_TABLE)
		.strength(2.5f).lightLevel(s -> 7).setId(ResourceKey.create(Registries.BLOCK, id("astral_crafter"))));
	public static final DiscoveryBlock DISCOVERY_BLOCK = new DiscoveryBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
		.strength(1.5f).noOcclusion().lightLevel(DiscoveryBlock::luminance).setId(ResourceKey.create(Registries.BLOCK, id("discovery_block"))));
	public static final Block HEART = new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK)
		.strength(3f).lightLevel(s -> 12).setId(ResourceKey.create(Registries.BLOCK, id("heart"))));

	/**
	 * Insertion-ordered map from family key to item. It holds the eight family names, then "bow",
	 * "crossbow", "arrow" and the four "armor_<slot>" keys, in that order.
	 */
	public static final Map<String, Item> ITEMS = new LinkedHashMap<>();
	/**
	 * These static fields stay null until onInitialize has registered them.
	 */
	public static BlockEntityType<CrafterEntity> CRAFTER_BE;
	public static BlockEntityType<DiscoveryBlock.Data> DISCOVERY_BE;
	public static MenuType<CrafterMenu> MENU;
	public static EntityType<RobotEntity> ROBOT;
	public static EntityType<ScriptBodyEntity> SCRIPT_BODY;
	/**
	 * Null until onInitialize runs. BOOK is registered under the id "journal".
	 */
	public static Item BOOK, WISH_SHARD, WISH_CRYSTAL, WISH_HEART;

	/**
	 * The item key set here must equal the id passed to item() for the same name. Every call site
	 * uses one string for both.
	 */
	private static Item.Properties itemSettings(String name) { return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name))); }
	private static <T extends Item> T item(String name, T item) { return Registry.register(BuiltInRegistries.ITEM, id(name), item); }
	private static void block(String name, Block b) {
		Registry.register(BuiltInRegistries.BLOCK, id(name), b);
		// The item takes the block's translation key, so it shows the block's name.
		item(name, new BlockItem(b, itemSettings(name).useBlockDescriptionPrefix()));
	}

	@Override public void onInitialize() {
		ProcessorScreenHandler.init(); PanelSessions.init();
		block("crafter", CRAFTER); block("astral_crafter", ASTRAL_CRAFTER); block("heart", HEART);
		// Registered without the block helper because the "block" family in the loop below
		// registers the item id "discovery_block". Going through block() here would register that
		// item id a second time.
		Registry.register(BuiltInRegistries.BLOCK, id("discovery_block"), DISCOVERY_BLOCK);
		// One block entity type serves both crafter blocks. It has to be built after CRAFTER and
		// ASTRAL_CRAFTER are registered, because the builder takes those instances.
		CRAFTER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("crafter"),
			FabricBlockEntityTypeBuilder.create(CrafterEntity::new, CRAFTER, ASTRAL_CRAFTER).build());
		DISCOVERY_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("discovery"),
			FabricBlockEntityTypeBuilder.create(DiscoveryBlock.Data::new, DISCOVERY_BLOCK).build());
		MENU = Registry.register(BuiltInRegistries.MENU, id("crafter"), new MenuType<>(CrafterMenu::new, FeatureFlags.VANILLA_SET));

		for (String family : List.of("material", "food", "weapon", "tool", "block", "robot", "consumable", "device")) {
			// The "block" family is a plain BlockItem placing DISCOVERY_BLOCK. Every other family
			// is a DiscoveryItem. Devices stack to 1 and the rest to 64.
			ITEMS.put(family, item("discovery_" + family, family.equals("block") ? new BlockItem(DISCOVERY_BLOCK, itemSettings("discovery_" + family))
				: new DiscoveryItem(itemSettings("discovery_" + family).stacksTo(family.equals("device") ? 1 : 64))));
		}
		ITEMS.put("bow", item("discovery_bow", new DiscoveryBowItem(itemSettings("discovery_bow").stacksTo(1))));
		ITEMS.put("crossbow", item("discovery_crossbow", new DiscoveryCrossbowItem(itemSettings("discovery_crossbow").stacksTo(1))));
		ITEMS.put("arrow", item("discovery_arrow", new ArrowItem(itemSettings("discovery_arrow"))));
		// All four armor pieces use the leather material.
		var armorMaterial = ArmorMaterials.LEATHER;
		for (var type : List.of(ArmorType.HELMET, ArmorType.CHESTPLATE, ArmorType.LEGGINGS, ArmorType.BOOTS)) {
			// Key comes from the equipment slot name. For example HELMET maps to slot HEAD, giving
			// "armor_head" and item id "discovery_armor_head". Keys and ids therefore follow slot
			// names, not armor type names.
			String name = "armor_" + type.getSlot().getName();
			ITEMS.put(name, item("discovery_" + name, new DiscoveryArmorItem(armorMaterial, type, itemSettings("discovery_" + name).stacksTo(1))));
		}
		// The tiers 1, 2 and 3 cover the same range that /ic wishfor accepts.
		WISH_SHARD = item("wish_shard", new WishItem(1, itemSettings("wish_shard").rarity(Rarity.UNCOMMON)));
		WISH_CRYSTAL = item("wish_crystal", new WishItem(2, itemSettings("wish_crystal").rarity(Rarity.RARE)));
		// Only the heart caps its stack at 16, forces the enchantment glint and is fire resistant.
		WISH_HEART = item("wish_heart", new WishItem(3, itemSettings("wish_heart").rarity(Rarity.EPIC).stacksTo(16)
			.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true).fireResistant()));
		BOOK = item("journal", new Item(itemSettings("journal").stacksTo(1)) {
			@Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
				// The page is opened only on the server side. The client still gets SUCCESS, so
				// the use is not passed on. This opens the same page as /ic book.
				if (player instanceof ServerPlayer sp) Network.page(sp, "", 0);
				return InteractionResult.SUCCESS;
			}
		});

		// Robot clients receive position updates every 3 ticks within 48 blocks. Script bodies
		// update every tick within 64 blocks.
		ROBOT = Registry.register(BuiltInRegistries.ENTITY_TYPE, id("robot"), EntityType.Builder.of(RobotEntity::new, MobCategory.CREATURE)
			.sized(0.65f, 1.25f).clientTrackingRange(48).updateInterval(3).build(ResourceKey.create(Registries.ENTITY_TYPE, id("robot"))));
		// A living entity type needs default attributes registered before it can be spawned.
		FabricDefaultAttributeRegistry.register(ROBOT, RobotEntity.attributes());
		SCRIPT_BODY = Registry.register(BuiltInRegistries.ENTITY_TYPE, id("script_body"), EntityType.Builder.of(ScriptBodyEntity::new, MobCategory.MISC)
			.sized(0.25f, 0.25f).clientTrackingRange(64).updateInterval(1).build(ResourceKey.create(Registries.ENTITY_TYPE, id("script_body"))));

		// This tab lists only the crafter and the three wish items. Discovery family items, the
		// journal and the other blocks are not added to it.
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("discoveries"), FabricCreativeModeTab.builder()
			.title(Component.literal("/imagine"))
			.icon(() -> new ItemStack(CRAFTER))
			.displayItems((ctx, entries) -> { entries.accept(CRAFTER); entries.accept(WISH_SHARD); entries.accept(WISH_CRYSTAL); entries.accept(WISH_HEART); }).build());
		// The crafter also appears in the vanilla functional blocks tab, placed right after the
		// crafting table.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
			.register(entries -> entries.insertAfter(Items.CRAFTING_TABLE, CRAFTER));

		Network.init(); WorldRules.init(); DreamBorders.init(); DreamTrials.init(); WishRitual.init(); SoloModes.init(); Skyblock.init(); Captive.init(); BuildQueue.init(); AgentBridge.init();
		// Runs on stopping, before the runtime clear and program release registered on stopped.
		ServerLifecycleEvents.SERVER_STOPPING.register(GameServices::close);
		// Warming runs only on a dedicated server. Release and clear run after every stop, so a
		// stopped integrated server is cleared too.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> { if (server.isDedicatedServer()) JavaPrograms.warm(); });
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> { JavaRuntime.clear(); JavaPrograms.release(); });
		// Every 10 ticks, run the on_wear script of each scripted discovery armor piece a player wears.
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			// Runs on every tenth server tick, i.e. twice a second at the normal 20 ticks per
			// second. Any other tick returns at once.
			if (s.getTickCount() % 10 != 0) return;
			for (ServerPlayer p : s.getPlayerList().getPlayers())
				for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
					ItemStack stack = p.getItemBySlot(slot); Discovery d = Stacks.definition(stack);
					// Skips stacks with no discovery definition, definitions without a program,
					// and any family other than "armor". Only these four slots are checked, never
					// hands.
					if (d != null && d.program() != null && d.family().equals("armor")) ScriptRuntime.item("on_wear", stack, p, null, 0.5);
				}
		});

		// Builds the whole /ic tree. Each requires predicate is checked per command source, so the
		// captive, void, star, tide and skyblock nodes exist only while their mode is active on
		// that server. selftest also requires a development environment. Its compile runs off the
		// server thread and is posted back with s.execute, so the result is logged and sent on the
		// server thread. The "Compiling…" reply is sent before the result arrives.
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(Commands.literal("ic")
			.then(WishDropCommands.tree())
				.then(Commands.literal("ai").executes(c -> CreativeWorkshop.setup(c.getSource().getPlayerOrException())))
				.then(Commands.literal("wake").executes(c -> { DreamTrials.control(c.getSource().getPlayerOrException(), "wake"); return 1; }))
				.then(Commands.literal("reload").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.executes(c -> CreativeWorkshop.reload(c.getSource().getPlayerOrException())))
				.then(Commands.literal("revise").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("change", StringArgumentType.greedyString())
						.executes(c -> CreativeWorkshop.revise(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "change")))))
				.then(Commands.literal("improve").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("feedback", StringArgumentType.greedyString())
						.executes(c -> CreativeWorkshop.improve(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "feedback")))))
				.then(Commands.literal("script")
					.executes(c -> CreativeWorkshop.source(c.getSource().getPlayerOrException())))
				.then(Commands.literal("resume")
					.executes(c -> CreativeWorkshop.resume(c.getSource().getPlayerOrException())))
				.then(Commands.literal("imagine").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("concept", StringArgumentType.greedyString())
						.executes(c -> CreativeWorkshop.imagine(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "concept")))))
				.then(Commands.literal("book")
					.executes(c -> { Network.page(c.getSource().getPlayerOrException(), "", 0); return 1; }))
				.then(Commands.literal("remodel")
					.executes(c -> ModelRepair.start(c.getSource().getPlayerOrException())))
				.then(Commands.literal("physics")
					.executes(c -> ModelRepair.block(c.getSource().getPlayerOrException(), false)))
				.then(Commands.literal("complete")
					.executes(c -> CreativeWorkshop.complete(c.getSource().getPlayerOrException())))
				.then(Commands.literal("classify")
					.executes(c -> ModelRepair.classify(c.getSource().getPlayerOrException())))
				.then(Commands.literal("refresh")
					.executes(c -> ModelRepair.refresh(c.getSource().getPlayerOrException())))
				.then(Commands.literal("mod").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("change", StringArgumentType.greedyString())
						.executes(c -> WorldRules.create(c.getSource(), StringArgumentType.getString(c, "change")))))
				.then(Commands.literal("mods")
					.executes(c -> WorldRules.list(c.getSource())))
				.then(Commands.literal("prompt").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.executes(c -> CreativeWorkshop.prompt(c.getSource())))
				.then(Commands.literal("modoff").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("number", IntegerArgumentType.integer(1))
						.executes(c -> WorldRules.toggle(c.getSource(), IntegerArgumentType.getInteger(c, "number"), false))))
				.then(Commands.literal("modon").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("number", IntegerArgumentType.integer(1))
						.executes(c -> WorldRules.toggle(c.getSource(), IntegerArgumentType.getInteger(c, "number"), true))))
				.then(Commands.literal("moddel").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("number", IntegerArgumentType.integer(1))
						.executes(c -> WorldRules.delete(c.getSource(), IntegerArgumentType.getInteger(c, "number")))))
				.then(Commands.literal("modfix").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("number", IntegerArgumentType.integer(1))
						.then(Commands.argument("change", StringArgumentType.greedyString())
							.executes(c -> WorldRules.revise(c.getSource(), IntegerArgumentType.getInteger(c, "number"), StringArgumentType.getString(c, "change"))))))
				.then(Captive.commands().requires(source -> Captive.active(source.getServer())))
				.then(Commands.literal("void").requires(source -> Skyblock.active(source.getServer()))
					.executes(c -> Skyblock.status(c.getSource())))
				.then(Commands.literal("wishfor").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.argument("player", StringArgumentType.word())
						.then(Commands.argument("tier", IntegerArgumentType.integer(1, 3))
							.then(Commands.argument("wish", StringArgumentType.greedyString())
								.executes(c -> WishRitual.wishFor(c.getSource(), StringArgumentType.getString(c, "player"), IntegerArgumentType.getInteger(c, "tier"), StringArgumentType.getString(c, "wish")))))))
				.then(Commands.literal("selftest").requires(source -> FabricLoader.getInstance().isDevelopmentEnvironment() && source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.executes(c -> { CommandSourceStack source = c.getSource(); MinecraftServer s = source.getServer(); CompletableFuture.supplyAsync(JavaPrograms::selfTest).whenComplete((text, error) -> s.execute(() -> { String r = error != null ? "self-test failed: " + error : text; LOGGER.info("Self-test: {}", r.replace("\n", " | ")); source.sendSuccess(() -> Component.literal(r), false); })); source.sendSuccess(() -> Component.literal("Compiling two test modules…"), false); return 1; }))
				.then(Commands.literal("star").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) && Skyblock.active(source.getServer()))
					.executes(c -> Skyblock.star(c.getSource())))
				.then(Commands.literal("tide").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) && Skyblock.active(source.getServer()))
					.executes(c -> Skyblock.tideNow(c.getSource(), false))
					.then(Commands.literal("herald").executes(c -> Skyblock.tideNow(c.getSource(), true))))
				.then(Commands.literal("skyblock").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) && Skyblock.active(source.getServer()))
					.then(Commands.literal("on").executes(c -> Skyblock.mode(c.getSource(), "on")))
					.then(Commands.literal("off").executes(c -> Skyblock.mode(c.getSource(), "off")))
					.then(Commands.literal("auto").executes(c -> Skyblock.mode(c.getSource(), "auto")))
					.then(Commands.literal("stone").then(Commands.argument("percent", DoubleArgumentType.doubleArg(0, 100)).executes(c -> Skyblock.stone(c.getSource(), DoubleArgumentType.getDouble(c, "percent"))))))));
		// A separate root command that does the same as /ic imagine, with the argument named
		// "idea". It uses the same gamemaster permission check.
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(Commands.literal("imagine")
			.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.argument("idea", StringArgumentType.greedyString())
					.executes(c -> CreativeWorkshop.imagine(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "idea"))))));
		LOGGER.info("/imagine initialized: wishes, item combinations and persistent creations.");
	}
}
