/*
 * Tests PolygonTrim's two operations on axis-aligned rectangles at y 70, checking results through
 * bounding boxes and PolygonMath.area. Trim keeps the part of a warning inside the union of
 * counties, and difference removes counties from it. The assertions pin the special results: trim
 * gives null when no county overlaps and the input list itself for a concave warning. Difference
 * gives an empty list when everything is covered and the input list itself when nothing overlaps.
 */
package com.norvirex.easaddon.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Clipping a warning polygon to counties (trim) and cutting counties out of it (difference). */
class PolygonTrimTest {

    private static List<BlockPos> rect(int x0, int z0, int x1, int z1) {
        return List.of(new BlockPos(x0, 70, z0), new BlockPos(x1, 70, z0), new BlockPos(x1, 70, z1), new BlockPos(x0, 70, z1));
    }

    /**
     * Returns {minX, minZ, maxX, maxZ} over the points; orElseThrow fails on an empty list.
     */
    private static double[] bounds(List<BlockPos> p) {
        return new double[]{p.stream().mapToInt(BlockPos::getX).min().orElseThrow(), p.stream().mapToInt(BlockPos::getZ).min().orElseThrow(),
                p.stream().mapToInt(BlockPos::getX).max().orElseThrow(), p.stream().mapToInt(BlockPos::getZ).max().orElseThrow()};
    }

    @Test
    void trimKeepsThePartInsideTheUnionOfCounties() {
        List<BlockPos> warning = rect(0, 0, 300, 100);
        // Two adjacent counties covering x 0..200 make one region: their shared edge does not cut the result.
        List<BlockPos> t = PolygonTrim.trim(warning, List.of(rect(-50, -50, 100, 150), rect(100, -50, 200, 150)));
        assertArrayEquals(new double[]{0, 0, 200, 100}, bounds(t));
        assertEquals(4, t.size(), "collinear points of the shared edge are dropped: " + t);
        // The kept part is 200 × 100 = 20000.
        assertEquals(20000, PolygonMath.area(t), 1e-9);
        // The clipped points keep the warning's y of 70.
        assertTrue(t.stream().allMatch(p -> p.getY() == 70));
        assertNull(PolygonTrim.trim(warning, List.of(rect(500, 0, 600, 100))), "no county overlaps");
        List<BlockPos> concave = List.of(new BlockPos(0, 70, 0), new BlockPos(100, 70, 0), new BlockPos(50, 70, 20), new BlockPos(100, 70, 100), new BlockPos(0, 70, 100));
        assertSame(concave, PolygonTrim.trim(concave, List.of(rect(0, 0, 50, 50))), "a concave warning is left as it is");
    }

    @Test
    void differenceCutsCountiesOut() {
        List<BlockPos> warning = rect(0, 0, 960, 480);
        List<BlockPos> left = PolygonTrim.difference(warning, List.of(rect(480, -100, 1100, 600)));
        double[] b = bounds(left);
        assertEquals(0, b[0], 1e-9);
        // The tolerances let the cut edge land near x 480 rather than exactly on it.
        assertEquals(480, b[2], 20, "the right half is gone: " + left);
        // The left half is 480 × 480 = 230400, within 5%.
        assertEquals(480 * 480, PolygonMath.area(left), 480 * 480 * 0.05);
        List<BlockPos> notched = PolygonTrim.difference(warning, List.of(rect(400, -100, 560, 200)));
        assertFalse(PolygonMath.isConvex(notched), "the remainder may be concave: " + notched);
        // The notch is 160 wide (x 400 to 560) and 200 deep inside the warning, so 460800 - 32000
        // = 428800 remains, within 3%.
        assertEquals(960 * 480 - 160 * 200, PolygonMath.area(notched), 960 * 480 * 0.03);
        assertTrue(PolygonTrim.difference(warning, List.of(rect(-10, -10, 1000, 500))).isEmpty());
        assertSame(warning, PolygonTrim.difference(warning, List.of(rect(2000, 0, 2100, 100))));
    }
}
