// Stand-in for Minecraft's GUI drawing surface, written for this mod's calls; not the real thing.
// Every drawing call does nothing; only the pose stack and the size are kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) { this.guiWidth = guiWidth; this.guiHeight = guiHeight; }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int topArgb, int bottomArgb) {}
    public void text(Font font, String text, int x, int y, int argb) {}
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {}
    public void text(Font font, Component text, int x, int y, int argb) {}
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {}
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {}
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {}
    public void centeredText(Font font, String text, int centerX, int y, int argb) {}
    public void centeredText(Font font, Component text, int centerX, int y, int argb) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int argb) {}
    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {}
    public void item(ItemStack stack, int x, int y) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}
}
