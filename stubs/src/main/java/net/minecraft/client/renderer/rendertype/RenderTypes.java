// Stand-in for Minecraft's RenderTypes, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture); }
    public static RenderType armorCutoutNoCull(Identifier texture) { return new RenderType("armor_cutout_no_cull", texture); }
}
