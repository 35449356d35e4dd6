package dev.drasafen.client;

import dev.drasafen.game.ProcessorScreenHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Container screen for the processor: one input slot, one output slot, the player inventory and a
 * progress arrow on a 176 by 166 panel.
 */
public final class ProcessorScreen extends AbstractContainerScreen<ProcessorScreenHandler> {
	private static final int ARROW_X = 76, ARROW_Y = 35, ARROW_WIDTH = 24;

	public ProcessorScreen(ProcessorScreenHandler handler, Inventory inventory, Component title) {
		super(handler, inventory, title, 176, 166);
		this.titleLabelY = 7;
		this.inventoryLabelY = 74;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		CrafterScreen.panel(context, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
		// The input slot is at x 44 and the output slot at x 116; their labels are centred at x 52
		// and 124, the middle of each 16-pixel slot.
		slot(context, this.leftPos + 44, this.topPos + 35);
		slot(context, this.leftPos + 116, this.topPos + 35);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Three inventory rows start at y 84. The hotbar at y 142 sits 4 pixels below the
				// last row, which ends at 84 + 3 * 18 = 138.
				slot(context, this.leftPos + 8 + col * 18, this.topPos + 84 + row * 18);
			}
		}
		for (int col = 0; col < 9; col++) {
			slot(context, this.leftPos + 8 + col * 18, this.topPos + 142);
		}
		// Progress scaled to the arrow's 24 columns; columns left of this value are drawn gold.
		int filled = this.menu.progressScaled(ARROW_WIDTH);
		// Arrow drawn column by column: a shaft of fixed height, then a narrowing head
		for (int column = 0; column < ARROW_WIDTH; column++) {
			// Columns 0 to 16 span rows 5 to 10. From column 17 the head narrows: column 17 spans
			// rows 0 to 15 and column 23 spans rows 6 to 9.
			int top = column < 17 ? 5 : column - 17;
			int bottom = column < 17 ? 10 : 15 - (column - 17);
			int color = column < filled ? 0xFFF0BD48 : 0xFF8B8B8B;
			context.fill(this.leftPos + ARROW_X + column, this.topPos + ARROW_Y + top,
					this.leftPos + ARROW_X + column + 1, this.topPos + ARROW_Y + bottom, color);
		}
	}

	static void slot(GuiGraphicsExtractor context, int x, int y) {
		// A dark 18x18 frame, a grey 16x16 interior, then white bottom and right edges.
		context.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
		context.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
		context.fill(x - 1, y + 16, x + 17, y + 17, 0xFFFFFFFF);
		context.fill(x + 16, y - 1, x + 17, y + 17, 0xFFFFFFFF);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
		// The title is cut to 160 pixels so it stays inside the 176-wide panel, which it starts 8
		// pixels into.
		context.text(this.font, this.font.plainSubstrByWidth(this.title.getString(), 160), 8, this.titleLabelY,
				0xFF404040, false);
		centered(context, "Input", 52, 23);
		centered(context, "Output", 124, 23);
		centered(context, this.menu.progressScaled(100) + "%", 88, 57);
		context.text(this.font, this.playerInventoryTitle, 8, this.inventoryLabelY, 0xFF404040, false);
	}

	private void centered(GuiGraphicsExtractor context, String text, int centerX, int y) {
		context.text(this.font, text, centerX - this.font.width(text) / 2, y, 0xFF404040, false);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		super.extractRenderState(context, mouseX, mouseY, delta);
		this.extractTooltip(context, mouseX, mouseY);
		// The hover area is 24 by 16, matching the arrow head, which reaches rows 0 to 15.
		if (mouseX >= this.leftPos + ARROW_X && mouseX < this.leftPos + ARROW_X + ARROW_WIDTH
				&& mouseY >= this.topPos + ARROW_Y && mouseY < this.topPos + ARROW_Y + 16) {
			context.setTooltipForNextFrame(this.font, Component.literal(
					"Processing: " + this.menu.progress() + " / " + this.menu.totalTicks() + " ticks"), mouseX, mouseY);
		}
	}
}
