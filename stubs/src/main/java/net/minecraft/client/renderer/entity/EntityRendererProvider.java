// Stand-in for Minecraft's EntityRendererProvider, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EntityModelSet modelSet;
        private final Font font;
        public Context() { this(Minecraft.getInstance().getEntityModels(), Minecraft.getInstance().font); }
        public Context(EntityModelSet modelSet, Font font) { this.modelSet = modelSet; this.font = font; }
        public EntityModelSet getModelSet() { return modelSet; }
        public Font getFont() { return font; }
    }
}
