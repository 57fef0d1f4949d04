package com.norvirex.easaddon.severe;

import com.norvirex.easaddon.TrackedStorm;
import com.norvirex.easaddon.util.PolygonMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Pure clustering helper: groups {@link TrackedStorm}s whose XZ positions are within
 * {@code radiusBlocks} of each other (transitively).
 *
 * Uses a simple union-find (disjoint-set) approach.
 * All distances are in horizontal (XZ) block units.
 */
public final class SevereWatchClustering {

    private SevereWatchClustering() {}

    /**
     * Groups the given storm list into clusters.
     *
     * @param storms       active severe storms, must not be null
     * @param radiusBlocks maximum horizontal centre-to-centre distance (blocks) for joining
     * @return list of clusters; each cluster is a non-empty list of storms
     */
    public static List<List<TrackedStorm>> cluster(List<TrackedStorm> storms, double radiusBlocks) {
        // An empty input gives n = 0 and returns an empty list. Every index starts as its own
        // root.
        int n = storms.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;

        // Squared distances are compared so no square root is needed per pair. A radius of 100
        // gives r2 = 10000.
        double r2 = radiusBlocks * radiusBlocks;

        // O(n²) pairwise distance check
        for (int i = 0; i < n; i++) {
            Vec3 posA = storms.get(i).getPosition();
            for (int j = i + 1; j < n; j++) {
                Vec3 posB = storms.get(j).getPosition();
                double dx = posA.x - posB.x, dz = posA.z - posB.z;
                // A distance exactly equal to the radius still joins. Joining is transitive: A–B
                // and B–C within range put A and C in one cluster even when A and C are far apart.
                if (dx * dx + dz * dz <= r2) {
                    union(parent, i, j);
                }
            }
        }

        // Group by root
        Map<Integer, List<TrackedStorm>> groups = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int root = find(parent, i);
            // Storms keep their input order within a cluster. The order of clusters follows
            // HashMap iteration, not input order.
            groups.computeIfAbsent(root, k -> new ArrayList<>()).add(storms.get(i));
        }
        return new ArrayList<>(groups.values());
    }

    private static int find(int[] parent, int i) {
        // Path halving points each visited node at its grandparent, which flattens the tree for
        // later lookups.
        while (parent[i] != i) { parent[i] = parent[parent[i]]; i = parent[i]; }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        // The root of a is attached under the root of b. When both already share a root, this is a
        // self-assignment.
        parent[find(parent, a)] = find(parent, b);
    }

    // ── Watch polygon ─────────────────────────────────────────────────────────

    /**
     * Computes a convex-hull watch polygon for a cluster of storms.
     * The polygon is inflated outward by {@code bufferBlocks} when that is positive.
     * The hull includes each storm's current position, its velocity-projected position,
     * and the four corners of a box around the storm sized by its width.
     *
     * @param cluster               non-empty list of storms
     * @param predictionMinutes     how many minutes ahead to project velocity-based points
     * @param bufferBlocks          outward inflation in blocks (0 = none)
     * @return convex hull vertices
     */
    public static List<BlockPos> watchPolygon(List<TrackedStorm> cluster, int predictionMinutes, int bufferBlocks) {
        List<BlockPos> pts = new ArrayList<>(cluster.size() * 2);
        // Velocity is in blocks per tick, so displacement = vel × seconds × 20. For example, 30
        // minutes is 36000 ticks, and 0.01 blocks/tick moves 360 blocks.
        double seconds = predictionMinutes * 60.0;

        for (TrackedStorm s : cluster) {
            Vec3 pos = s.getPosition();
            Vec3 vel = s.getVelocity();
            // The (int) cast truncates toward zero, so -10.7 becomes -10, not -11. All points take
            // the storm's y.
            int y = (int) pos.y;

            // Current position
            pts.add(new BlockPos((int) pos.x, y, (int) pos.z));

            // Projected position after predictionMinutes (velocity per tick, 20 ticks/s)
            double fx = pos.x + vel.x * seconds * 20.0;
            double fz = pos.z + vel.z * seconds * 20.0;
            pts.add(new BlockPos((int) fx, y, (int) fz));

            // Four corners of storm width box (use width as minimum 50 blocks)
            float w = Math.max(50f, s.getWidth());
            pts.add(new BlockPos((int)(pos.x - w), y, (int)(pos.z - w)));
            pts.add(new BlockPos((int)(pos.x + w), y, (int)(pos.z + w)));
            pts.add(new BlockPos((int)(pos.x - w), y, (int)(pos.z + w)));
            pts.add(new BlockPos((int)(pos.x + w), y, (int)(pos.z - w)));
        }

        List<BlockPos> hull = PolygonMath.convexHull(pts);
        // A zero or negative buffer returns the hull unchanged.
        if (bufferBlocks > 0) {
            hull = PolygonMath.bufferOutward(hull, bufferBlocks);
        }
        return hull;
    }
}
