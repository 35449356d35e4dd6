// Stand-in for Minecraft's SingleQuadParticle, written for this mod's calls; not the real thing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public abstract class SingleQuadParticle extends Particle {
    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
        public static final Layer OPAQUE = new Layer(false, Identifier.withDefaultNamespace("textures/atlas/particles.png"), RenderPipelines.OPAQUE_PARTICLE);
    }

    protected float quadSize = 0.1f;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }
    protected abstract Layer getLayer();
    /**
     * The U and V bounds are fixed at 0 and 1 here, unlike Minecraft, where they come from the
     * particle's sprite.
     */
    protected float getU0() { return 0; }
    protected float getU1() { return 1; }
    protected float getV0() { return 0; }
    protected float getV1() { return 1; }
    @Override public Particle scale(float scale) { quadSize *= scale; return super.scale(scale); }
}
