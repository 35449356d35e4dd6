/*
 * Spawns client-side break particles for discovery blocks, using textures taken from each block's
 * own art. remember and sample keep a snapshot of a block's definition, shape and facing, so that
 * sounds, breaking and broken still find it for up to 40 ticks after the block entity is gone.
 * breaking adds one small fragment at the crosshair hit or at the center of the struck face, while
 * broken fills every box of the shape with a grid of fragments. surface chooses what each fragment
 * shows: the whole tile, a model part's UV region, or the nearest part's flat ink color. Fragment
 * then picks a small, mostly opaque patch from a raster that is cached per discovery.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.ProceduralArt;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.BlockPhysics;
import dev.drasafen.game.DiscoveryBlock;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Break dust. */
public final class DiscoveryParticles {

    /**
     * tick is the world's game time when the snapshot was taken and is used to expire it.
     */
    private record Removed(
        ClientLevel world,
        Discovery definition,
        VoxelShape shape,
        Direction facing,
        long tick
    ) {}

    /**
     * tile selects the tile raster, and solid means a flat color with no texture region. x0..x1
     * and y0..y1 are given in a 32-unit space that Fragment later scales to the raster size.
     */
    private record Surface(boolean tile, boolean solid, int color, int x0, int y0, int x1, int y1) {}

    /**
     * Keyed by BlockPos.asLong in insertion order, so eviction removes the oldest snapshot first.
     */
    private static final LinkedHashMap<Long, Removed> REMOVED = new LinkedHashMap<>();
    /**
     * Keyed by object identity; slot 0 holds the non-tile raster and slot 1 the tile raster, each
     * filled on first use.
     */
    private static final IdentityHashMap<Discovery, int[][]> PIXELS = new IdentityHashMap<>();
    /**
     * Every Fragment reports this one limit of 1024.
     */
    private static final ParticleLimit GROUP = new ParticleLimit(1024);

    private DiscoveryParticles() {}

    public static void clear() {
        REMOVED.clear();
        PIXELS.clear();
    }

    public static void remember(ClientLevel world, BlockPos pos, BlockState next) {
        BlockState old = world.getBlockState(pos);
        // Nothing is stored when the old block is not a discovery block, or when the new state
        // keeps the same block.
        if (!(old.getBlock() instanceof DiscoveryBlock) || old.is(next.getBlock())) return;
        Removed sample = sample(world, pos);
        if (sample == null) return;
        REMOVED.put(pos.asLong(), sample);
        while (REMOVED.size() > 128) REMOVED.remove(REMOVED.keySet().iterator().next());
    }

    /**
     * A live block entity always wins. Otherwise an old snapshot is used only if it belongs to the
     * same world and is at most 40 ticks old: one taken at tick 1000 still serves at 1040 but not
     * at 1041.
     */
    private static Removed sample(ClientLevel world, BlockPos pos) {
        if (world.getBlockEntity(pos) instanceof DiscoveryBlock.Data data && data.discovery != null) {
            BlockState state = data.getBlockState();
            return new Removed(world, data.discovery, state.getShape(world, pos), state.getValue(DiscoveryBlock.FACING), world.getGameTime());
        }
        Removed old = REMOVED.get(pos.asLong());
        return old != null && old.world == world && world.getGameTime() - old.tick <= 40
            ? old
            : null;
    }

    public static SoundType sounds(ClientLevel world, BlockPos pos, BlockState state) {
        Removed old = sample(world, pos);
        // With no snapshot, null traits are passed and BlockPhysics decides from the state alone.
        return BlockPhysics.sounds(old == null ? null : old.definition.blockTraits(), state);
    }

    /**
     * Returns false only for non-discovery blocks, and returns true for discovery blocks even when
     * missing data or an empty shape leaves nothing to spawn.
     */
    public static boolean breaking(ClientLevel world, BlockPos pos, Direction side) {
        if (!(world.getBlockState(pos).getBlock() instanceof DiscoveryBlock)) return false;
        Removed data = sample(world, pos);
        if (data == null || data.shape.isEmpty()) return true;
        Vec3 local = null;
        HitResult target = Minecraft.getInstance().hitResult;
        if (target instanceof BlockHitResult hit && hit.getBlockPos().equals(pos)) {
            local = hit.getLocation().subtract(Vec3.atLowerCornerOf(pos));
        }
        if (local == null) {
            // Without a usable hit, the point falls back to the center of the shape-bounds face on
            // the struck side.
            AABB b = data.shape.bounds();
            Vec3 c = b.getCenter();
            local = switch (side) {
                case DOWN -> new Vec3(c.x, b.minY, c.z);
                case UP -> new Vec3(c.x, b.maxY, c.z);
                case NORTH -> new Vec3(c.x, c.y, b.minZ);
                case SOUTH -> new Vec3(c.x, c.y, b.maxZ);
                case WEST -> new Vec3(b.minX, c.y, c.z);
                case EAST -> new Vec3(b.maxX, c.y, c.z);
            };
        }
        // The point is pushed 0.035 blocks out along the face normal so the fragment starts just
        // outside the surface.
        Vec3 point = Vec3.atLowerCornerOf(pos).add(local).add(Vec3.atLowerCornerOf(side.getUnitVec3i()).scale(0.035));
        Fragment fragment = new Fragment(
            world,
            data.definition,
            surface(data, local),
            point.x,
            point.y,
            point.z,
            0,
            0,
            0,
            false
        );
        Minecraft.getInstance().particleEngine.add(fragment.setPower(0.2F).scale(0.6F));
        return true;
    }

    public static boolean broken(ClientLevel world, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof DiscoveryBlock)) return false;
        Removed data = sample(world, pos);
        if (data == null) return true;
        int count = 0;
        for (AABB b : data.shape.toAabbs()) {
            // Each axis gets ceil(size * 4) cells, with the size capped at 1 and at least 2 cells
            // per axis. A full cube gives 4x4x4 = 64 fragments and a half slab gives 4x2x4 = 32.
            int nx = Math.max(2, (int) Math.ceil(Math.min(1, b.getXsize()) * 4));
            int ny = Math.max(2, (int) Math.ceil(Math.min(1, b.getYsize()) * 4));
            int nz = Math.max(2, (int) Math.ceil(Math.min(1, b.getZsize()) * 4));
            for (int ix = 0; ix < nx; ix++) for (int iy = 0; iy < ny; iy++) for (int iz = 0; iz < nz; iz++) {
                // Across all boxes at most 128 fragments are added, and the 129th check returns.
                if (count++ >= 128) return true;
                double u = (ix + 0.5) / nx;
                double v = (iy + 0.5) / ny;
                double w = (iz + 0.5) / nz;
                Vec3 local = new Vec3(Mth.lerp(u, b.minX, b.maxX), Mth.lerp(v, b.minY, b.maxY), Mth.lerp(w, b.minZ, b.maxZ));
                Minecraft.getInstance().particleEngine.add(new Fragment(
                    world,
                    data.definition,
                    surface(data, local),
                    pos.getX() + local.x,
                    pos.getY() + local.y,
                    pos.getZ() + local.z,
                    u - 0.5,
                    v - 0.5,
                    w - 0.5,
                    false
                ));
            }
        }
        return true;
    }

    private static Surface surface(Removed data, Vec3 local) {
        Discovery d = data.definition;
        // Tile art is used when there is no art at all, or when the art is not a model but has a
        // tile.
        boolean tile = d.art() == null || (!d.art().model() && d.art().hasTile());
        if (tile) return new Surface(true, false, 0xFFFFFFFF, 0, 0, 32, 32);
        // Rotates the point into the art's own frame according to the block's facing; any facing
        // not listed, such as NORTH, is used unchanged.
        Vec3 p = switch (data.facing) {
            case SOUTH -> new Vec3(1 - local.x, local.y, 1 - local.z);
            case WEST -> new Vec3(1 - local.z, local.y, local.x);
            case EAST -> new Vec3(local.z, local.y, 1 - local.x);
            default -> local;
        };
        VisualDesign.Part nearest = null;
        double distance = Double.MAX_VALUE;
        for (VisualDesign.Part part : d.art().parts()) {
            // Per-axis distance from the point to the part's box, with part units in sixteenths
            // converted to blocks; it is zero inside the box, and the squared sum picks the
            // nearest part.
            double dx = Math.max(0, Math.max(part.x() / 16.0 - p.x, p.x - (part.x() + part.w()) / 16.0));
            double dy = Math.max(0, Math.max(part.y() / 16.0 - p.y, p.y - (part.y() + part.h()) / 16.0));
            double dz = Math.max(0, Math.max(part.z() / 16.0 - p.z, p.z - (part.z() + part.d()) / 16.0));
            double score = dx * dx + dy * dy + dz * dz;
            if (score < distance) {
                distance = score;
                nearest = part;
            }
        }
        // Model parts with UV data yield a texture region; otherwise the fragment becomes a flat
        // color, the nearest part's ink, or the discovery color with full alpha when there are no
        // parts.
        if (nearest != null && d.art().model() && nearest.uv() != null) {
            List<Integer> uv = nearest.uv();
            return new Surface(false, false, 0xFFFFFFFF, uv.get(0), uv.get(1), uv.get(2), uv.get(3));
        }
        return new Surface(false, true, nearest == null ? 0xFF000000 | d.color() : d.art().color(nearest.ink()), 0, 0, 16, 16);
    }

    public static Particle item(ClientLevel world, Discovery d, double x, double y, double z, double vx, double vy, double vz) {
        // Item fragments show the full 32-unit region of the non-tile raster at full shade.
        return new Fragment(world, d, new Surface(false, false, 0xFFFFFFFF, 0, 0, 32, 32), x, y, z, vx, vy, vz, true);
    }

    private static int[] pixels(Discovery d, boolean tile) {
        // The cache is bounded crudely by clearing everything once it holds more than 128
        // discoveries.
        if (PIXELS.size() > 128) PIXELS.clear();
        int[][] pair = PIXELS.computeIfAbsent(d, __ -> new int[2][]);
        int index = tile ? 1 : 0;
        if (pair[index] == null) pair[index] = d.art() == null ? ProceduralArt.pixels(d, tile) : d.art().raster(tile);
        return pair[index];
    }

    /**
     * A quad particle whose UVs are fixed at construction to a patch of at most 4x4 raster pixels,
     * or to the whole solid texture for flat colors.
     */
    public static final class Fragment extends SingleQuadParticle {

        private final Discovery d;
        private final Surface surface;
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;

        private Fragment(
            ClientLevel world,
            Discovery d,
            Surface surface,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz,
            boolean item
        ) {
            super(world, x, y, z, vx, vy, vz, null);
            this.d = d;
            this.surface = surface;
            gravity = 1;
            quadSize *= 0.5F;
            if (item) {
                // Item fragments keep 10% of the velocity the base constructor set and add the
                // caller's velocity to it.
                xd = xd * 0.1 + vx;
                yd = yd * 0.1 + vy;
                zd = zd * 0.1 + vz;
            }
            int color = surface.color;
            // Block fragments are darkened to 75% of the surface color.
            float shade = item ? 1 : 0.75F;
            rCol = ((color >> 16) & 255) / 255F * shade;
            gCol = ((color >> 8) & 255) / 255F * shade;
            bCol = (color & 255) / 255F * shade;
            if (surface.solid) {
                u0 = v0 = 0;
                u1 = v1 = 1;
                return;
            }
            int[] raster = pixels(d, surface.tile);
            // The raster is treated as square, so 256 pixels give size 16.
            int size = (int) Math.sqrt(raster.length);
            // Scales the 32-unit region to pixels while keeping it at least one pixel wide: with
            // size 16, a region of 8..12 becomes 4..6.
            int left = Math.clamp(surface.x0 * size / 32, 0, size - 1);
            int top = Math.clamp(surface.y0 * size / 32, 0, size - 1);
            int right = Math.clamp(surface.x1 * size / 32, left + 1, size);
            int bottom = Math.clamp(surface.y1 * size / 32, top + 1, size);
            int px = left;
            int py = top;
            boolean opaque = false;
            // Tries up to 16 random pixels for one with alpha above 32.
            for (int attempt = 0; attempt < 16; attempt++) {
                px = left + random.nextInt(right - left);
                py = top + random.nextInt(bottom - top);
                if (raster[py * size + px] >>> 24 > 32) {
                    opaque = true;
                    break;
                }
            }
            // Then scans the region row by row; if no pixel is opaque, the last random pick is
            // kept.
            if (!opaque) for (int k = 0; k < (right - left) * (bottom - top); k++) {
                int xx = left + (k % (right - left));
                int yy = top + (k / (right - left));
                if (raster[yy * size + xx] >>> 24 > 32) {
                    px = xx;
                    py = yy;
                    break;
                }
            }
            // Centers a patch of up to 4x4 pixels on the chosen pixel inside the region: with
            // region 4..6 and px 5, width 2 gives px 4 and u0..u1 of 0.25..0.375.
            int width = Math.min(4, right - left);
            int height = Math.min(4, bottom - top);
            px = Math.clamp(px - width / 2, left, right - width);
            py = Math.clamp(py - height / 2, top, bottom - height);
            u0 = (float) px / size;
            u1 = (float) (px + width) / size;
            v0 = (float) py / size;
            v1 = (float) (py + height) / size;
        }

        private Identifier texture() {
            return surface.solid ? ArtCache.solid() : ArtCache.texture(d, surface.tile);
        }

        @Override
        public Optional<ParticleLimit> getParticleLimit() {
            return Optional.of(GROUP);
        }

        @Override
        protected Layer getLayer() {
            // Each fragment builds its layer from its own texture, either the shared solid texture
            // or the discovery's raster texture.
            return new Layer(false, texture(), Layer.OPAQUE.pipeline());
        }

        @Override
        protected float getU0() {
            return u0;
        }

        @Override
        protected float getU1() {
            return u1;
        }

        @Override
        protected float getV0() {
            return v0;
        }

        @Override
        protected float getV1() {
            return v1;
        }

    }

}
