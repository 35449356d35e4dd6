package dev.drasafen.client;

import dev.drasafen.game.Network;
import dev.drasafen.game.WishRitual;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/** The moment of making a wish: the trial is announced, and the wish is waited for. */
public final class WishScreen extends Screen {
	private final InteractionHand hand;
	/**
	 * Index into WishRitual.TIERS. It is read on every render, so it must be in range.
	 */
	private final int tier;
	private EditBox field;

	public WishScreen(InteractionHand hand, int tier) {
		super(Component.literal("Make a Wish"));
		this.hand = hand;
		this.tier = tier;
	}

	@Override
	protected void init() {
		this.field = new EditBox(this.font, this.width / 2 - 160, this.height / 2 - 10, 320, 20,
				Component.literal("Wish"));
		// Wishes are limited to 300 characters.
		this.field.setMaxLength(300);
		this.field.setHint(Component.literal("I wish for...").withStyle(ChatFormatting.DARK_GRAY));
		this.addRenderableWidget(this.field);
		this.setInitialFocus(this.field);
		this.addRenderableWidget(Button.builder(Component.literal("Make the wish"), button -> send())
				.bounds(this.width / 2 - 160, this.height / 2 + 18, 156, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal("Not yet"), button -> onClose())
				.bounds(this.width / 2 + 4, this.height / 2 + 18, 156, 20).build());
	}

	private void send() {
		String text = this.field.getValue().strip();
		// A wish shorter than 3 characters after stripping is ignored, and the screen stays open.
		if (text.length() < 3) return;
		ClientPlayNetworking.send(new Network.Request("wish", text,
				this.hand == InteractionHand.OFF_HAND ? 1 : 0));
		onClose();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Either Enter key sends. The key is consumed even when the wish is too short.
		if (event.key() == 40 || event.key() == 88) { // SDL scancodes of Enter and keypad Enter
			send();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor draw, int mouseX, int mouseY, float delta) {
		super.extractRenderState(draw, mouseX, mouseY, delta);
		String name = WishRitual.TIERS[this.tier].name();
		// Tier 2 is purple, tier 3 is gold, and any other tier is aqua.
		ChatFormatting color = switch (this.tier) {
			case 2 -> ChatFormatting.LIGHT_PURPLE;
			case 3 -> ChatFormatting.GOLD;
			default -> ChatFormatting.AQUA;
		};
		draw.centeredText(this.font, Component.literal("\u2726 " + name + " \u2726").withStyle(color),
				this.width / 2, this.height / 2 - 80, 0xFFFFFF);
		draw.centeredText(this.font, Component.translatable("gui.drasafen.wish.trial")
				.withStyle(ChatFormatting.GRAY), this.width / 2, this.height / 2 - 61, 0xFFFFFF);
		draw.centeredText(this.font, Component.translatable("gui.drasafen.wish.wake")
				.withStyle(ChatFormatting.GRAY), this.width / 2, this.height / 2 - 46, 0xFFFFFF);
		draw.centeredText(this.font, Component.translatable("gui.drasafen.wish.cancel")
				.withStyle(ChatFormatting.DARK_AQUA), this.width / 2, this.height / 2 - 31, 0xFFFFFF);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
