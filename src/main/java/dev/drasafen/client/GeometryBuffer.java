/*
 * Buffers vertices written through VertexConsumer into one list per render type, then on close
 * hands each non-empty list to a SubmitNodeCollector as custom geometry. getBuffer creates a
 * Builder for a render type on first use. Each Builder holds the attributes of the vertex in
 * progress and stores it when the next vertex starts or the layer is finished. After close,
 * getBuffer throws, so one instance serves a single frame.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects vertices per render type and submits each non-empty layer as custom geometry on close. */
public final class GeometryBuffer implements AutoCloseable {
    public final SubmitNodeCollector collector;
    /**
     * LinkedHashMap makes submission order follow the order in which render types were first
     * requested.
     */
    private final Map<RenderType, Builder> layers = new LinkedHashMap<>();
    private boolean closed;

    public GeometryBuffer(SubmitNodeCollector collector) { this(collector, -1); }
    /**
     * Packed overlay coordinates, u in the low 16 bits and v in the high bits, so 0x000A0003 gives
     * u 3 and v 10; a negative value keeps each vertex's own setUv1 values.
     */
    private final int hostOverlay;
    public GeometryBuffer(SubmitNodeCollector collector, int hostOverlay) { this.collector = Objects.requireNonNull(collector); this.hostOverlay = hostOverlay; }

    public VertexConsumer getBuffer(RenderType type) {
        if (closed) throw new IllegalStateException("Geometry frame closed");
        return layers.computeIfAbsent(type, k -> new Builder(hostOverlay));
    }

    @Override
    public void close() {
        // A second close submits nothing.
        if (closed) return; closed = true;
        layers.forEach((type, builder) -> {
            List<Vertex> vertices = builder.finish();
            if (vertices.isEmpty()) return;
            // The callback replays the copied vertex list and emits positions as recorded, without
            // applying the pose it is given.
            collector.submitCustomGeometry(new PoseStack(), type, (pose, out) -> vertices.forEach(v -> v.emit(out)));
        });
        layers.clear();
    }

    /**
     * Holds a snapshot of one vertex, emitted in the order position, color, the three UV pairs,
     * normal and line width.
     */
    private record Vertex(float x,float y,float z,int r,int g,int b,int a,float u,float v,int o1,int o2,int l1,int l2,float t1,float t2,float nx,float ny,float nz,float width) {
        void emit(VertexConsumer out) { out.addVertex(x,y,z).setColor(r,g,b,a).setUv(u,v).setUv1(o1,o2).setUv2(l1,l2).setUv3(t1,t2).setNormal(nx,ny,nz).setLineWidth(width); }
    }

    private static final class Builder implements VertexConsumer {
        private final int hostOverlay;
        Builder(int hostOverlay) { this.hostOverlay = hostOverlay; }
        private final List<Vertex> vertices = new ArrayList<>();
        /**
         * True while a vertex has been started but not yet stored; attributes set before the next
         * addVertex belong to it.
         */
        private boolean active;
        /**
         * Attributes start as opaque white with line width 1 and carry over from the previous
         * vertex unless they are set again.
         */
        private float x,y,z,u,v,nx,ny,nz,t1,t2,width=1;
        private int r=255,g=255,b=255,a=255,o1,o2,l1,l2;

        private void flush() {
            if (!active) return;
            vertices.add(new Vertex(x,y,z,r,g,b,a,u,v,hostOverlay < 0 ? o1 : hostOverlay & 0xFFFF,hostOverlay < 0 ? o2 : hostOverlay >>> 16,l1,l2,t1,t2,nx,ny,nz,width));
            active = false;
        }
        List<Vertex> finish() { flush(); return List.copyOf(vertices); }

        /**
         * Stores the previous vertex before starting a new one. The check counts stored vertices,
         * so a layer can hold at most 262144 vertices and throws when one more is begun.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { flush(); if (vertices.size() >= 256 * 1024) throw new IllegalStateException("Geometry layer exceeds vertex budget"); this.x=x; this.y=y; this.z=z; active=true; return this; }
        /**
         * Unpacks ARGB: 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
         */
        @Override public VertexConsumer setColor(int packedArgb) { return setColor((packedArgb >>> 16) & 255, (packedArgb >>> 8) & 255, packedArgb & 255, packedArgb >>> 24); }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { r=red; g=green; b=blue; a=alpha; return this; }
        @Override public VertexConsumer setUv(float u, float v) { this.u=u; this.v=v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { this.o1=u; this.o2=v; return this; }
        @Override public VertexConsumer setUv2(int u, int v) { this.l1=u; this.l2=v; return this; }
        @Override public VertexConsumer setUv3(float u, float v) { this.t1=u; this.t2=v; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { nx=x; ny=y; nz=z; return this; }
        @Override public VertexConsumer setLineWidth(float width) { this.width=width; return this; }
    }
}
