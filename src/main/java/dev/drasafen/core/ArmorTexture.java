package dev.drasafen.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Combines an icon design with the rendered surface of a material design.
 */
public final class ArmorTexture {

    /**
     * Return {@code icon}'s design with {@code material}'s raster (tiled when it
     * has a tile) attached as a base64 PNG.
     */
    public static VisualDesign merge(VisualDesign icon, VisualDesign material) throws IOException {
        // The raster is square; its side is the square root of the pixel count.
        var pixels = material.raster(material.hasTile());
        // The raster is taken as a square whose side is the truncated square root of its length.
        // For example, 256 pixels give 16×16. setRGB reads only edge×edge entries.
        var edge = (int) Math.sqrt(pixels.length);
        var image = new BufferedImage(edge, edge, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, edge, edge, pixels, 0, edge);
        var bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        // Every field comes from the icon except the last, which becomes the material's PNG.
        return new VisualDesign(icon.palette(), icon.icon(), icon.surface(),
                icon.parts(), icon.rows(), icon.tileRows(), icon.layout(),
                Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    private ArmorTexture() {
    }
}
