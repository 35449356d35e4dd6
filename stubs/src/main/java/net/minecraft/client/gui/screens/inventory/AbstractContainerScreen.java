// Stand-in for Minecraft's AbstractContainerScreen, written for this mod's calls; not the real thing.
// A screen over a menu: the panel is centred (leftPos/topPos); drawing does nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Minecraft's container screen picks up and moves items when a slot is clicked; here a click
 * reaches only the widgets.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth, imageHeight;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected int leftPos, topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) { this(menu, inventory, title, 176, 166); }
    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu; this.imageWidth = imageWidth; this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }
    public T getMenu() { return menu; }

    @Override protected void init() { leftPos = (width - imageWidth) / 2; topPos = (height - imageHeight) / 2; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics, mouseX, mouseY, delta);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractLabels(graphics, mouseX, mouseY);
    }
    /**
     * Minecraft's tick first closes the container when the player is dead or removed; here it
     * always calls containerTick.
     */
    @Override public void tick() { containerTick(); }
    protected void containerTick() {}
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }
}
