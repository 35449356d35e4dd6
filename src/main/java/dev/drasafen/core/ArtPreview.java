/*
 * Renders a design's static art into one PNG preview and returns it as a Base64 string, or null
 * when nothing applies or rendering fails. The public method picks the panels from the design's
 * data: two approximate views of armor cubes on a fixed mannequin, or three views of a textured
 * part assembly, plus a flat 16×16 sprite. The 3D panels share one path: model and armor turn
 * geometry into shaded triangles, and raster projects them orthographically, fits them to the
 * panel and fills them with a depth buffer. Every panel starts from the same checkerboard canvas,
 * and the panels sit side by side above a caption strip.
 */
package dev.drasafen.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public final class ArtPreview {
    /**
     * PANEL is the square panel size in pixels; BG and BG2 are opaque ARGB colours for the
     * checkerboard, and BG also fills the caption strip.
     */
    private static final int PANEL = 256, BG = 0xff1b1f27, BG2 = 0xff12151b;

    public static String png(VisualDesign art, String family) {
        try {
            List<BufferedImage> panels = new ArrayList<>(); List<String> labels = new ArrayList<>();
            // Armor cubes take precedence over parts, and the assembly needs at least 32 texture
            // rows. The sprite check below needs exactly 16 rows, so a sprite can join the armor
            // views but never the assembly views; for example, armor cubes with 16 rows give three
            // panels and a 768-pixel-wide image.
            if (art.armorCubes() != null && !art.armorCubes().isEmpty()) { panels.add(armor(art, 30, 20)); panels.add(armor(art, 210, 20)); labels.add("ARMOR CUBES 30/20 (APPROX.)"); labels.add("ARMOR CUBES 210/20 (APPROX.)"); }
            else if (art.parts() != null && !art.parts().isEmpty() && art.rows() != null && art.rows().size() >= 32) { panels.add(model(art, 0, 0)); panels.add(model(art, 90, 0)); panels.add(model(art, 35, 28)); labels.add("STATIC ASSEMBLY 0/0"); labels.add("STATIC ASSEMBLY 90/0"); labels.add("STATIC ASSEMBLY 35/28"); }
            if (art.rows() != null && art.rows().size() == 16) { panels.add(sprite(art)); labels.add("armor".equals(family) ? "ARMOR ICON ONLY" : "ITEM SPRITE"); }
            // A design with neither cubes, a usable assembly nor a 16-row sprite produces no
            // image.
            if (panels.isEmpty()) return null;
            // The 48-pixel strip under the panels holds each label at baseline +14 and the wrapped
            // note from +30 down.
            BufferedImage out = new BufferedImage(PANEL * panels.size(), PANEL + 48, BufferedImage.TYPE_INT_ARGB); Graphics2D g = out.createGraphics();
            try { g.setColor(new Color(BG, true)); g.fillRect(0,PANEL,out.getWidth(),48); g.setFont(new Font(Font.DIALOG, Font.PLAIN, 11)); g.setColor(new Color(0xffd9e1ee, true));
                for (int i=0;i<panels.size();i++) { g.drawImage(panels.get(i), i*PANEL,0,null); g.drawString(labels.get(i),i*PANEL+8,PANEL+14); }
                // The note is chosen by family only; it does not depend on which panels were
                // drawn.
                String note = "armor".equals(family) ? "Painted armor shell and Java visuals not rendered." : "Static art only; Java meshes, poses and effects not rendered.";
                // word-wrap the note to the strip width
                String line=""; int y=PANEL+30; for (String w : note.split(" ")) { String n = line.isEmpty() ? w : line + " " + w; if (g.getFontMetrics().stringWidth(n) > out.getWidth()-16 && !line.isEmpty()) { g.drawString(line,8,y); y+=12; line=w; } else line=n; }
                // Flushes the last partial line. The loop only draws a line once the next word
                // would overflow it, and a word wider than the strip still gets a line of its own.
                if (!line.isEmpty()) g.drawString(line,8,y);
            } finally { g.dispose(); }
            // The encoded PNG bytes are returned as Base64 text; any exception or linkage error
            // during rendering yields null instead of propagating.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(); ImageIO.write(out, "png", stream);
            return Base64.getEncoder().encodeToString(stream.toByteArray());
        } catch (Exception | LinkageError e) { return null; }
    }
    /**
     * Cells are 16 pixels wide because x>>4 and y>>4 change every 16 pixels, so a panel shows
     * 16×16 alternating squares.
     */
    private static BufferedImage canvas() { BufferedImage i = new BufferedImage(PANEL,PANEL,BufferedImage.TYPE_INT_ARGB); for (int y=0;y<PANEL;y++) for (int x=0;x<PANEL;x++) i.setRGB(x,y, (((x>>4)+(y>>4))%2==0) ? BG : BG2); return i; }
    /**
     * Returns 0 for transparency: out-of-range coordinates, '.', non-hex characters, or a digit
     * past the palette all give 0, and callers skip 0 instead of painting it.
     */
    private static int texel(VisualDesign art, List<String> rows, int x, int y) { if (y<0||y>=rows.size()||x<0||x>=rows.get(y).length()) return 0; char c=rows.get(y).charAt(x); if (c=='.') return 0; int i=Character.digit(c,16); return i>=0&&i<art.palette().size()? art.color(i):0; }
    /**
     * Each of the 16×16 texels becomes a solid 16-pixel block (256/16), and transparent texels
     * leave the checkerboard visible.
     */
    private static BufferedImage sprite(VisualDesign art) { BufferedImage i=canvas(); int s=PANEL/16; for (int y=0;y<16;y++) for (int x=0;x<16;x++) { int c=texel(art,art.rows(),x,y); if (c!=0) for(int dy=0;dy<s;dy++) for(int dx=0;dx<s;dx++) i.setRGB(x*s+dx,y*s+dy,c);} return i;}
    /**
     * p holds three vertices; uv holds matching texture coordinates for textured triangles, or
     * null for flat ones that use color; shade is a brightness factor applied at fill time.
     */
    private record Tri(double[][] p, double[][] uv, int color, double shade) {}
    private static BufferedImage model(VisualDesign art, double yaw, double pitch) {
        List<Tri> tris=new ArrayList<>();
        for (VisualDesign.Part p : art.parts()) {
            float x0=p.x(),x1=p.x()+p.w(),y0=p.y(),y1=p.y()+p.h(),z0=p.z(),z1=p.z()+p.d();
            List<double[][]> qs=new ArrayList<>(); List<float[]> dims=new ArrayList<>();
            // A cross is two diagonal quads across the box, each textured as a full 16×16 face. A
            // box otherwise gets six faces in the order -Z, +Z, -X, +X, top, bottom, which is the
            // order the shade table below relies on.
            if ("cross".equals(p.primitive())) { qs.add(new double[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z1},{x1,y0,z1}}); dims.add(new float[]{16,16}); qs.add(new double[][]{{x1,y0,z0},{x1,y1,z0},{x0,y1,z1},{x0,y0,z1}}); dims.add(new float[]{16,16}); }
            else { qs.add(new double[][]{{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}}); dims.add(new float[]{p.w(),p.h()}); qs.add(new double[][]{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}}); dims.add(new float[]{p.w(),p.h()}); qs.add(new double[][]{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}}); dims.add(new float[]{p.d(),p.h()}); qs.add(new double[][]{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}}); dims.add(new float[]{p.d(),p.h()}); qs.add(new double[][]{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}}); dims.add(new float[]{p.w(),p.d()}); qs.add(new double[][]{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}}); dims.add(new float[]{p.w(),p.d()}); }
            // Missing or short UV lists fall back to the full 0,0 to 16,16 rectangle.
            List<Integer> uv=p.uv()!=null&&p.uv().size()>=4?p.uv():List.of(0,0,16,16);
            // Faces narrower than 16 units take a proportional share of the UV rectangle anchored
            // at its left and bottom. For UV 0,0,16,16 and a 4×8 face: u runs 0 to 4 and v runs 8
            // to 16. Each quad splits into triangles (0,1,2) and (0,2,3).
            for (int f=0; f<qs.size(); f++) { float w=dims.get(f)[0],h=dims.get(f)[1]; double u0=uv.get(0), v1=uv.get(3), u1=uv.get(0)+(uv.get(2)-uv.get(0))*Math.min(1,w/16f), v0=uv.get(3)-(uv.get(3)-uv.get(1))*Math.min(1,h/16f); double[][] t={{u0,v1},{u0,v0},{u1,v0},{u1,v1}}; double[][] q=qs.get(f); double shade=p.emissive()?1:new double[]{.8,.8,.7,.7,1,.55}[Math.min(f,5)]; tris.add(new Tri(new double[][]{q[0],q[1],q[2]},new double[][]{t[0],t[1],t[2]},0,shade)); tris.add(new Tri(new double[][]{q[0],q[2],q[3]},new double[][]{t[0],t[2],t[3]},0,shade)); }
        }
        return raster(art,tris,yaw,pitch,true);
    }
    /**
     * Bone origins in mannequin units, indexed head, body, arm, leg; cube coordinates are offsets
     * from these.
     */
    private static final double[][] BONES = {{0,24,0},{0,24,0},{5,22,0},{1.9,12,0}};
    private static BufferedImage armor(VisualDesign art, double yaw, double pitch) {
        List<Tri> tris=new ArrayList<>(); int skin=0xff3a4152;
        // Mannequin boxes as x, y, z, width, height, depth: head, torso, two arms and two legs,
        // all in the skin colour.
        double[][] body={{-4,24,-4,8,8,8},{-4,12,-2,8,12,4},{4,12,-2,4,12,4},{-8,12,-2,4,12,4},{0,0,-2,4,12,4},{-4,0,-2,4,12,4}};
        for (double[] b : body) box(tris,b[0],b[1],b[2],b[3],b[4],b[5],skin,null);
        for (ArmorCubes.Cube c : art.armorCubes()) {
            // Any bone name other than head, body or arm is placed as a leg.
            int bone=switch(c.bone()){case "head"->0;case "body"->1;case "arm"->2;default->3;};
            // A palette index outside the palette draws the cube in opaque grey.
            int color=c.color()>=0&&c.color()<art.palette().size()?art.color(c.color()):0xffaaaaaa;
            // arms and legs are mirrored onto both sides
            for (int side : bone>=2?new int[]{1,-1}:new int[]{1}) {
                double[] o=BONES[bone]; double[] piv={c.pivot().get(0),c.pivot().get(1),c.pivot().get(2)};
                double[] rot=c.rotation()==null?new double[3]:new double[]{c.rotation().get(0),c.rotation().get(1),c.rotation().get(2)};
                double x=c.from().get(0),y=c.from().get(1),z=c.from().get(2),w=c.size().get(0),h=c.size().get(1),d=c.size().get(2);
                // The mirrored side reflects the box across x = 0. For the arm origin 5, from x -1
                // and width 4, the right copy spans 4 to 8 and the left copy spans -8 to -4.
                box(tris,side*o[0]+(side>0?x:-x-w),o[1]+y,o[2]+z,w,h,d,color,new double[]{side*o[0]+side*piv[0],o[1]+piv[1],o[2]+piv[2]});
                // Must directly follow box, since box appends exactly 12 triangles (6 faces × 2).
                // Mirroring keeps the X angle and negates the Y and Z angles.
                if (rot[0]!=0||rot[1]!=0||rot[2]!=0) rotateLast(tris,12,new double[]{side*o[0]+side*piv[0],o[1]+piv[1],o[2]+piv[2]},rot[0],side*rot[1],side*rot[2]);
            }
        }
        return raster(art,tris,yaw,pitch,false);
    }
    private static void box(List<Tri> tris,double x,double y,double z,double w,double h,double d,int color,double[] pivot) { double x0=x,x1=x+w,y0=y,y1=y+h,z0=z,z1=z+d; double[][][] q={{{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}},{{x1,y0,z1},{x1,y1,z1},{x0,y1,z1},{x0,y0,z1}},{{x0,y0,z1},{x0,y1,z1},{x0,y1,z0},{x0,y0,z0}},{{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}},{{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}},{{x0,y0,z1},{x0,y0,z0},{x1,y0,z0},{x1,y0,z1}}}; double[] shades={.8,.8,.7,.7,1,.55}; for(int f=0;f<6;f++){tris.add(new Tri(new double[][]{q[f][0],q[f][1],q[f][2]},null,color,shades[f])); tris.add(new Tri(new double[][]{q[f][0],q[f][2],q[f][3]},null,color,shades[f]));} }
    // Rotates the vertices of the last count triangles around pivot (X, then Y, then Z); shared vertices are rotated once.
    private static void rotateLast(List<Tri> tris,int count,double[] pivot,double rx,double ry,double rz) { Set<double[]> done=Collections.newSetFromMap(new IdentityHashMap<>()); for(int i=tris.size()-count;i<tris.size();i++) for(double[] v:tris.get(i).p()) if(done.add(v)){double x=v[0]-pivot[0],y=v[1]-pivot[1],z=v[2]-pivot[2],a=Math.toRadians(rx),nz=y*Math.sin(a)+z*Math.cos(a),ny=y*Math.cos(a)-z*Math.sin(a);y=ny;z=nz;a=Math.toRadians(ry);nz=-x*Math.sin(a)+z*Math.cos(a);x=x*Math.cos(a)+z*Math.sin(a);z=nz;a=Math.toRadians(rz);double nx=x*Math.cos(a)-y*Math.sin(a);ny=x*Math.sin(a)+y*Math.cos(a);v[0]=nx+pivot[0];v[1]=ny+pivot[1];v[2]=z+pivot[2];}}
    // Projects the triangles, fits them into the panel and fills them with a depth buffer.
    private static BufferedImage raster(VisualDesign art, List<Tri> tris, double yaw, double pitch, boolean textured) {
        BufferedImage img=canvas(); double[] depth=new double[PANEL*PANEL]; Arrays.fill(depth,Double.NEGATIVE_INFINITY);
        double cy=Math.cos(Math.toRadians(yaw)),sy=Math.sin(Math.toRadians(yaw)),cpa=Math.cos(Math.toRadians(pitch)),spa=Math.sin(Math.toRadians(pitch));
        List<double[][]> q=new ArrayList<>(); double minx=1e9,maxx=-1e9,miny=1e9,maxy=-1e9;
        // Orthographic projection: yaw turns about the vertical axis, then pitch tilts; dz is
        // depth, larger meaning nearer. The -8 shift only moves the turning centre, because the
        // fit below recentres on the bounding box.
        for(Tri t:tris){double[][] pr=new double[3][];for(int i=0;i<3;i++){double x=t.p()[i][0]-8,y=t.p()[i][1],z=t.p()[i][2]-8,rx=x*cy+z*sy,rz=-x*sy+z*cy,ry=y*cpa-rz*spa,dz=y*spa+rz*cpa;pr[i]=new double[]{rx,ry,dz};minx=Math.min(minx,rx);maxx=Math.max(maxx,rx);miny=Math.min(miny,ry);maxy=Math.max(maxy,ry);}q.add(pr);}
        // Scales the larger projected extent to 232 pixels, leaving a 12-pixel margin each side,
        // and centres it on pixel 128. The .001 floor keeps the division finite for a zero extent.
        double scale=232/Math.max(.001,Math.max(maxx-minx,maxy-miny)), ox=128-(minx+maxx)/2*scale, oy=128+(miny+maxy)/2*scale;
        // Barycentric weights are divided by the signed area, so both windings fill and depth
        // alone decides visibility. Edge-on triangles are skipped, the bounds are clamped to the
        // panel, and transparent texels are skipped without writing depth, so geometry behind them
        // shows through.
        for(int k=0;k<tris.size();k++){Tri t=tris.get(k);double[][] r=q.get(k);double[] X=new double[3],Y=new double[3],Z=new double[3];for(int i=0;i<3;i++){X[i]=ox+r[i][0]*scale;Y[i]=oy-r[i][1]*scale;Z[i]=r[i][2];}double den=(X[1]-X[0])*(Y[2]-Y[0])-(X[2]-X[0])*(Y[1]-Y[0]);if(Math.abs(den)<1e-9)continue;int x0=(int)Math.max(0,Math.floor(Math.min(X[0],Math.min(X[1],X[2])))),x1=(int)Math.min(255,Math.ceil(Math.max(X[0],Math.max(X[1],X[2])))),y0=(int)Math.max(0,Math.floor(Math.min(Y[0],Math.min(Y[1],Y[2])))),y1=(int)Math.min(255,Math.ceil(Math.max(Y[0],Math.max(Y[1],Y[2]))));for(int py=y0;py<=y1;py++)for(int px=x0;px<=x1;px++){double sx=px+.5,sy2=py+.5,w0=((X[1]-sx)*(Y[2]-sy2)-(X[2]-sx)*(Y[1]-sy2))/den,w1=((X[2]-sx)*(Y[0]-sy2)-(X[0]-sx)*(Y[2]-sy2))/den,w2=1-w0-w1;if(w0<0||w1<0||w2<0)continue;double z=w0*Z[0]+w1*Z[1]+w2*Z[2];int idx=py*PANEL+px;if(z<=depth[idx])continue;int c;if(textured&&t.uv()!=null){double u=w0*t.uv()[0][0]+w1*t.uv()[1][0]+w2*t.uv()[2][0],v=w0*t.uv()[0][1]+w1*t.uv()[1][1]+w2*t.uv()[2][1];c=texel(art,art.rows(),(int)Math.floor(Math.min(31.999,Math.max(0,u))),(int)Math.floor(Math.min(31.999,Math.max(0,v))));if(c==0)continue;}else c=t.color();depth[idx]=z;img.setRGB(px,py,shade(c,t.shade()));}}
        return img;
    }
    /**
     * Scales each channel, caps at 255 and forces full alpha; for example, red 208 at shade .55
     * becomes 114.
     */
    private static int shade(int c, double s) { int r=(int)Math.min(255,((c>>16)&255)*s), g=(int)Math.min(255,((c>>8)&255)*s), b=(int)Math.min(255,(c&255)*s); return 0xff000000|(r<<16)|(g<<8)|b; }
    /**
     * Only static methods are used, so no instance is created.
     */
    private ArtPreview(){}
}
