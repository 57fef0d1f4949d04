package com.norvirex.easaddon.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Pure 2D math over block-position vertex lists ({@code List<BlockPos>}, using their X/Z components).
 *
 * Y components are ignored.
 *
 * Area and point-in-polygon functions return {@code 0} / false when there are fewer than 3 vertices.
 */
public final class PolygonMath {

    private PolygonMath() {}

    // ---- Shoelace area ----

    /**
     * Signed area via the shoelace formula.
     *
     * <pre>
     *   A_signed = 0.5 · Σ_i (x_i · z_{i+1} - x_{i+1} · z_i)
     * </pre>
     *
     * @return signed area in square block units
     */
    public static double signedArea(List<BlockPos> verts) {
        if (verts == null || verts.size() < 3) return 0.0;
        double sum = 0.0;
        int n = verts.size();
        for (int i = 0; i < n; i++) {
            BlockPos a = verts.get(i);
            BlockPos b = verts.get((i + 1) % n);
            // Casting to double before multiplying keeps large coordinates from overflowing int.
            double cross = (double) a.getX() * b.getZ() - (double) b.getX() * a.getZ();
            sum += cross;
        }
        // For example, (0,0),(2,0),(2,2),(0,2) sums to 8, giving area +4; the reverse order gives
        // -4.
        return sum * 0.5;
    }

    /**
     * Unsigned area.
     */
    public static double area(List<BlockPos> verts) {
        return Math.abs(signedArea(verts));
    }

    // ---- Centroid ----

    /**
     * XZ centroid (arithmetic mean of vertices, NOT the area-weighted centroid).
     *
     * @return {@code [cx, cz]}
     */
    public static double[] centroid(List<BlockPos> verts) {
        // An empty list gives (0,0) instead of dividing by zero.
        if (verts == null || verts.isEmpty()) return new double[] {0, 0};
        double sx = 0, sz = 0;
        for (BlockPos p : verts) {
            sx += p.getX();
            sz += p.getZ();
        }
        int n = verts.size();
        return new double[] {sx / n, sz / n};
    }

    // ---- Ray-cast point inside polygon ----

    /**
     * Ray-cast point inside (XZ plane). Returns true if the (x, z) coordinate is
     * inside the polygon represented by {@code verts}.
     *
     * Returns false for degenerate inputs (< 3 vertices).
     */
    public static boolean containsPoint(List<BlockPos> verts, double x, double z) {
        if (verts == null || verts.size() < 3) return false;
        int intersections = 0;
        int n = verts.size();
        for (int i = 0; i < n; i++) {
            BlockPos p1 = verts.get(i);
            BlockPos p2 = verts.get((i + 1) % n);
            double x1 = p1.getX(), z1 = p1.getZ();
            double x2 = p2.getX(), z2 = p2.getZ();
            // The half-open test counts a vertex shared by two edges once, and skips horizontal
            // edges, so z2 - z1 is never zero below.
            if ((z1 <= z && z < z2) || (z2 <= z && z < z1)) {
                double xIntersect = x1 + (z - z1) / (z2 - z1) * (x2 - x1);
                if (x < xIntersect) {
                    intersections++;
                }
            }
        }
        // Odd crossings mean inside; points exactly on an edge may land either way, so use
        // onBoundary when that matters.
        return (intersections % 2) == 1;
    }

    // ---- Simple-polygon check (no self-intersections) ----

    /**
     * Returns true when the polygon's edges don't cross each other.
     *
     * Implementation: O(n²) segment-segment intersection check.
     */
    public static boolean isSimple(List<BlockPos> verts) {
        // A triangle cannot self-intersect, so lists under four vertices return true without any
        // checks.
        if (verts == null || verts.size() < 4) return true; // Triangles are always simple.
        int n = verts.size();
        for (int i = 0; i < n; i++) {
            int iNext = (i + 1) % n;
            // Skip the trivially-adjacent vertex pairs.
            for (int j = i + 1; j < n; j++) {
                int jNext = (j + 1) % n;
                // jNext == i skips the closing edge, which is adjacent to edge 0 through the
                // wrap-around.
                if (i == j || iNext == j || jNext == i) continue;
                // Strict intersection means touching or collinear overlapping edges are not
                // reported as crossings.
                if (segmentsIntersect(verts.get(i), verts.get(iNext), verts.get(j), verts.get(jNext))) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- Convexity check (cross-product sign over consecutive triples) ----

    /**
     * Convexity: every consecutive vertex triple's non-zero cross product has the same sign;
     * collinear triples are tolerated. Returns false if there are fewer than 3 vertices.
     */
    public static boolean isConvex(List<BlockPos> verts) {
        if (verts == null || verts.size() < 3) return false;
        int n = verts.size();
        int sign = 0;
        for (int i = 0; i < n; i++) {
            BlockPos a = verts.get(i);
            BlockPos b = verts.get((i + 1) % n);
            BlockPos c = verts.get((i + 2) % n);
            double cross = (double) (b.getX() - a.getX()) * (c.getZ() - b.getZ())
                    - (double) (b.getZ() - a.getZ()) * (c.getX() - b.getX());
            int s = Double.compare(cross, 0.0);
            // A list where every triple is collinear never sets a sign and returns true.
            if (s == 0) continue; // Collinear, tolerant.
            if (sign == 0) sign = s;
            else if (sign != s) return false;
        }
        return true;
    }

    // ---- Convex hull ----

    /**
     * Andrew's monotone chain convex hull over XZ, counter-clockwise in the X/Z plane. Collinear
     * points are dropped.
     *
     * @return hull vertices (taken from the input points); inputs with fewer than 3 points are
     *         returned as a copy, a null input as an empty list.
     */
    public static List<BlockPos> convexHull(List<BlockPos> input) {
        if (input == null || input.size() < 3) {
            return input == null ? Collections.emptyList() : new ArrayList<>(input);
        }
        List<BlockPos> pts = new ArrayList<>(input);
        // Sorting by X then Z is the order the monotone chain needs; the list is copied so the
        // caller's list is not reordered.
        pts.sort((a, b) -> a.getX() != b.getX()
                ? Integer.compare(a.getX(), b.getX())
                : Integer.compare(a.getZ(), b.getZ()));
        int n = pts.size();
        // 2n slots is enough for the lower and upper chains together.
        BlockPos[] hull = new BlockPos[2 * n];
        int k = 0;
        // Lower hull.
        for (BlockPos p : pts) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0) k--;
            hull[k++] = p;
        }
        // Upper hull.
        int lower = k + 1;
        for (int i = n - 2; i >= 0; i--) {
            BlockPos p = pts.get(i);
            while (k >= lower && cross(hull[k - 2], hull[k - 1], p) <= 0) k--;
            hull[k++] = p;
        }
        List<BlockPos> result = new ArrayList<>(k - 1);
        // The upper chain ends at the first sorted point again, which is why the last entry is
        // left out.
        for (int i = 0; i < k - 1; i++) result.add(hull[i]); // Drop the repeated start vertex.
        return result;
    }

    /** Cross product (a-o) × (b-o) over XZ - positive for a counter-clockwise turn. */
    private static double cross(BlockPos o, BlockPos a, BlockPos b) {
        return (double) (a.getX() - o.getX()) * (b.getZ() - o.getZ())
                - (double) (a.getZ() - o.getZ()) * (b.getX() - o.getX());
    }

    // ---- Outward buffer ----

    /**
     * Push every vertex radially OUTWARD from the vertex centroid by {@code padBlocks}, rounded to
     * integer block coords; Y copied through. Vertices at the centroid stay put. Returns the input
     * unchanged when it is null or empty or the pad isn't positive.
     */
    public static List<BlockPos> bufferOutward(List<BlockPos> verts, double padBlocks) {
        // The no-op case returns the same list, not a copy.
        if (verts == null || verts.isEmpty() || padBlocks <= 0) return verts;
        double[] c = centroid(verts);
        List<BlockPos> out = new ArrayList<>(verts.size());
        for (BlockPos p : verts) {
            double dx = p.getX() - c[0], dz = p.getZ() - c[1];
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1e-4) {
                out.add(p);
                continue;
            }
            // For example, with the centroid at (0,0), (3,4) has length 5, so a pad of 2 scales by
            // 7/5 to (4.2,5.6), rounded to (4,6).
            double scale = (len + padBlocks) / len;
            int nx = (int) Math.round(c[0] + dx * scale);
            int nz = (int) Math.round(c[1] + dz * scale);
            out.add(new BlockPos(nx, p.getY(), nz));
        }
        return out;
    }

    // ---- Bounding box ----

    /**
     * Box params {@code {cx, cz, halfW, halfL, angle}}: centred on the vertex centroid, halfW is half
     * the X extent, halfL half the Z extent (each at least 1), and the angle is always 0.
     */
    public static double[] orientedBoundingBox(List<BlockPos> verts) {
        // Empty input gives a unit box at the origin.
        if (verts == null || verts.isEmpty()) return new double[] {0, 0, 1, 1, 0};
        double[] c = centroid(verts);
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (BlockPos p : verts) {
            if (p.getX() < minX) minX = p.getX();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getZ() > maxZ) maxZ = p.getZ();
        }
        // For example, X from 0 to 10 gives halfW 5, and a single vertex gives 1 on both axes.
        double halfW = Math.max(1.0, (maxX - minX) * 0.5);
        double halfL = Math.max(1.0, (maxZ - minZ) * 0.5);
        return new double[] {c[0], c[1], halfW, halfL, 0.0};
    }

    // ---- Overlap (shared boundary OR interior) ----

    /**
     * Do two polygons overlap? True if ANY of:
     * <ul>
     *   <li>a vertex of a lies inside or on b, or a vertex of b lies inside or on a; or</li>
     *   <li>any edge of a crosses any edge of b.</li>
     * </ul>
     * O(na×nb) edge checks.
     */
    public static boolean polygonsOverlap(List<BlockPos> a, List<BlockPos> b) {
        if (a == null || b == null || a.size() < 3 || b.size() < 3) return false;
        for (BlockPos v : a) {
            // Containment is checked first so that a polygon lying entirely inside the other, with
            // no edge crossings, is still detected.
            if (PolygonMath.containsPoint(b, v.getX(), v.getZ()) || onBoundary(b, v.getX(), v.getZ())) return true;
        }
        for (BlockPos v : b) {
            if (PolygonMath.containsPoint(a, v.getX(), v.getZ()) || onBoundary(a, v.getX(), v.getZ())) return true;
        }
        int na = a.size(), nb = b.size();
        for (int i = 0; i < na; i++) {
            BlockPos a1 = a.get(i);
            BlockPos a2 = a.get((i + 1) % na);
            for (int j = 0; j < nb; j++) {
                BlockPos b1 = b.get(j);
                BlockPos b2 = b.get((j + 1) % nb);
                // The edge test is strict, so polygons that only touch at a vertex or along a line
                // need the vertex checks above to report them.
                if (segmentsIntersect(a1, a2, b1, b2)) return true;
            }
        }
        return false;
    }

    /**
     * INTERIOR-ONLY overlap: does any vertex of one polygon lie STRICTLY inside the other (not on its
     * boundary), do any edges of the two properly cross, or does a point just off the middle of an edge
     * lie strictly inside both? Sharing only a vertex or collinear edge segments does not count.
     */
    public static boolean polygonsOverlapInterior(List<BlockPos> a, List<BlockPos> b) {
        if (a == null || b == null || a.size() < 3 || b.size() < 3) return false;
        for (BlockPos v : a) {
            if (strictlyInside(b, v.getX(), v.getZ())) return true;
        }
        for (BlockPos v : b) {
            if (strictlyInside(a, v.getX(), v.getZ())) return true;
        }
        int na = a.size(), nb = b.size();
        for (int i = 0; i < na; i++) {
            BlockPos a1 = a.get(i);
            BlockPos a2 = a.get((i + 1) % na);
            for (int j = 0; j < nb; j++) {
                BlockPos b1 = b.get(j);
                BlockPos b2 = b.get((j + 1) % nb);
                if (segmentsIntersect(a1, a2, b1, b2)) return true;
            }
        }
        // Coinciding boundaries, as with two identical polygons, leave no vertex strictly inside
        // and no proper crossing, so points just off the middle of each edge are tried as well.
        return edgePointStrictlyInsideBoth(a, b) || edgePointStrictlyInsideBoth(b, a);
    }

    /** Does a point 0.01 blocks to either side of the middle of an edge of a lie strictly inside a and b? */
    private static boolean edgePointStrictlyInsideBoth(List<BlockPos> a, List<BlockPos> b) {
        int n = a.size();
        for (int i = 0; i < n; i++) {
            BlockPos p = a.get(i);
            BlockPos q = a.get((i + 1) % n);
            double len = Math.hypot(q.getX() - p.getX(), q.getZ() - p.getZ());
            if (len == 0) continue; // A repeated vertex has no edge.
            double nx = (p.getZ() - q.getZ()) / len * 0.01, nz = (q.getX() - p.getX()) / len * 0.01;
            double mx = (p.getX() + q.getX()) / 2.0, mz = (p.getZ() + q.getZ()) / 2.0;
            if (strictlyInside(a, mx + nx, mz + nz) && strictlyInside(b, mx + nx, mz + nz)) return true;
            if (strictlyInside(a, mx - nx, mz - nz) && strictlyInside(b, mx - nx, mz - nz)) return true;
        }
        return false;
    }

    /** Strictly inside the polygon: ray-cast says inside AND the point isn't ON the boundary. */
    private static boolean strictlyInside(List<BlockPos> verts, double x, double z) {
        // Boundary points are excluded here because containsPoint can report them as inside.
        return containsPoint(verts, x, z) && !onBoundary(verts, x, z);
    }

    /** Is (x,z) on any edge of the polygon (cross ≈ 0, within the edge bbox)? */
    private static boolean onBoundary(List<BlockPos> verts, double x, double z) {
        int n = verts.size();
        for (int i = 0; i < n; i++) {
            BlockPos a = verts.get(i);
            BlockPos b = verts.get((i + 1) % n);
            double cross = (b.getX() - a.getX()) * (z - a.getZ()) - (b.getZ() - a.getZ()) * (x - a.getX());
            // The 1e-6 tolerance works on integer vertices and may absorb rounding when a
            // fractional point is tested.
            if (Math.abs(cross) > 1e-6) continue; // Not collinear with this edge.
            double minX = Math.min(a.getX(), b.getX()), maxX = Math.max(a.getX(), b.getX());
            double minZ = Math.min(a.getZ(), b.getZ()), maxZ = Math.max(a.getZ(), b.getZ());
            if (x >= minX - 1e-6 && x <= maxX + 1e-6 && z >= minZ - 1e-6 && z <= maxZ + 1e-6) return true;
        }
        return false;
    }

    /**
     * Largest squared XZ distance from {@code anchor} to any vertex.
     */
    public static double maxVertexDistanceSqFrom(List<BlockPos> verts, BlockPos anchor) {
        // An empty list gives 0; Y is ignored, as elsewhere in this class.
        double max = 0;
        for (BlockPos p : verts) {
            double dx = p.getX() - anchor.getX();
            double dz = p.getZ() - anchor.getZ();
            double d = dx * dx + dz * dz;
            if (d > max) max = d;
        }
        return max;
    }

    /** Strict (non-collinear) 2D segment intersection. */
    private static boolean segmentsIntersect(BlockPos p1, BlockPos p2, BlockPos p3, BlockPos p4) {
        double d1 = orientation(p3, p4, p1);
        double d2 = orientation(p3, p4, p2);
        double d3 = orientation(p1, p2, p3);
        double d4 = orientation(p1, p2, p4);
        // Both pairs must lie strictly on opposite sides; any zero orientation, meaning a touching
        // endpoint or collinear edges, returns false.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return false;
    }

    /** Signed orientation cross-product (positive > CCW, negative > CW, zero > collinear). */
    private static double orientation(BlockPos a, BlockPos b, BlockPos c) {
        return (double) (b.getX() - a.getX()) * (c.getZ() - a.getZ())
                - (double) (b.getZ() - a.getZ()) * (c.getX() - a.getX());
    }
}
