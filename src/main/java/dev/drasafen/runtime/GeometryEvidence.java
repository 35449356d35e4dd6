/*
 * Accumulates evidence about a stream of finite vertices: an axis-aligned bounding box and an
 * affine rank, where -1 means no vertices, 0 a single point, 1 collinear, 2 coplanar and 3
 * spanning space. The first vertex becomes the origin, the first far-enough offset becomes a unit
 * axis, and the first offset with a large enough cross product with that axis gives a unit normal.
 * After that, any offset with a large enough dot product with the normal raises the rank to 3. The
 * rank never falls until reset, and snapshot copies the current values.
 */
package dev.drasafen.runtime;

public final class GeometryEvidence {
   /**
    * Tolerance for lengths and plane distance; offsets at or below it count as degenerate.
    */
   private static final double EPS = 1.0E-7;
   private int vertices;
   private int rank = -1;
   private double minX;
   private double minY;
   private double minZ;
   private double maxX;
   private double maxY;
   private double maxZ;
   private double ox;
   private double oy;
   private double oz;
   private double ax;
   private double ay;
   private double az;
   private double nx;
   private double ny;
   private double nz;

   public void reset() {
      this.vertices = 0;
      this.rank = -1;
      this.minX = this.minY = this.minZ = this.maxX = this.maxY = this.maxZ = 0.0;
      this.ox = this.oy = this.oz = this.ax = this.ay = this.az = this.nx = this.ny = this.nz = 0.0;
   }

   public void vertex(double x, double y, double z) {
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
         // Rejection happens before the count is incremented, so a bad vertex leaves everything
         // unchanged.
         throw new IllegalArgumentException("Non-finite submitted vertex");
      } else {
         if (this.vertices++ == 0) {
            this.minX = this.maxX = this.ox = x;
            this.minY = this.maxY = this.oy = y;
            this.minZ = this.maxZ = this.oz = z;
            this.rank = 0;
         } else {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
            double dx = x - this.ox;
            double dy = y - this.oy;
            double dz = z - this.oz;
            // For example, (0,0,0) then (2,0,0) gives axis (1,0,0) and rank 1; a further (3,0,0)
            // has a zero cross product and stays at rank 1.
            if (this.rank == 0) {
               double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
               if (length > EPS) {
                  this.ax = dx / length;
                  this.ay = dy / length;
                  this.az = dz / length;
                  this.rank = 1;
               }
            } else if (this.rank == 1) {
               // Cross product of the axis with the offset; adding (0,1,0) after the axis (1,0,0)
               // gives normal (0,0,1) and rank 2.
               double cx = this.ay * dz - this.az * dy;
               double cy = this.az * dx - this.ax * dz;
               double cz = this.ax * dy - this.ay * dx;
               double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
               if (length > EPS) {
                  this.nx = cx / length;
                  this.ny = cy / length;
                  this.nz = cz / length;
                  this.rank = 2;
               }
            } else if (this.rank == 2 && Math.abs(this.nx * dx + this.ny * dy + this.nz * dz) > EPS) {
               this.rank = 3;
            }
         }
      }
   }

   public GeometryEvidence.Snapshot snapshot() {
      return new GeometryEvidence.Snapshot(this.vertices, this.rank, this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
   }

   public record Snapshot(int vertices, int affineRank, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
   }
}
