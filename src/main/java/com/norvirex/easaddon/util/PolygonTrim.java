/*
 * Clips warning polygons, given as BlockPos vertex lists read in the (x, z) plane, against other
 * polygons and returns new BlockPos lists at the warning's first Y. trim converts both inputs to
 * double pairs and orients them counter-clockwise. It clips each county whose bounding box
 * overlaps the warning with sutherlandHodgman, merges the pieces through unionLoops and keeps the
 * largest loop. difference samples a 96 by 96 grid over the warning's bounding box, traces the
 * boundary of the kept cells into loops, keeps the largest and smooths it with douglasPeucker. No
 * state is kept between calls.
 */
package com.norvirex.easaddon.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Polygon clipping helpers working in the (x, z) plane of {@link BlockPos} lists.
 *
 * <p>{@link #trim} intersects a convex warning polygon with a set of county
 * polygons (Sutherland-Hodgman per county, then an edge-cancelling union).
 * {@link #difference} removes a set of polygons from a warning by rasterising
 * onto a grid, re-tracing the largest boundary loop and simplifying it with
 * Douglas-Peucker; the result may be concave.
 */
public final class PolygonTrim {
    private PolygonTrim() {
    }

    /**
     * Intersection of {@code warning} with the union of {@code counties}.
     * @return the clipped polygon, {@code warning} if it can't be clipped, or
     *         {@code null} if no county overlaps it.
     */
    public static List<BlockPos> trim(List<BlockPos> warning, List<List<BlockPos>> counties) {
        // Missing or degenerate input is passed through as the same reference rather than clipped.
        if (warning == null || warning.size() < 3 || counties == null || counties.isEmpty()) {
            return warning;
        }
        // Only x and z take part in clipping; every output vertex reuses the first warning
        // vertex's Y.
        int y = warning.get(0).getY();
        // sutherlandHodgman needs a convex clip ring, so a warning that PolygonMath.isConvex
        // rejects is returned unchanged.
        if (!PolygonMath.isConvex(warning)) {
            return warning;
        }
        List<double[]> warnD = toD(warning);
        // Orienting the warning counter-clockwise makes inside() treat the left side of each clip
        // edge as inside.
        List<double[]> warnCcw = ccw(warnD);
        // The box is laid out as {minX, minZ, maxX, maxZ}.
        double[] wb = bbox(warnD);

        List<List<double[]>> pieces = new ArrayList<>();
        for (List<BlockPos> county : counties) {
            if (county == null || county.size() < 3) {
                continue;
            }
            List<double[]> cD = toD(county);
            // This is a cheap rejection; boxes that only touch still count as overlapping, because
            // bboxOverlap compares with <=.
            if (!bboxOverlap(wb, bbox(cD))) {
                continue;
            }
            // The county is the subject and the warning the clipper, so the piece is the part of
            // the county lying within the warning.
            List<double[]> piece = sutherlandHodgman(ccw(cD), warnCcw);
            // Pieces of one square block of area or less are dropped along with rings of fewer
            // than three vertices.
            if (piece.size() >= 3 && Math.abs(signedArea(piece)) > 1.0) {
                pieces.add(piece);
            }
        }
        if (pieces.isEmpty()) {
            return null; // no county overlaps the warning
        }

        // Union the pieces' edges (cancel shared interior edges) and take the outer loop.
        List<List<long[]>> loops = unionLoops(pieces);
        List<long[]> best = null;
        double bestArea = 0;
        // Only the loop with the largest absolute area survives, so separate islands or inner
        // loops of the union are discarded.
        for (List<long[]> loop : loops) {
            double a = Math.abs(signedAreaL(loop));
            if (a > bestArea) {
                bestArea = a;
                best = loop;
            }
        }
        // best stays null when every loop has zero area.
        if (best == null || best.size() < 3) {
            return null;
        }
        // Traced vertices often lie along straight county or warning edges, so collinear ones are
        // removed before conversion.
        best = simplifyCollinear(best);
        List<BlockPos> out = new ArrayList<>(best.size());
        for (long[] p : best) {
            // unionLoops already rounded the coordinates, so the cast only narrows long to int.
            out.add(new BlockPos((int) p[0], y, (int) p[1]));
        }
        return out;
    }

    /**
     * {@code warning} minus the union of {@code remove}. Built as a grid
     * difference, so the result is a single outer loop that may be concave.
     * @return the remainder, {@code warning} if nothing overlaps or it can't be
     *         computed, or an empty list if nothing remains.
     */
    public static List<BlockPos> difference(List<BlockPos> warning, List<List<BlockPos>> remove) {
        if (warning == null || warning.size() < 3 || remove == null || remove.isEmpty()) {
            return warning;
        }
        int y = warning.get(0).getY();
        List<double[]> warnD = toD(warning);
        List<List<double[]>> rem = new ArrayList<>();
        for (List<BlockPos> r : remove) {
            // Only removal polygons that PolygonMath.polygonsOverlap pairs with the warning take
            // part; null ones and those with fewer than three vertices are skipped.
            if (r != null && r.size() >= 3 && PolygonMath.polygonsOverlap(warning, r)) {
                rem.add(toD(r));
            }
        }
        if (rem.isEmpty()) {
            return warning; // nothing overlaps
        }
        double[] wb = bbox(warnD);
        double spanX = wb[2] - wb[0];
        double spanZ = wb[3] - wb[1];
        // A warning with zero width or depth would give zero-sized cells, so it is returned
        // unchanged.
        if (spanX <= 0 || spanZ <= 0) {
            return warning;
        }

        // The resolution is 96 cells per axis whatever the warning's size, so cell size scales
        // with the box: a box 960 by 480 blocks gives cells of 10 by 5.
        final int N = 96;
        double cw = spanX / N;
        double ch = spanZ / N;
        boolean[][] m = new boolean[N][N];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                // A cell is kept when its centre lies in the warning and in no removal polygon, so
                // a partly covered cell is decided by that single sample.
                double cx = wb[0] + (i + 0.5) * cw;
                double cz = wb[1] + (j + 0.5) * ch;
                boolean in = pointIn(warnD, cx, cz);
                if (in) {
                    for (List<double[]> r : rem) {
                        if (pointIn(r, cx, cz)) {
                            in = false;
                            break;
                        }
                    }
                }
                m[i][j] = in;
            }
        }

        // Boundary edges of the retained cells, directed CCW around each region.
        Map<String, long[]> from = new HashMap<>();
        // Each kept cell contributes the sides it shares with a dropped cell or the grid border,
        // as corner-to-corner edges in grid units. The S, E, N, W order runs counter-clockwise, so
        // outer boundaries are traced CCW.
        List<long[][]> edges = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                if (!m[i][j]) {
                    continue;
                }
                if (j == 0 || !m[i][j - 1]) edges.add(new long[][]{{i, j}, {i + 1, j}});       // S
                if (i == N - 1 || !m[i + 1][j]) edges.add(new long[][]{{i + 1, j}, {i + 1, j + 1}}); // E
                if (j == N - 1 || !m[i][j + 1]) edges.add(new long[][]{{i + 1, j + 1}, {i, j + 1}}); // N
                if (i == 0 || !m[i - 1][j]) edges.add(new long[][]{{i, j + 1}, {i, j}});       // W
            }
        }
        if (edges.isEmpty()) {
            return new ArrayList<>(); // the removed polygons cover the whole warning
        }
        for (long[][] e : edges) {
            // Edges are indexed by their start corner; where two edges leave the same corner,
            // putIfAbsent keeps the one added first.
            from.putIfAbsent(k(e[0]), e[1]);
        }
        List<List<long[]>> loops = new ArrayList<>();
        Set<String> used = new HashSet<>();
        // A walk follows from corner to corner, marking each visited corner in used. It stops on
        // returning to the start, on a corner already visited or on a corner with no outgoing
        // edge, and guard caps it at one million steps.
        for (long[][] e : edges) {
            if (used.contains(k(e[0]))) {
                continue;
            }
            List<long[]> loop = new ArrayList<>();
            long[] cur = e[0];
            int guard = 0;
            while (guard++ < 1_000_000) {
                String ck = k(cur);
                if (used.contains(ck)) {
                    break;
                }
                used.add(ck);
                loop.add(cur);
                long[] nx = from.get(ck);
                if (nx == null) {
                    break;
                }
                cur = nx;
                if (cur[0] == e[0][0] && cur[1] == e[0][1]) {
                    break;
                }
            }
            // Traces of fewer than three corners cannot enclose area and are dropped.
            if (loop.size() >= 3) {
                loops.add(loop);
            }
        }
        // Only the largest loop is kept, so disconnected remainders and inner holes are lost and
        // the result is a single ring.
        List<long[]> best = null;
        double bestArea = 0;
        for (List<long[]> loop : loops) {
            double a = Math.abs(signedAreaL(loop));
            if (a > bestArea) {
                bestArea = a;
                best = loop;
            }
        }
        if (best == null) {
            return new ArrayList<>();
        }

        // grid coords -> world; then Douglas-Peucker to kill the staircase steps.
        List<double[]> world = new ArrayList<>(best.size());
        for (long[] c : best) {
            world.add(new double[]{Math.round(wb[0] + c[0] * cw), Math.round(wb[1] + c[1] * ch)});
        }
        // The tolerance is 1.6 times the larger cell side, for example 16 blocks for 10 by 5
        // cells. If simplification leaves fewer than three vertices, the unsimplified ring is
        // used.
        List<double[]> simplified = douglasPeucker(world, Math.max(cw, ch) * 1.6);
        if (simplified.size() < 3) {
            simplified = world;
        }
        List<BlockPos> out = new ArrayList<>(simplified.size());
        for (double[] p : simplified) {
            out.add(new BlockPos((int) Math.round(p[0]), y, (int) Math.round(p[1])));
        }
        return out;
    }

    /**
     * Even-odd ray casting: a point is inside when a ray from (px, pz) toward +x crosses the ring
     * an odd number of times. The z test only passes when zi and zj differ, so the division never
     * has a zero denominator.
     */
    private static boolean pointIn(List<double[]> v, double px, double pz) {
        int n = v.size();
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = v.get(i)[0], zi = v.get(i)[1];
            double xj = v.get(j)[0], zj = v.get(j)[1];
            if (((zi > pz) != (zj > pz)) && (px < (xj - xi) * (pz - zi) / (zj - zi) + xi)) {
                in = !in;
            }
        }
        return in;
    }

    /** Douglas-Peucker on a closed ring: split at vertex 0 and the vertex farthest from it. */
    private static List<double[]> douglasPeucker(List<double[]> poly, double eps) {
        int n = poly.size();
        // Rings of fewer than four vertices are returned as they are, since splitting them would
        // leave too few.
        if (n < 4) {
            return poly;
        }
        int a = 0;
        int b = 0;
        double far = -1;
        // b becomes the vertex at the greatest squared distance from vertex 0; on a tie the
        // earlier index is kept.
        for (int i = 0; i < n; i++) {
            double d = dist2(poly.get(0), poly.get(i));
            if (d > far) {
                far = d;
                b = i;
            }
        }
        List<double[]> c1 = new ArrayList<>();
        List<double[]> c2 = new ArrayList<>();
        // c1 runs from 0 to b, and c2 from b to n-1 then back to vertex 0, so the two chains share
        // both split vertices and together cover the ring.
        for (int i = a; i <= b; i++) c1.add(poly.get(i));
        for (int i = b; i < n; i++) c2.add(poly.get(i));
        c2.add(poly.get(a));
        List<double[]> r1 = dpChain(c1, eps);
        List<double[]> r2 = dpChain(c2, eps);
        List<double[]> out = new ArrayList<>();
        // Each simplified chain ends where the other starts, so dropping the last point of each
        // avoids duplicates: chains [0,5,9] and [9,12,0] join as 0,5,9,12.
        for (int i = 0; i < r1.size() - 1; i++) out.add(r1.get(i));
        for (int i = 0; i < r2.size() - 1; i++) out.add(r2.get(i));
        return out.size() >= 3 ? out : poly;
    }

    /**
     * Douglas-Peucker on an open chain. If no interior point lies farther than eps from the line
     * through the endpoints, only the endpoints remain; otherwise the chain splits at the farthest
     * point and both halves are simplified.
     */
    private static List<double[]> dpChain(List<double[]> pts, double eps) {
        int n = pts.size();
        if (n < 3) {
            return pts; // <=2 points: nothing to drop
        }
        double dmax = 0;
        int idx = 0;
        double[] a = pts.get(0);
        double[] b = pts.get(n - 1);
        for (int i = 1; i < n - 1; i++) {
            double d = perpDist(pts.get(i), a, b);
            if (d > dmax) {
                dmax = d;
                idx = i;
            }
        }
        if (dmax > eps) {
            // Both subList views include index idx, so the left result drops its last point and
            // the split point appears once, taken from right.
            List<double[]> left = dpChain(pts.subList(0, idx + 1), eps);
            List<double[]> right = dpChain(pts.subList(idx, n), eps);
            List<double[]> res = new ArrayList<>(left);
            res.remove(res.size() - 1);
            res.addAll(right);
            return res;
        }
        return new ArrayList<>(Arrays.asList(a, b));
    }

    /**
     * Distance from p to the infinite line through a and b, found as the cross product divided by
     * the segment length; when a and b coincide it falls back to the distance to a.
     */
    private static double perpDist(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dz = b[1] - a[1];
        double len = Math.hypot(dx, dz);
        if (len < 1e-9) {
            return Math.hypot(p[0] - a[0], p[1] - a[1]);
        }
        return Math.abs((p[0] - a[0]) * dz - (p[1] - a[1]) * dx) / len;
    }

    private static double dist2(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dz = a[1] - b[1];
        return dx * dx + dz * dz;
    }

    /** Sutherland-Hodgman: subject clipped by a convex CCW (x,z) clip polygon. */
    private static List<double[]> sutherlandHodgman(List<double[]> subject, List<double[]> clip) {
        List<double[]> output = new ArrayList<>(subject);
        int n = clip.size();
        // Each clip edge filters the current ring in turn. Inside to inside keeps curr, outside to
        // inside adds the crossing and then curr, and inside to outside adds only the crossing. An
        // emptied ring returns early.
        for (int ci = 0; ci < n; ci++) {
            if (output.isEmpty()) {
                return output;
            }
            List<double[]> input = output;
            output = new ArrayList<>();
            double[] a = clip.get(ci);
            double[] b = clip.get((ci + 1) % n);
            int sz = input.size();
            for (int pi = 0; pi < sz; pi++) {
                double[] curr = input.get(pi);
                double[] prev = input.get((pi - 1 + sz) % sz);
                boolean currIn = inside(curr, a, b);
                boolean prevIn = inside(prev, a, b);
                if (currIn) {
                    if (!prevIn) {
                        output.add(intersect(prev, curr, a, b));
                    }
                    output.add(curr);
                } else if (prevIn) {
                    output.add(intersect(prev, curr, a, b));
                }
            }
        }
        return output;
    }

    /**
     * The cross product is zero for points on the line, so >= 0 keeps points lying exactly on a
     * clip edge.
     */
    private static boolean inside(double[] p, double[] a, double[] b) {
        // left of a->b counts as inside for a CCW clip polygon
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]) >= 0;
    }

    /**
     * This is the two-line determinant form, where t is the fraction along p1→p2. Lines with |d| <
     * 1e-9 are treated as parallel and yield a copy of p1.
     */
    private static double[] intersect(double[] p1, double[] p2, double[] a, double[] b) {
        double x1 = p1[0], y1 = p1[1], x2 = p2[0], y2 = p2[1];
        double x3 = a[0], y3 = a[1], x4 = b[0], y4 = b[1];
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (Math.abs(d) < 1e-9) {
            return p1.clone();
        }
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
        return new double[]{x1 + t * (x2 - x1), y1 + t * (y2 - y1)};
    }

    /**
     * Take the outer loop of the union of several CCW pieces by cancelling edges
     * shared between adjacent pieces, then chaining what's left.
     */
    private static List<List<long[]>> unionLoops(List<List<double[]>> pieces) {
        // Edges are keyed as rounded "x,z>x,z" strings. LinkedHashMap keeps insertion order, which
        // fixes the order in which loops are traced.
        Map<String, long[][]> edges = new LinkedHashMap<>();
        for (List<double[]> piece : pieces) {
            // Cancelling edges relies on neighbouring pieces running a shared edge in opposite
            // directions, so each piece is re-oriented CCW first.
            List<double[]> q = ccw(piece);
            int n = q.size();
            for (int i = 0; i < n; i++) {
                long[] a = rd(q.get(i));
                long[] b = rd(q.get((i + 1) % n));
                // Edges that round to a single point are skipped.
                if (a[0] == b[0] && a[1] == b[1]) {
                    continue;
                }
                String key = k(a) + ">" + k(b);
                String rev = k(b) + ">" + k(a);
                // Finding the reverse of an edge already stored means two pieces share it, so the
                // stored edge is removed and the new one is never added.
                if (edges.containsKey(rev)) {
                    edges.remove(rev); // shared edge between two pieces -> interior
                } else {
                    edges.put(key, new long[][]{a, b});
                }
            }
        }
        // Tracing works as in difference: start-corner lookup, the first edge wins, visited
        // corners are marked, and guard caps each walk.
        Map<String, long[]> from = new HashMap<>();
        for (long[][] e : edges.values()) {
            from.putIfAbsent(k(e[0]), e[1]);
        }
        List<List<long[]>> loops = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (long[][] e : edges.values()) {
            if (used.contains(k(e[0]))) {
                continue;
            }
            List<long[]> loop = new ArrayList<>();
            long[] cur = e[0];
            int guard = 0;
            while (guard++ < 1_000_000) {
                String ck = k(cur);
                if (used.contains(ck)) {
                    break;
                }
                used.add(ck);
                loop.add(cur);
                long[] nx = from.get(ck);
                if (nx == null) {
                    break;
                }
                cur = nx;
                if (cur[0] == e[0][0] && cur[1] == e[0][1]) {
                    break;
                }
            }
            if (loop.size() >= 3) {
                loops.add(loop);
            }
        }
        return loops;
    }

    /** Drop collinear vertices so the boundary isn't one-block-per-vertex after tracing. */
    private static List<long[]> simplifyCollinear(List<long[]> poly) {
        // A vertex is dropped when the cross product of a→b and a→c is zero: (0,0), (5,0), (10,0)
        // drops (5,0). Each test uses the original neighbours, not the filtered ones.
        int n = poly.size();
        if (n < 4) {
            return poly;
        }
        List<long[]> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long[] a = poly.get((i - 1 + n) % n);
            long[] b = poly.get(i);
            long[] c = poly.get((i + 1) % n);
            long cross = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
            if (cross != 0) {
                out.add(b);
            }
        }
        return out.size() >= 3 ? out : poly;
    }

    /**
     * x goes to index 0 and z to index 1; Y is discarded.
     */
    private static List<double[]> toD(List<BlockPos> p) {
        List<double[]> out = new ArrayList<>(p.size());
        for (BlockPos v : p) {
            out.add(new double[]{v.getX(), v.getZ()});
        }
        return out;
    }

    private static long[] rd(double[] p) {
        return new long[]{Math.round(p[0]), Math.round(p[1])};
    }

    /**
     * Corners are hashed through this "x,z" string because long[] uses identity equality.
     */
    private static String k(long[] p) {
        return p[0] + "," + p[1];
    }

    /**
     * Returns {minX, minZ, maxX, maxZ}.
     */
    private static double[] bbox(List<double[]> p) {
        double mnX = Double.MAX_VALUE;
        double mnZ = Double.MAX_VALUE;
        double mxX = -Double.MAX_VALUE;
        double mxZ = -Double.MAX_VALUE;
        for (double[] v : p) {
            mnX = Math.min(mnX, v[0]);
            mxX = Math.max(mxX, v[0]);
            mnZ = Math.min(mnZ, v[1]);
            mxZ = Math.max(mxZ, v[1]);
        }
        return new double[]{mnX, mnZ, mxX, mxZ};
    }

    private static boolean bboxOverlap(double[] a, double[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Shoelace formula, positive for counter-clockwise order in the (x, z) plane, the sign ccw()
     * tests.
     */
    private static double signedArea(List<double[]> p) {
        double a = 0;
        int n = p.size();
        for (int i = 0; i < n; i++) {
            double[] u = p.get(i);
            double[] v = p.get((i + 1) % n);
            a += u[0] * v[1] - v[0] * u[1];
        }
        return a / 2.0;
    }

    private static double signedAreaL(List<long[]> p) {
        double a = 0;
        int n = p.size();
        for (int i = 0; i < n; i++) {
            long[] u = p.get(i);
            long[] v = p.get((i + 1) % n);
            // Each product is computed in double, so large long coordinates cannot overflow.
            a += (double) u[0] * v[1] - (double) v[0] * u[1];
        }
        return a / 2.0;
    }

    /**
     * Returns a new list, reversed when the signed area is negative, without modifying p.
     */
    private static List<double[]> ccw(List<double[]> p) {
        List<double[]> q = new ArrayList<>(p);
        if (signedArea(p) < 0) {
            Collections.reverse(q);
        }
        return q;
    }
}
