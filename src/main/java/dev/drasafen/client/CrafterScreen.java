package dev.drasafen.client;

import dev.drasafen.game.CrafterMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for the crafter: two ingredient slots, the result slot, the player inventory,
 * a status line and the x1 / x2 combine buttons on a 176 by 186 panel. The buttons send menu
 * button 0 (batch of 1) and 1 (batch of 2); the server does the combining.
 */
public final class CrafterScreen extends AbstractContainerScreen<CrafterMenu> {
    private static final int ARROW_X = 98, ARROW_Y = 39, ARROW_WIDTH = 24;
    private Button single, doubled;

    public CrafterScreen(CrafterMenu menu, Inventory inventory, Component title) {
        // Slots sit at y 39 (crafter), 105 to 141 (inventory rows) and 163 (hotbar), so the panel
        // ends 7 pixels below the hotbar: 163 + 16 + 7 = 186.
        super(menu, inventory, title, 176, 186);
        this.titleLabelY = 7;
        this.inventoryLabelY = 94;
    }

    @Override
    protected void init() {
        super.init();
        single = addRenderableWidget(Button.builder(Component.literal("Combine x1"), b -> press(0))
                .bounds(leftPos + 38, topPos + 62, 70, 20).build());
        single.setTooltip(Tooltip.create(Component.literal("Combine one of each ingredient")));
        doubled = addRenderableWidget(Button.builder(Component.literal("x2"), b -> press(1))
                .bounds(leftPos + 112, topPos + 62, 36, 20).build());
        doubled.setTooltip(Tooltip.create(Component.literal(
                "Combine two of each ingredient. A discovery new to this world always makes one.")));
        refresh();
    }

    /** The server checks everything again; this only sends the button id. */
    private void press(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refresh();
    }

    /**
     * The buttons follow the entity's own rules for a combine: not already combining, both
     * ingredients present and the result slot empty. x2 appears only once the server has reported
     * that it takes batches (canDouble), and needs two of each ingredient.
     */
    private void refresh() {
        boolean ready = menu.status() != 1 && menu.getSlot(0).hasItem() && menu.getSlot(1).hasItem()
                && !menu.getSlot(2).hasItem();
        single.active = ready;
        doubled.visible = menu.canDouble();
        doubled.active = ready && menu.getSlot(0).getItem().getCount() >= 2 && menu.getSlot(1).getItem().getCount() >= 2;
    }

    /**
     * The shared panel background (also the processor's): a light grey body with a black outline
     * and cut corners, white highlights on the top and left and a dark shade on the bottom and
     * right.
     */
    public static void panel(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        context.fill(x + 1, y, x + w - 1, y + 1, 0xFF000000);
        context.fill(x + 1, y + h - 1, x + w - 1, y + h, 0xFF000000);
        context.fill(x, y + 1, x + 1, y + h - 1, 0xFF000000);
        context.fill(x + w - 1, y + 1, x + w, y + h - 1, 0xFF000000);
        context.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        context.fill(x + 1, y + 1, x + w - 3, y + 3, 0xFFFFFFFF);
        context.fill(x + 1, y + 1, x + 3, y + h - 3, 0xFFFFFFFF);
        context.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        context.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        panel(context, leftPos, topPos, imageWidth, imageHeight);
        // The slots of CrafterMenu: ingredients at x 38 and 74, the result at x 132.
        ProcessorScreen.slot(context, leftPos + 38, topPos + 39);
        ProcessorScreen.slot(context, leftPos + 74, topPos + 39);
        ProcessorScreen.slot(context, leftPos + 132, topPos + 39);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                ProcessorScreen.slot(context, leftPos + 8 + col * 18, topPos + 105 + row * 18);
        for (int col = 0; col < 9; col++)
            ProcessorScreen.slot(context, leftPos + 8 + col * 18, topPos + 163);
        // The arrow fills with the server's step: queued (0), authoring (2), package ready (3),
        // then full when the result is in the slot.
        int filled = switch (menu.status()) {
            case 1 -> switch (menu.phase()) { case 0 -> 4; case 1 -> 8; case 2 -> 14; default -> 20; };
            case 2 -> ARROW_WIDTH;
            default -> 0;
        };
        // While combining, one bright column sweeps through the filled part so the wait shows.
        int sweep = menu.status() == 1 && filled > 0 ? (int) (System.currentTimeMillis() / 60 % filled) : -1;
        for (int column = 0; column < ARROW_WIDTH; column++) {
            // Same arrow shape as the processor's: a shaft over rows 5 to 10 up to column 16, then
            // a head narrowing from rows 0..15 to 6..9.
            int top = column < 17 ? 5 : column - 17;
            int bottom = column < 17 ? 10 : 15 - (column - 17);
            int color = column == sweep ? 0xFFFFE9A8 : column < filled ? menu.status() == 3 ? 0xFFC0504D : 0xFFF0BD48 : 0xFF8B8B8B;
            context.fill(leftPos + ARROW_X + column, topPos + ARROW_Y + top,
                    leftPos + ARROW_X + column + 1, topPos + ARROW_Y + bottom, color);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        context.text(font, font.plainSubstrByWidth(title.getString(), 160), 8, titleLabelY, 0xFF404040, false);
        // The plus sits in the 20-pixel gap between the ingredient slots (54 to 74).
        context.text(font, "+", 64 - font.width("+") / 2, 43, 0xFF404040, false);
        String status = status();
        context.text(font, status, 88 - font.width(status) / 2, 22, menu.status() == 3 ? 0xFFA02020 : 0xFF404040, false);
        context.text(font, playerInventoryTitle, 8, inventoryLabelY, 0xFF404040, false);
    }

    /** One line for CrafterEntity's status (0 ready, 1 combining, 2 finished, 3 problem). */
    private String status() {
        return switch (menu.status()) {
            case 1 -> switch (menu.phase()) {
                case 0 -> "Imagining…";
                case 2 -> "Authoring the discovery…";
                case 3 -> "Almost there…";
                default -> "Combining…";
            };
            // Status 2 stays until the next combine, so the line only asks while the result waits.
            case 2 -> menu.getSlot(2).hasItem() ? "Discovered! Take the result." : idle();
            // The reason was sent to the player in chat.
            case 3 -> "Failed; ingredients kept.";
            default -> idle();
        };
    }

    private String idle() {
        return menu.getSlot(0).hasItem() && menu.getSlot(1).hasItem() ? "Ready to combine." : "Add two ingredients.";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        extractTooltip(context, mouseX, mouseY);
    }
}
