// Stand-in for Minecraft's ContainerScreen, written for this mod's calls; not the real thing.
// The screen of the game's generic chest menus (rows of 9 over the player's inventory). Its labels are drawn as text:
// the title and "Inventory", and each filled slot as "<title or Inventory> slot <menu index>: <count> x <name>".
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 114 + (int) menu.slots.stream().filter(s -> !(s.container instanceof Inventory)).count() / 9 * 18);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
        for (Slot slot : menu.slots) if (slot.hasItem())
            graphics.text(font, (slot.container instanceof Inventory ? playerInventoryTitle.getString() : title.getString()) + " slot " + slot.index + ": "
                    + slot.getItem().getCount() + " x " + slot.getItem().getHoverName().getString(), slot.x, slot.y, 0xFFFFFFFF, false);
    }
}
