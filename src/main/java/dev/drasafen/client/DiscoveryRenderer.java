/*
 * Draws a Discovery as geometry on a 0..1 block grid, for both a block entity and a robot entity.
 * render picks one of four paths: a part list from the discovery's art, a textured cube for
 * blocks, a built-in robot figure, or a thickened flat sprite. All of them end in cube or face,
 * which emit textured, lit quads into a GeometryBuffer. Part sizes are in sixteenths of a block
 * and UVs are divided by 32, so a UV of 32 spans the whole texture. Each vertex and part is also
 * reported to LiveVisuals, and both nested renderers bracket drawing with beginModel and endModel,
 * keyed by block position or entity id.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.RobotEntity;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Holds static drawing helpers plus the block and entity renderers; the public helpers draw
 * relative to the caller's current pose and return with the pose stack as they found it.
 */
public final class DiscoveryRenderer {
    public static void render(Discovery d, PoseStack p, GeometryBuffer buffers, int light, int overlay, float time) {
        if (d == null) return;
        p.pushPose();
        // Art with a non-empty part list always goes to parts, and block and robot families go
        // there whenever art exists at all. Without art, blocks become one cube, robots use the
        // built-in figure and anything else is drawn as a sprite.
        if (d.art() != null && ( (d.art().parts() != null && !d.art().parts().isEmpty()) || d.family().equals("block") || d.family().equals("robot"))) parts(d, p, buffers, light, overlay, time);
        else if (d.family().equals("block")) {
            VertexConsumer c = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, true)));
            // Pillars are inset to the middle half on x and z (0.25 to 0.75), slabs stop at half
            // height, and the two checks are independent of each other.
            float min = d.shape().equals("pillar") ? 0.25f : 0f, max = d.shape().equals("pillar") ? .75f : 1f;
            cube(p, c, min, 0, min, max, d.shape().equals("slab") ? .5f : 1f, max, light, overlay, 0xffffffff);
        } else if (d.family().equals("robot")) robot(d, p, buffers, light, overlay, time);
        else sprite(d, p, buffers, light, overlay);
        p.popPose();
    }
    public static void sprite(Discovery d, PoseStack p, GeometryBuffer buffers, int light, int overlay) {
        VertexConsumer c = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, false)));
        // The two sprite layers sit 1/32 either side of the block's middle plane (15/32 and
        // 17/32), giving the sprite a thickness of 1/16 block.
        float z1 = .46875f, z2 = .53125f;
        face(p, c, new float[][]{{0,0,z1},{0,1,z1},{1,1,z1},{1,0,z1}}, 0, 0, -1, light, overlay, 0xffffffff);
        face(p, c, new float[][]{{0,0,z2},{0,1,z2},{1,1,z2},{1,0,z2}}, 0, 0, 1, light, overlay, 0xffffffff);
        // Side walls along the sprite outline give it thickness
        VertexConsumer edge = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.solid()));
        // Each silhouette edge becomes a quad bridging the two layers. Directions 0 and 1 are
        // vertical edges at x0 facing -x and +x over y0..y1; directions 2 and 3 are horizontal
        // edges at y0 facing +y and -y over x0..x1. Winding flips within each pair so the wall
        // faces outward, and the normal passed below is derived from the same direction.
        for (ArtCache.Edge e : ArtCache.silhouette(d)) face(p, edge, switch (e.direction()) {
            case 0 -> new float[][]{{e.x0(),e.y0(),z2},{e.x0(),e.y1(),z2},{e.x0(),e.y1(),z1},{e.x0(),e.y0(),z1}};
            case 1 -> new float[][]{{e.x0(),e.y0(),z1},{e.x0(),e.y1(),z1},{e.x0(),e.y1(),z2},{e.x0(),e.y0(),z2}};
            case 2 -> new float[][]{{e.x0(),e.y0(),z1},{e.x0(),e.y0(),z2},{e.x1(),e.y0(),z2},{e.x1(),e.y0(),z1}};
            default -> new float[][]{{e.x0(),e.y0(),z2},{e.x0(),e.y0(),z1},{e.x1(),e.y0(),z1},{e.x1(),e.y0(),z2}};
        }, e.direction() == 0 ? -1 : e.direction() == 1 ? 1 : 0, e.direction() == 2 ? 1 : e.direction() == 3 ? -1 : 0, 0, light, overlay, e.color());
    }
    private static void parts(Discovery d, PoseStack p, GeometryBuffer buffers, int light, int overlay, float time) {
        parts(d, p, buffers, light, overlay, time, 0, 0);
    }
    /**
     * Draws each art part in its own pushed pose. walkPosition and walkSpeed come from an entity's
     * walk animation; with speed 0 the limb swing is skipped, which is how blocks and the plain
     * render path draw.
     */
    private static void parts(Discovery d, PoseStack p, GeometryBuffer buffers, int light, int overlay, float time, float walkPosition, float walkSpeed) {
        if (d.art().parts() == null) return;
        // Only blocks whose art has a tile texture draw parts with the block texture; every other
        // part is a cube tinted by its ink color.
        boolean tile = d.family().equals("block") && d.art().hasTile();
        for (VisualDesign.Part q : d.art().parts()) {
            p.pushPose();
            // Pivoted model parts get their LiveVisuals transform inside attachedMotion after
            // their parent chain, so it is applied here only for the rest.
            if (!d.art().model() || q.pivot() == null) LiveVisuals.apply(d.art().parts().indexOf(q), p);
            // Head bob is about ±0.014 block with a period near 39 ticks (2π / 0.16).
            float bob = (float) Math.sin(time * .16f) * .014f;
            // Pivoted parts in model mode skip the role-based bob and swing below; their motion
            // comes only from attachedMotion.
            if (d.art().model() && q.pivot() != null) { attachedMotion(d, q, p, time, walkPosition, walkSpeed, 0); modelPart(q, p, buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, false))), light, overlay); LiveVisuals.nativePartRendered(); p.popPose(); continue; }
            if (q.role().equals("head")) p.translate(0, bob, 0);
            if (walkSpeed > 0 && (q.role().equals("left") || q.role().equals("right"))) {
                // The swing pivot is the union box of every part sharing this role, so a limb
                // built from several boxes turns as one piece. Example: parts spanning x 2..6 and
                // 3..5 with tops at y 12 and 10 give pivot x (2+6)/32 = 0.25 and y 12/16 = 0.75.
                float sx=16, ex=0, ey=0, sz=16, ez=0; for (VisualDesign.Part r : d.art().parts()) if (r.role().equals(q.role())) { sx=Math.min(sx,r.x()); ex=Math.max(ex,r.x()+r.w()); ey=Math.max(ey,r.y()+r.h()); sz=Math.min(sz,r.z()); ez=Math.max(ez,r.z()+r.d()); }
                // Rotates about X through that pivot, left and right in opposite phase; amplitude
                // is walkSpeed capped at 0.3 rad, so speed 0.5 still swings only ±0.3.
                float px=(sx+ex)/32f, py=ey/16f, pz=(sz+ez)/32f; p.translate(px,py,pz); p.rotate(Axis.XP.rotation((float)Math.sin(walkPosition*.8f)*Math.min(.3f,walkSpeed)*(q.role().equals("left")?1:-1))); p.translate(-px,-py,-pz);
            }
            // Model parts without a pivot still get bob and swing, but are drawn with uv texture
            // mapping instead of a colored cube.
            if (d.art().model()) { modelPart(q,p,buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, false))),light,overlay); LiveVisuals.nativePartRendered(); p.popPose(); continue; }
            VertexConsumer c = buffers.getBuffer(RenderTypes.entityCutout(tile ? ArtCache.texture(d, true) : ArtCache.solid()));
            // Part coordinates are sixteenths: a part at x 4 with width 8 spans 0.25 to 0.75.
            cube(p, c, q.x()/16f, q.y()/16f, q.z()/16f, (q.x()+q.w())/16f, (q.y()+q.h())/16f, (q.z()+q.d())/16f, light, overlay, tile ? 0xffffffff : d.art().color(q.ink()));
            // A sideUv rectangle is used only with four entries and positive width and height. It
            // is pasted on every face except -z, with the box grown by 0.0005 on those sides so
            // the texture lies just outside the colored cube instead of z-fighting it.
            List<Integer> side = q.sideUv(); if (!tile && side != null && side.size()==4 && side.get(2)>side.get(0) && side.get(3)>side.get(1)) {
                VertexConsumer tex = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, false)));
                float x0=q.x()/16f-.0005f,x1=(q.x()+q.w())/16f+.0005f,y0=q.y()/16f-.0005f,y1=(q.y()+q.h())/16f+.0005f,z0=q.z()/16f,z1=(q.z()+q.d())/16f+.0005f;
                // Example: sideUv 0,8,16,24 maps to u 0..0.5 and v 0.25..0.75; v1 goes on the
                // lower vertices so the image stays upright.
                float u0=side.get(0)/32f,u1=side.get(2)/32f,v0=side.get(1)/32f,v1=side.get(3)/32f; float[][] uv={{u0,v1},{u0,v0},{u1,v0},{u1,v1}};
                face(p,tex,new float[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},uv,0,0,1,light,overlay,0xffffffff);
                face(p,tex,new float[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},uv,-1,0,0,light,overlay,0xffffffff);
                face(p,tex,new float[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},uv,1,0,0,light,overlay,0xffffffff);
                face(p,tex,new float[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},uv,0,1,0,light,overlay,0xffffffff);
                face(p,tex,new float[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}},uv,0,-1,0,light,overlay,0xffffffff);
            }
            // The uv rectangle decorates only the -z face, drawn 0.001 in front of it, under the
            // same validity check.
            List<Integer> uv = q.uv(); if (!tile && uv != null && uv.size()==4 && uv.get(2)>uv.get(0) && uv.get(3)>uv.get(1)) {
                VertexConsumer tex = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, false)));
                float x0=q.x()/16f,x1=(q.x()+q.w())/16f,y0=q.y()/16f,y1=(q.y()+q.h())/16f,z=q.z()/16f-.001f;
                float u0=uv.get(0)/32f,u1=uv.get(2)/32f,v0=uv.get(1)/32f,v1=uv.get(3)/32f;
                face(p,tex,new float[][]{{x0,y0,z},{x0,y1,z},{x1,y1,z},{x1,y0,z}},new float[][]{{u0,v1},{u0,v0},{u1,v0},{u1,v1}},0,0,-1,light,overlay,0xffffffff);
            }
            LiveVisuals.nativePartRendered();
            p.popPose();
        }
    }
    /**
     * Applies a pivoted part's ancestors first, then the part itself, so a child follows its
     * parent's motion. The depth limit of 48 stops the recursion on cyclic or very long parent
     * chains, and an out-of-range parent index counts as no parent.
     */
    private static void attachedMotion(Discovery d, VisualDesign.Part q, PoseStack p, float time, float walkPosition, float walkSpeed, int depth) {
        // A part without a pivot contributes nothing and also ends the climb, so ancestors above
        // it are not applied.
        if (depth > 48 || q.pivot() == null) return;
        VisualDesign.Part parent = q.parent() >= 0 && q.parent() < d.art().parts().size() ? d.art().parts().get(q.parent()) : null;
        if (parent != null) attachedMotion(d, parent, p, time, walkPosition, walkSpeed, depth + 1);
        // A child sharing its parent's role inherits the parent's head turn or limb swing and adds
        // only its own LiveVisuals transform, so the rotation is not applied twice.
        if (parent != null && parent.role().equals(q.role())) { LiveVisuals.apply(d.art().parts().indexOf(q), p); return; }
        float x=q.pivot().get(0)/16f,y=q.pivot().get(1)/16f,z=q.pivot().get(2)/16f; p.translate(x,y,z);
        // Head yaw sways ±0.025 rad with a period near 105 ticks (2π / 0.06).
        if (q.role().equals("head")) p.rotate(Axis.YP.rotation((float)Math.sin(time*.06f)*.025f));
        else if (walkSpeed>0 && (q.role().equals("left")||q.role().equals("right"))) p.rotate(Axis.XP.rotation((float)Math.sin(walkPosition*.8f)*Math.min(.3f,walkSpeed)*(q.role().equals("left")?1:-1)));
        p.translate(-x,-y,-z); LiveVisuals.apply(d.art().parts().indexOf(q), p);
    }
    private static void modelPart(VisualDesign.Part q, PoseStack p, VertexConsumer c, int light, int overlay) {
        float x0=q.x()/16f,x1=(q.x()+q.w())/16f,y0=q.y()/16f,y1=(q.y()+q.h())/16f,z0=q.z()/16f,z1=(q.z()+q.d())/16f;
        // Emissive parts use the packed full block and sky light value 0xf000f0 in place of the
        // world light.
        if (q.emissive()) light = 0xf000f0;
        if ("cross".equals(q.primitive())) {
            // Cross: two quads along the box diagonals, each using the full 16-pixel uv span, with
            // normals at 45 degrees in the horizontal plane.
            materialFace(q,p,c,new float[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z1},{x1,y0,z1}},16,16,-.7071f,0,.7071f,light,overlay);
            materialFace(q,p,c,new float[][]{{x1,y0,z0},{x1,y1,z0},{x0,y1,z1},{x0,y0,z1}},16,16,.7071f,0,.7071f,light,overlay);
            return;
        }
        if ("plane".equals(q.primitive())) {
            float e = .0005f;
            // planeFace picks one face: 0 top, 1 bottom, 2 -x, 3 +x, 5 +z, and any other value -z;
            // each is pushed 0.0005 outward.
            switch (q.planeFace()) {
                case 0 -> materialFace(q,p,c,new float[][]{{x0,y1+e,z0},{x0,y1+e,z1},{x1,y1+e,z1},{x1,y1+e,z0}},16,16,0,1,0,light,overlay);
                case 1 -> materialFace(q,p,c,new float[][]{{x0,y0-e,z1},{x0,y0-e,z0},{x1,y0-e,z0},{x1,y0-e,z1}},16,16,0,-1,0,light,overlay);
                case 2 -> materialFace(q,p,c,new float[][]{{x0-e,y0,z1},{x0-e,y1,z1},{x0-e,y1,z0},{x0-e,y0,z0}},16,16,-1,0,0,light,overlay);
                case 3 -> materialFace(q,p,c,new float[][]{{x1+e,y0,z0},{x1+e,y1,z0},{x1+e,y1,z1},{x1+e,y0,z1}},16,16,1,0,0,light,overlay);
                case 5 -> materialFace(q,p,c,new float[][]{{x1,y0,z1+e},{x1,y1,z1+e},{x0,y1,z1+e},{x0,y0,z1+e}},16,16,0,0,1,light,overlay);
                default -> materialFace(q,p,c,new float[][]{{x0,y0,z0-e},{x0,y1,z0-e},{x1,y1,z0-e},{x1,y0,z0-e}},16,16,0,0,-1,light,overlay);
            }
            return;
        }
        // Full box: each face passes its own pixel extent so materialFace takes a slice of the uv
        // rectangle sized to match.
        materialFace(q,p,c,new float[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}},q.w(),q.h(),0,0,-1,light,overlay);
        materialFace(q,p,c,new float[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},q.w(),q.h(),0,0,1,light,overlay);
        materialFace(q,p,c,new float[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},q.d(),q.h(),-1,0,0,light,overlay);
        materialFace(q,p,c,new float[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},q.d(),q.h(),1,0,0,light,overlay);
        materialFace(q,p,c,new float[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},q.w(),q.d(),0,1,0,light,overlay);
        materialFace(q,p,c,new float[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}},q.w(),q.d(),0,-1,0,light,overlay);
    }
    /**
     * Reads q.uv() as four entries without checks, so model parts need a four-entry uv. The slice
     * is anchored at the rectangle's left and bottom, sized by the face extent up to 16 pixels,
     * and inset 0.01 pixel per side against bleeding from neighbouring texels. Example: uv
     * 0,0,16,16 with dw 4 and dh 8 gives u 0.01..3.99 and v 8.01..15.99, each divided by 32.
     */
    private static void materialFace(VisualDesign.Part q, PoseStack p, VertexConsumer c, float[][] v, float dw, float dh, float nx, float ny, float nz, int light, int overlay) {
        List<Integer> uv = q.uv(); float u0=(uv.get(0)+.01f)/32f, v1=(uv.get(3)-.01f)/32f,
                u1=(uv.get(0)+(uv.get(2)-uv.get(0))*Math.min(1,dw/16f)-.01f)/32f,
                v0=(uv.get(3)-(uv.get(3)-uv.get(1))*Math.min(1,dh/16f)+.01f)/32f;
        face(p,c,v,new float[][]{{u0,v1},{u0,v0},{u1,v0},{u1,v1}},nx,ny,nz,light,overlay,0xffffffff);
    }
    /**
     * With art this defers to the part list; otherwise it builds a fixed figure of body, bobbing
     * head, legs or wheels, arms, optional antenna, visor and eyes.
     */
    public static void robot(Discovery d, PoseStack p, GeometryBuffer buffers, int light, int overlay, float time) {
        if (d.art() != null) { parts(d, p, buffers, light, overlay, time); return; }
        VertexConsumer c = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.texture(d, true)));
        // Head and arms bob ±0.016 block; the right arm uses -bob so the arms move in opposite
        // phase.
        float bob=(float)Math.sin(time*.15f)*.016f;
        cube(p,c,.2f,.32f,.3f,.8f,.78f,.7f,light,overlay,0xffffffff);
        cube(p,c,.24f,.80f+bob,.27f,.76f,1.16f+bob,.73f,light,overlay,0xffffffff);
        // Legs slide along z by ±0.035 in opposite directions; the wheels shape replaces them with
        // two fixed grey blocks.
        float leg=(float)Math.sin(time*.30f)*.035f;
        if (d.shape().equals("wheels")) { cube(p,c,.09f,.02f,.24f,.30f,.31f,.76f,light,overlay,0xff505866); cube(p,c,.70f,.02f,.24f,.91f,.31f,.76f,light,overlay,0xff505866); }
        else { cube(p,c,.20f,.03f,.31f+leg,.40f,.32f,.69f+leg,light,overlay,0xff9c9c9c); cube(p,c,.60f,.03f,.31f-leg,.80f,.32f,.69f-leg,light,overlay,0xff9c9c9c); }
        cube(p,c,.07f,.40f+bob,.40f,.20f,.72f+bob,.60f,light,overlay,0xffcccccc); cube(p,c,.80f,.40f-bob,.40f,.93f,.72f-bob,.60f,light,overlay,0xffcccccc);
        // The antenna tip is full-bright and tinted with the accent; OR-ing 0xff000000 makes the
        // tint opaque whatever the accent's top byte holds.
        if (d.detail().equals("antenna") || d.has("garden")) { cube(p,c,.46f,1.16f,.46f,.54f,1.35f,.54f,light,overlay,0xffeeeeee); cube(p,c,.39f,1.32f,.39f,.61f,1.42f,.61f,0xf000f0,overlay,0xff000000|d.accent()); }
        // Visor and eyes use the plain solid texture so their colors come out exact, and sit just
        // in front of the head's front at z 0.27 (visor from 0.252, eyes from 0.240) to avoid
        // z-fighting.
        VertexConsumer vis = buffers.getBuffer(RenderTypes.entityCutout(ArtCache.solid()));
        cube(p,vis,.29f,.94f+bob,.252f,.71f,1.10f+bob,.269f,light,overlay,0xff182632);
        cube(p,vis,.33f,.98f+bob,.240f,.41f,1.06f+bob,.251f,0xf000f0,overlay,0xffb9faff);
        cube(p,vis,.59f,.98f+bob,.240f,.67f,1.06f+bob,.251f,0xf000f0,overlay,0xffb9faff);
    }
    /**
     * Emits the six faces of an axis-aligned box with the full texture on each and outward
     * normals, in the current pose's local units.
     */
    public static void cube(PoseStack p, VertexConsumer c, float x0,float y0,float z0,float x1,float y1,float z1,int l,int ov,int color){
        face(p,c,new float[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}},0,0,-1,l,ov,color);
        face(p,c,new float[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},0,0,1,l,ov,color);
        face(p,c,new float[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},-1,0,0,l,ov,color);
        face(p,c,new float[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},1,0,0,l,ov,color);
        face(p,c,new float[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},0,1,0,l,ov,color);
        face(p,c,new float[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}},0,-1,0,l,ov,color);
    }
    /**
     * Default UVs cover the whole texture, with v 1 on the first and last (lower) vertices.
     */
    private static void face(PoseStack p, VertexConsumer c, float[][] v, float nx, float ny, float nz, int l, int ov, int color) { face(p,c,v,new float[][]{{0,1},{0,0},{1,0},{1,1}},nx,ny,nz,l,ov,color); }
    /**
     * Every caller shares one vertex order: lower-left, upper-left, upper-right, lower-right seen
     * from outside, with uv[i] paired to v[i]. Each vertex is transformed by the current pose and
     * also reported to LiveVisuals with its local coordinates.
     */
    private static void face(PoseStack p, VertexConsumer c, float[][] v, float[][] uv, float nx, float ny, float nz, int l, int ov, int color) {
        for (int i=0;i<4;i++) {
            c.addVertex(p.last().pose(), v[i][0], v[i][1], v[i][2]).setColor(color).setUv(uv[i][0], uv[i][1])
                    .setOverlay(ov).setLight(l).setNormal(p.last(), nx, ny, nz);
            LiveVisuals.nativeModelVertex(p, v[i][0], v[i][1], v[i][2]);
        }
    }

    /**
     * Per-frame snapshot filled in extractRenderState and read in submit.
     */
    public static class BlockState extends BlockEntityRenderState {
        Discovery discovery; CompoundTag script; float facing, delta;
    }
    public static class BlockRenderer implements BlockEntityRenderer<DiscoveryBlock.Data, BlockState> {
        public BlockRenderer(BlockEntityRendererProvider.Context context) {}
        @Override
        public BlockState createRenderState() { return new BlockState(); }
        @Override
        public void extractRenderState(DiscoveryBlock.Data data, BlockState state, float delta, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
            BlockEntityRenderer.super.extractRenderState(data, state, delta, cameraPosition, crumblingOverlay);
            // The script tag is copied so the frame renders the state at extraction time,
            // unaffected by later changes to the block entity's tag.
            state.discovery = data.discovery; state.script = data.scriptState.copy(); state.delta = delta;
            state.facing = data.getBlockState().getValue(DiscoveryBlock.FACING).toYRot();
        }
        @Override
        public void submit(BlockState s, PoseStack p, SubmitNodeCollector queue, CameraRenderState camera) {
            try (GeometryBuffer buffers = new GeometryBuffer(queue)) {
                p.pushPose();
                try {
                    p.translate(.5, 0, .5);
                    // Rotating about the block center by 180 minus the facing yaw turns the
                    // model's -z front toward the facing; a south-facing block (yaw 0) turns 180
                    // degrees, a north-facing one not at all.
                    p.rotate(Axis.YP.rotationDegrees(180 - s.facing));
                    p.translate(-.5, 0, -.5);
                    if (s.discovery != null) {
                        // beginModel is matched by endModel in the finally below. Time is passed
                        // as 0, so the bob and head sway terms are zero for blocks.
                        LiveVisuals.beginModel(s.discovery, "b:" + s.blockPos.asLong(), ItemStack.EMPTY, null, Vec3.atCenterOf(s.blockPos), s.script, p, buffers, s.delta);
                        try { DiscoveryRenderer.render(s.discovery,p,buffers,s.lightCoords, OverlayTexture.NO_OVERLAY, 0); }
                        finally { LiveVisuals.endModel(); }
                    }
                } finally { p.popPose(); }
            }
        }
    }

    public static class RobotRenderState extends EntityRenderState {
        RobotEntity entity; float delta, yaw; int overlay;
    }
    public static class RobotRenderer extends EntityRenderer<RobotEntity, RobotRenderState> {
        public RobotRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = .35f; }
        @Override
        public RobotRenderState createRenderState() { return new RobotRenderState(); }
        @Override
        public void extractRenderState(RobotEntity entity, RobotRenderState state, float delta) {
            super.extractRenderState(entity, state, delta);
            state.entity = entity; state.delta = delta; state.yaw = entity.getViewYRot(delta);
            // Overlay u is 0, with the hurt flag set while the robot is hurt or dying, which gives
            // the red hurt tint.
            state.overlay = OverlayTexture.pack(0, entity.hurtTime>0||entity.deathTime>0);
        }
        @Override
        protected void submitNameDisplay(RobotRenderState state, PoseStack p, SubmitNodeCollector queue, CameraRenderState camera) {
            if (state.nameTag == null) return;
            // Shrink long names to fit a fixed width
            float fit = Math.min(1f, 60f / Math.max(1, getFont().width(state.nameTag)));
            Vec3 o = state.nameTagAttachment; if (o == null) return;
            p.pushPose();
            // Translating by the anchor times (1 - fit) before scaling keeps the point half a
            // block above the attachment fixed, so the smaller label stays in place.
            try { p.translate(o.x*(1-fit), (o.y+.5)*(1-fit), o.z*(1-fit)); p.scale(fit,fit,fit); super.submitNameDisplay(state,p,queue,camera); }
            finally { p.popPose(); }
        }
        /**
         * Falls back to the iron block texture when the robot has no discovery.
         */
        public Identifier getTexture(RobotEntity entity) { Discovery d = entity.discovery(); return d == null ? Identifier.withDefaultNamespace("textures/block/iron_block.png") : ArtCache.texture(d, true); }
        @Override
        public void submit(RobotRenderState s, PoseStack p, SubmitNodeCollector queue, CameraRenderState camera) {
            int l = s.lightCoords;
            try (GeometryBuffer buffers = new GeometryBuffer(queue, s.overlay)) {
                RobotEntity entity = s.entity;
                float yaw = s.yaw, delta = s.delta;
                Discovery d = entity.discovery();
                // Rotation and scale act about the entity origin, then the 0..1 model shifts by
                // -0.5 on x and z in scaled units so it is centered on that origin.
                if (d != null) { p.pushPose(); p.rotate(Axis.YP.rotationDegrees(180-yaw)); float sc = entity.modelScale(); p.scale(sc,sc,sc); p.translate(-.5,0,-.5);
                LiveVisuals.beginModel(d, "e:" + entity.getId(), ItemStack.EMPTY, entity, entity.position(), entity.scriptState, p, buffers, delta);
                // Art parts get the entity's walk position and speed for limb swing; tickCount
                // plus delta gives a smooth time for bob and sway.
                try { if (d.art() != null) parts(d,p,buffers,l,s.overlay,entity.tickCount+delta,entity.walkAnimation.position(delta),entity.walkAnimation.speed(delta)); else robot(d,p,buffers,l,s.overlay,entity.tickCount+delta); }
                finally { LiveVisuals.endModel(); p.popPose(); } }
            }
            // The base entity submit runs after the model, outside its pushed pose.
            super.submit(s,p,queue,camera);
        }
    }
}
