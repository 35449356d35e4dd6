/*
 * Converts between item stacks and Discovery records, which are stored as JSON under the
 * "discovery" key of a stack's custom data. definition reads and validates that JSON through a
 * shared, size-bounded cache. create turns a Discovery into a stack whose components come from its
 * family, shape and traits, and whose name and lore come from rarityColor, tooltip and lore.
 * ingredient goes the other way: it describes any stack, discovered or vanilla, as a
 * Discovery.Ingredient, measuring vanilla attributes through equippedAttribute. reclassified
 * rebuilds an existing stack for a new discovery and carries over its custom data, name and wear.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.BlockTraits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.EquipmentStats;
import dev.drasafen.core.ItemTraits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.equipment.Equippable;

public final class Stacks {
  /**
   * Two plain stacks count as compatible. If exactly one stack carries a valid discovery, or both
   * do with different ids, they are incompatible.
   */
  public static boolean incompatible(ItemStack left, ItemStack right) {
    var first = definition(left);
    var second = definition(right);
    if (first == null && second == null) return false;
    return first == null || second == null || !first.id().equals(second.id());
  }
  // Access-ordered LRU cache of decoded discoveries, keyed by their JSON.
  private static final Map<String, Discovery> CACHE = Collections.synchronizedMap(new LinkedHashMap<>(128,.75F,true){protected boolean removeEldestEntry(Map.Entry<String,Discovery> entry){return size()>256;}});
  /**
   * Returns null for an empty stack, for missing or empty JSON, for JSON over 32,767 characters,
   * for a decode that throws or yields null, for an id that is not exactly 64 lowercase hex
   * digits, or for a version outside 1..2. Only accepted results are cached, so rejected JSON is
   * decoded again on every call. Stacks with identical JSON get the same cached Discovery
   * instance.
   */
  public static Discovery definition(ItemStack stack) {
    if (stack.isEmpty()) return null;
    CustomData data = stack.get(DataComponents.CUSTOM_DATA);
    if (data == null) return null;
    String json = data.copyTag().getStringOr("discovery", "");
    // The length check runs before the cache lookup, so an oversized string is never decoded or
    // used as a cache key.
    if (json.isEmpty() || json.length() > 32_767) return null;
    Discovery cached = CACHE.get(json);
    if (cached != null) return cached;
    try {
      Discovery d = DiscoveryCodec.decode(json);
      if (d == null || !d.id().matches("[a-f0-9]{64}") || d.version() < 1 || d.version() > 2) return null;
      CACHE.put(json, d);
      return d;
    } catch (RuntimeException ignored) { return null; }
  }
  /**
   * A "minecraft:" key that resolves to a registered item uses the item's translated name. A key
   * that resolves to AIR falls through to displayName, and to name when displayName is null or
   * blank.
   */
  public static String ingredientName(Discovery.Ingredient ingredient) {
    if (ingredient.key().startsWith("minecraft:")) {
      Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(ingredient.key()));
      if (item != Items.AIR) return Component.translatable(item.getDescriptionId()).getString();
    }
    return ingredient.displayName() == null || ingredient.displayName().isBlank() ? ingredient.name() : ingredient.displayName();
  }
  /**
   * Unknown family codes are returned unchanged, and "robot" is shown as "Entity".
   */
  public static String familyName(String family) { return switch(family) { case "tool" -> "Tool"; case "weapon" -> "Weapon"; case "armor" -> "Armor"; case "food" -> "Food"; case "consumable" -> "Consumable"; case "robot" -> "Entity"; case "device" -> "Device"; case "material" -> "Material"; case "block" -> "Block"; default -> family; }; }
  public static ItemStack create(Discovery d){
    // The first matching rule picks the registered item. Armor maps to "armor_<slot>", then shape
    // "arrow", then shape "crossbow", then a weapon with shape "bow", and otherwise the family
    // name. For example, a tool shaped "bow" gets the "tool" item.
    Item item = DrasaFen.ITEMS.get(d.family().equals("armor") ? "armor_" + d.traits().armor().slot() : d.shape().equals("arrow") ? "arrow" : d.shape().equals("crossbow") ? "crossbow" : d.family().equals("weapon") && d.shape().equals("bow") ? "bow" : d.family());
    // A random ic_instance UUID is added only when the program has a client, so each created stack
    // gets its own id, which instance() reads back.
    ItemStack s=new ItemStack(item); CompoundTag nbt=new CompoundTag(); nbt.putString("discovery",DiscoveryCodec.encode(d)); if(d.program()!=null&&d.program().hasClient())nbt.putString("ic_instance",UUID.randomUUID().toString()); s.set(DataComponents.CUSTOM_DATA,CustomData.of(nbt));
    ChatFormatting rarity=rarityColor(d);
    s.set(DataComponents.CUSTOM_NAME,Component.literal(d.readableName()).withStyle(style->style.withItalic(false).withColor(rarity)));
    s.set(DataComponents.LORE,lore(d));
    // The default food uses d.nutrition() with a 0.45 saturation modifier, but only when
    // traits.food is absent; otherwise those food values and the consume time replace it. Night
    // vision lasts 600 ticks (30 s) and poison lasts 160 ticks (8 s), each with probability 1. A
    // remainder id that resolves to AIR sets no use remainder.
    if(d.family().equals("food")){Consumable.Builder consumable=Consumable.builder();FoodProperties.Builder food=new FoodProperties.Builder().nutrition(d.nutrition()).saturationModifier(.45F);if(d.has("light"))consumable.onConsume(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,600),1));if(d.has("poison"))consumable.onConsume(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(MobEffects.POISON,160),1));if(d.traits()!=null&&d.traits().food()!=null){var f=d.traits().food();s.set(DataComponents.FOOD,new FoodProperties(f.nutrition(),(float)f.saturation(),f.alwaysEdible()));}else s.set(DataComponents.FOOD,food.build());if(d.traits()!=null&&d.traits().food()!=null){var f=d.traits().food();consumable.consumeSeconds((float)f.seconds());remainder(f.remainder()).ifPresent(stack->s.set(DataComponents.USE_REMAINDER,new UseRemainder(ItemStackTemplate.fromNonEmptyStack(stack))));}s.set(DataComponents.CONSUMABLE,consumable.build());}
    // The player's base attack damage is 1 and base attack speed is 4, so the modifiers store
    // differences. For example, damage 7 and speed 1.6 become +6 and -2.4. Bows and crossbows get
    // durability but no attack modifiers.
    if(d.family().equals("weapon")||d.family().equals("tool")){s.set(DataComponents.MAX_STACK_SIZE,1);s.set(DataComponents.MAX_DAMAGE,d.durability());s.set(DataComponents.DAMAGE,0);if(!java.util.Set.of("bow","crossbow").contains(d.shape()))s.set(DataComponents.ATTRIBUTE_MODIFIERS,ItemAttributeModifiers.builder().add(Attributes.ATTACK_DAMAGE,new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID,d.damage()-1.0,AttributeModifier.Operation.ADD_VALUE),EquipmentSlotGroup.MAINHAND).add(Attributes.ATTACK_SPEED,new AttributeModifier(Item.BASE_ATTACK_SPEED_ID,d.attackSpeed()-4.0,AttributeModifier.Operation.ADD_VALUE),EquipmentSlotGroup.MAINHAND).build());}
    // The deny-drops rule comes first, so blocks marked incorrect for iron tools drop nothing even
    // when they are mineable. The second rule sets speed to 3 + power × 0.5 on axe- or
    // pickaxe-mineable blocks; power 4 gives 5.0. Other blocks use speed 1, and each block costs 1
    // durability.
    if(d.family().equals("tool"))s.set(DataComponents.TOOL,new Tool(List.of(Tool.Rule.deniesDrops(BuiltInRegistries.BLOCK.getOrThrow(BlockTags.INCORRECT_FOR_IRON_TOOL)),Tool.Rule.minesAndDrops(BuiltInRegistries.BLOCK.getOrThrow(d.shape().equals("axe")?BlockTags.MINEABLE_WITH_AXE:BlockTags.MINEABLE_WITH_PICKAXE),3+d.power()*.5F)),1,1,true));
    // This runs whenever armor traits exist, whatever the family. The slot name must be one
    // EquipmentSlot.byName accepts. The three modifiers share one id per slot, which is allowed
    // because each targets a different attribute.
    if(d.traits()!=null&&d.traits().armor()!=null){var a=d.traits().armor();EquipmentSlot slot=EquipmentSlot.byName(a.slot());EquipmentSlotGroup set=EquipmentSlotGroup.bySlot(slot);Identifier id=DrasaFen.id("armor_"+a.slot());s.set(DataComponents.MAX_STACK_SIZE,1);s.set(DataComponents.MAX_DAMAGE,a.durability());s.set(DataComponents.DAMAGE,0);s.set(DataComponents.ATTRIBUTE_MODIFIERS,ItemAttributeModifiers.builder().add(Attributes.ARMOR,new AttributeModifier(id,a.defense(),AttributeModifier.Operation.ADD_VALUE),set).add(Attributes.ARMOR_TOUGHNESS,new AttributeModifier(id,a.toughness(),AttributeModifier.Operation.ADD_VALUE),set).add(Attributes.KNOCKBACK_RESISTANCE,new AttributeModifier(id,a.knockbackResistance(),AttributeModifier.Operation.ADD_VALUE),set).build());}
    // Devices, robots with a program, and consumables with more than one use are limited to a
    // stack size of 1.
    if(d.family().equals("device")||(d.family().equals("robot")&&d.program()!=null)||(d.family().equals("consumable")&&d.traits()!=null&&d.traits().consumable().uses()>1))s.set(DataComponents.MAX_STACK_SIZE,1); return s;
  }
  // Wish-made discoveries carry "wish:<tier>" as the key of their first parent.
  public static int wishTier(Discovery d){
    // Missing parents, a null first parent or key, or a key without the "wish:" prefix all give 0.
    // substring(5) removes the prefix, so "wish:2" gives 2. A non-numeric suffix also gives 0,
    // while a negative one parses, and callers treat any value of 0 or less as no wish.
    if(d.parents()==null||d.parents().isEmpty()||d.parents().get(0)==null||d.parents().get(0).key()==null||!d.parents().get(0).key().startsWith("wish:")) return 0;
    try{return Integer.parseInt(d.parents().get(0).key().substring(5));}catch(NumberFormatException ignored){return 0;}
  }
  /**
   * A wish tier takes precedence: 3 and above is gold, 2 is light purple and 1 is green. Otherwise
   * power sets the colour: 9 and above is light purple, 7–8 aqua, 4–6 green, and anything lower
   * white.
   */
  public static ChatFormatting rarityColor(Discovery d){int tier=wishTier(d);if(tier>0)return tier>=3?ChatFormatting.GOLD:tier==2?ChatFormatting.LIGHT_PURPLE:ChatFormatting.GREEN;int power=d.power();return power>=9?ChatFormatting.LIGHT_PURPLE:power>=7?ChatFormatting.AQUA:power>=4?ChatFormatting.GREEN:ChatFormatting.WHITE;}
  /**
   * The "Created with a wish" line appears only for tiers 1–3, and the tagline appears only for
   * non-wish discoveries. Summary mode stops after the family hint. Detail mode lists the program
   * instructions in gold, then the behaviour lines, skipping any line identical to the
   * instructions. The non-wish footer reads the first two parents, so such discoveries need at
   * least two.
   */
  public static java.util.List<Component> tooltip(Discovery d,boolean details){List<Component> lines=new ArrayList<>();int tier=wishTier(d);if(tier>0&&tier<=3)lines.add(Component.literal("Created with a wish").withStyle(rarityColor(d)));String tagline=d.effectReasons()==null?null:d.effectReasons().get("tagline");if(tier==0&&tagline!=null&&!tagline.isBlank())wrap(lines,tagline,ChatFormatting.GRAY,true);if(!details){lines.add(Component.literal(familyName(d.family())+" · Shift: details").withStyle(ChatFormatting.DARK_GRAY));return lines;}if(d.program()!=null&&!d.program().instructions().isBlank())wrap(lines,d.program().instructions(),ChatFormatting.GOLD,false);for(String line:d.behavior()){if(d.program()!=null&&line.equals(d.program().instructions()))continue;wrap(lines,line,ChatFormatting.GRAY,false);}if(tier>0)lines.add(Component.literal(familyName(d.family())+" · made with a wish").withStyle(ChatFormatting.DARK_AQUA));else lines.add(Component.literal(familyName(d.family())+" · chain "+d.depth()+" · "+ingredientName(d.parents().get(0))+" + "+ingredientName(d.parents().get(1))).withStyle(ChatFormatting.DARK_AQUA));return lines;}
  /**
   * Greedy word wrap: a new row starts when the current length plus the next word exceeds 48 and
   * the row is not empty. The joining space is not counted, so a row can reach 49 characters, and
   * a single word longer than 48 gets a row of its own without being split.
   */
  private static void wrap(List<Component>lines,String text,ChatFormatting color,boolean italic){StringBuilder row=new StringBuilder();for(String word:text.split("\\s+")){if(row.length()+word.length()>48&&!row.isEmpty()){lines.add(Component.literal(row.toString()).withStyle(color).withStyle(style->style.withItalic(italic)));row.setLength(0);}if(!row.isEmpty())row.append(' ');row.append(word);}if(!row.isEmpty())lines.add(Component.literal(row.toString()).withStyle(color).withStyle(style->style.withItalic(italic)));}
  /**
   * Wish discoveries, and any discovery with a tagline key, reuse the summary tooltip. A blank
   * tagline still takes this branch, but tooltip prints nothing for it, so the lore is only the
   * family hint. The other branch wraps behaviour lines at 55 using the same rule as wrap, between
   * a header line and a footer with the parent pair.
   */
  public static ItemLore lore(Discovery d){if(wishTier(d)>0||(d.effectReasons()!=null&&d.effectReasons().containsKey("tagline")))return new ItemLore(tooltip(d,false));List<Component> lore=new ArrayList<>();lore.add(Component.literal(familyName(d.family())+" · chain "+d.depth()).withStyle(ChatFormatting.DARK_GRAY));for(String line:d.behavior()){StringBuilder wrapped=new StringBuilder();for(String word:line.split("\\s+")){if(wrapped.length()+word.length()>55&&!wrapped.isEmpty()){lore.add(Component.literal(wrapped.toString()).withStyle(ChatFormatting.GRAY));wrapped.setLength(0);}if(!wrapped.isEmpty())wrapped.append(' ');wrapped.append(word);}if(!wrapped.isEmpty())lore.add(Component.literal(wrapped.toString()).withStyle(ChatFormatting.GRAY));}lore.add(Component.literal(ingredientName(d.parents().get(0))+" + "+ingredientName(d.parents().get(1))).withStyle(ChatFormatting.DARK_AQUA));return new ItemLore(lore);}
  /**
   * Gives an empty string when the stack has no custom data or no ic_instance entry.
   */
  public static String instance(ItemStack stack){return stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getStringOr("ic_instance","");}
  /**
   * An id that is not registered resolves to AIR and gives an empty Optional.
   */
  public static Optional<ItemStack> remainder(String id){Item item=BuiltInRegistries.ITEM.getValue(Identifier.parse(id));return item==Items.AIR?Optional.empty():Optional.of(new ItemStack(item));}
/**
 * Discovered stacks return their own ingredient. Vanilla stacks start their traits with the
 * registry path and "minecraft", then add descriptors from the stack's components.
 */
public static Discovery.Ingredient ingredient(ItemStack s) { Discovery d = definition(s); if (d != null) return d.ingredient(); String key = BuiltInRegistries.ITEM.getKey(s.getItem()).toString(); List<String> traits = new ArrayList<>(); traits.add(key.substring(key.indexOf(':')+1)); traits.add("minecraft");
// Only luminous blocks add the "light" function. The weapon descriptors are exclusive, with sword,
// bow, crossbow and tool checked in that order, so only the first match is added.
List<String> functions = new ArrayList<>(); if (s.get(DataComponents.FOOD)!=null) traits.add("edible"); if (s.getItem() instanceof BlockItem b) { traits.add("placeable"); if (b.getBlock().defaultBlockState().getLightEmission()>0) { traits.add("light source"); functions.add("light"); } else traits.add("not luminous"); } if (s.is(ItemTags.SWORDS)) traits.add("melee weapon"); else if (s.getItem() instanceof BowItem) traits.add("draw and release bow"); else if (s.getItem() instanceof CrossbowItem) traits.add("load and trigger crossbow"); else if (s.get(DataComponents.TOOL)!=null) traits.add("mining tool");
// Attack stats are recorded only for damageable items and are always measured in the main hand.
EquipmentStats numbers = s.isDamageableItem() ? new EquipmentStats("Base item attributes before enchantment or player effects.", equippedAttribute(s, Attributes.ATTACK_DAMAGE), equippedAttribute(s, Attributes.ATTACK_SPEED), s.getMaxDamage()) : null; dev.drasafen.core.ItemTraits.Food foodStats = null; dev.drasafen.core.ItemTraits.Armor armorStats = null;
        // Food without a consumable component is given 1.6 seconds, and a missing use remainder is
        // written as "minecraft:air". Armor is measured in the slot from the equippable component,
        // with the rounded armor value cut to an int.
        FoodProperties food=s.get(DataComponents.FOOD); if(food!=null)foodStats=new dev.drasafen.core.ItemTraits.Food(food.nutrition(),food.saturation(),food.canAlwaysEat(),s.get(DataComponents.CONSUMABLE)==null?1.6F:s.get(DataComponents.CONSUMABLE).consumeSeconds(),s.getUseAnimation()==ItemUseAnimation.DRINK,s.get(DataComponents.USE_REMAINDER)==null?"minecraft:air":BuiltInRegistries.ITEM.getKey(s.get(DataComponents.USE_REMAINDER).convertInto().item().value()).toString()); if(s.get(DataComponents.EQUIPPABLE)!=null){traits.add("wearable armor");EquipmentSlot slot=s.get(DataComponents.EQUIPPABLE).slot();armorStats=new dev.drasafen.core.ItemTraits.Armor(slot.getName(),(int)equippedAttribute(s,Attributes.ARMOR,slot),equippedAttribute(s,Attributes.ARMOR_TOUGHNESS,slot),equippedAttribute(s,Attributes.KNOCKBACK_RESISTANCE,slot),s.getMaxDamage());} dev.drasafen.core.BlockTraits blockStats=s.getItem() instanceof BlockItem b?dev.drasafen.core.BlockTraits.ofVanilla(b.getBlock()):null;
// Physical traits stay null unless food, armor or block data exists. The name is the path with
// underscores replaced, so "minecraft:golden_apple" becomes "golden apple". Family is "vanilla"
// and depth is 0.
ItemTraits physical=foodStats==null&&armorStats==null&&blockStats==null?null:new ItemTraits(foodStats,armorStats,null,blockStats); return new Discovery.Ingredient(key, key.substring(key.indexOf(':')+1).replace('_',' '), "vanilla", List.copyOf(traits), List.copyOf(functions), 0, s.getHoverName().getString(), numbers, physical); }
  private static double equippedAttribute(ItemStack stack, Holder<Attribute> attribute) { return equippedAttribute(stack, attribute, EquipmentSlot.MAINHAND); }
  // Player base value plus the stack's modifiers for the slot, rounded to four decimals.
  private static double equippedAttribute(ItemStack stack, Holder<Attribute> attribute, EquipmentSlot slot) { AttributeInstance instance = new AttributeInstance(attribute, ignored -> {}); instance.setBaseValue(Player.createAttributes().build().getBaseValue(attribute)); stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, (type, modifier) -> { if (type.equals(attribute)) instance.addTransientModifier(modifier); }); return Math.round(instance.getValue()*10_000D)/10_000D; }
  /**
   * Only "minecraft:" parents that have no stats are filled in. Key, name, family, depth and
   * displayName are kept, while tags, abilities, stats and traits are taken from a fresh one-item
   * stack.
   */
  public static Discovery.Ingredient withVanillaStats(Discovery.Ingredient parent) { if (parent.stats()!=null || !parent.key().startsWith("minecraft:")) return parent; Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(parent.key())); if (item == Items.AIR) return parent; var current = ingredient(new ItemStack(item)); return new Discovery.Ingredient(parent.key(), parent.name(), parent.family(), current.tags(), current.abilities(), parent.depth(), parent.displayName(), current.stats(), current.traits()); }
  /**
   * The copy keeps the old components at count 1. Food, tool, attribute and damage components are
   * removed so that none the new discovery does not set survive, and then the generated components
   * are applied. The custom data is the old tag with only "discovery" replaced, so any fresh
   * ic_instance from create is dropped and only an instance id already on the old stack survives.
   * Damage is capped at max − 1; for example, old damage 250 with a new max of 200 gives 199.
   */
  public static ItemStack reclassified(ItemStack old, Discovery discovery) { ItemStack generated = create(discovery); ItemStack result = old.transmuteCopy(generated.getItem(), 1); result.remove(DataComponents.FOOD); result.remove(DataComponents.CONSUMABLE); result.remove(DataComponents.USE_REMAINDER); result.remove(DataComponents.TOOL); result.remove(DataComponents.ATTRIBUTE_MODIFIERS); result.remove(DataComponents.MAX_DAMAGE); result.remove(DataComponents.DAMAGE); result.applyComponents(generated.getComponents()); CompoundTag data = old.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); data.putString("discovery", DiscoveryCodec.encode(discovery)); result.set(DataComponents.CUSTOM_DATA, CustomData.of(data)); if (old.has(DataComponents.CUSTOM_NAME)) result.set(DataComponents.CUSTOM_NAME, old.get(DataComponents.CUSTOM_NAME)); if (result.isDamageableItem()) result.setDamageValue(Math.min(old.getDamageValue(), result.getMaxDamage()-1)); return result; }
}
