// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A player: profile, inventory, abilities, food, cooldowns and the open menu. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    public Player(Level level, GameProfile profile) {
        super(net.minecraft.world.entity.EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    public void onUpdateAbilities() {}
    /** Shows a chat line or, with overlay, action-bar text to this player. */
    public void displayClientMessage(Component message, boolean overlay) {}
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Only the build flag counts; the game also allows use when the stack's can-place-on or
     * can-break rules match the block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    /**
     * The game refuses when both players share a team with friendly fire off.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    /** How fast the held item breaks the block. */
    public float getDestroySpeed(BlockState state) { return getMainHandItem().getItem().getDestroySpeed(getMainHandItem(), state); }

    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }

    /** The main hand is the selected hotbar slot. */
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.getNonEquipmentItems().set(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** A dead player drops everything it carries. */
    @Override protected void dropEquipment(net.minecraft.server.level.ServerLevel level) {
        // keepInventory and the vanishing curse are ignored here, unlike in the game.
        for (int i = 0; i < inventory.getContainerSize(); i++) drop(inventory.removeItemNoUpdate(i), true, Prediction.SERVER_ONLY);
    }

    /** Throws the stack in front of the player as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        // randomly is ignored and no throw motion is set; the game scatters the item or tosses it
        // forward.
        if (stack.isEmpty() || !(level() instanceof net.minecraft.server.level.ServerLevel)) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }

    /** Makes the provider's menu the open one; empty when it made none. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override public void tick() {
        super.tick();
        inventory.tick();
        cooldowns.tick();
        // The game's pickup box grows 1 sideways but only 0.5 vertically, and covers a ridden
        // vehicle.
        if (!level().isClientSide() && isAlive() && !isSpectator())   // it picks up the items it touches
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1))) item.playerTouch(this);
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** The inventory by slot number, and the selected slot. */
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The game saves Inventory as a list of stacks tagged with a Slot number, so these keys
        // differ from its saves.
        net.minecraft.world.level.storage.ValueOutput slots = output.child("Inventory");
        for (int i = 0; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) slots.store(String.valueOf(i), ItemStack.CODEC, inventory.getItem(i));
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        net.minecraft.world.level.storage.ValueInput slots = input.childOrEmpty("Inventory");
        for (int i = 0; i < inventory.getContainerSize(); i++) { int slot = i; slots.read(String.valueOf(i), ItemStack.CODEC).ifPresent(stack -> inventory.setItem(slot, stack)); }
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
