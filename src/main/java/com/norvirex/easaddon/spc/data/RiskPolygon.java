package com.norvirex.easaddon.spc.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Represents a single risk polygon region with a specific risk level.
 * Used in convective outlooks to define areas of severe weather potential.
 */
public class RiskPolygon {

    // Risk level constants matching SPC categorical outlook conventions
    public static final int RISK_NONE = 0;
    /**
     * Higher values are more severe. Callers pick the worst risk with Math.max, so this order must
     * hold.
     */
    public static final int RISK_TSTM = 1;
    public static final int RISK_MRGL = 2;
    public static final int RISK_SLGT = 3;
    public static final int RISK_ENH = 4;
    public static final int RISK_MDT = 5;
    public static final int RISK_HIGH = 6;

    private int riskLevel;
    private List<BlockPos> vertices;
    private String dimension;

    public RiskPolygon(int riskLevel, List<BlockPos> vertices, String dimension) {
        this.riskLevel = riskLevel;
        // The list is copied, so later changes to the caller's list don't reshape the polygon.
        this.vertices = new ArrayList<>(vertices);
        this.dimension = dimension;
    }

    /**
     * Constructor for NBT loading
     */
    public RiskPolygon(CompoundTag tag) {
        // A missing key reads as 0, which is RISK_NONE.
        this.riskLevel = tag.getInt("riskLevel");
        this.dimension = tag.getString("dimension");
        this.vertices = new ArrayList<>();

        ListTag vertexList = tag.getList("vertices", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < vertexList.size(); i++) {
            CompoundTag vertexTag = vertexList.getCompound(i);
            vertices.add(new BlockPos(
                    vertexTag.getInt("x"),
                    vertexTag.getInt("y"),
                    vertexTag.getInt("z")
            ));
        }
    }

    /**
     * Save to NBT
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("riskLevel", riskLevel);
        tag.putString("dimension", dimension);

        ListTag vertexList = new ListTag();
        for (BlockPos pos : vertices) {
            CompoundTag vertexTag = new CompoundTag();
            vertexTag.putInt("x", pos.getX());
            vertexTag.putInt("y", pos.getY());
            vertexTag.putInt("z", pos.getZ());
            vertexList.add(vertexTag);
        }
        tag.put("vertices", vertexList);

        return tag;
    }

    /**
     * Check if a point (X, Z coordinate) is inside this polygon using ray casting algorithm.
     * Based on the classic "even-odd" rule for point-in-polygon tests.
     *
     * @param x The X coordinate to test
     * @param z The Z coordinate to test
     * @return true if the point is inside the polygon
     */
    public boolean containsPoint(double x, double z) {
        if (vertices.size() < 3) {
            return false; // Need at least 3 vertices for a polygon
        }

        int intersections = 0;
        int n = vertices.size();

        for (int i = 0; i < n; i++) {
            BlockPos p1 = vertices.get(i);
            // The modulo wraps the last vertex back to the first, closing the polygon.
            BlockPos p2 = vertices.get((i + 1) % n);

            // The half-open z test counts a vertex lying on the ray for only one of its two edges.
            // Horizontal edges (z1 == z2) never pass, so the division never hits zero. Example:
            // square (0,0),(10,0),(10,10),(0,10) and point (5,5): only the x = 10 edge lies to the
            // right, giving 1 crossing, so the point is inside.
            double x1 = p1.getX();
            double z1 = p1.getZ();
            double x2 = p2.getX();
            double z2 = p2.getZ();

            // Check if ray from point going +X intersects edge from p1 to p2
            if (((z1 <= z && z < z2) || (z2 <= z && z < z1))) {
                // Calculate X coordinate where ray intersects the edge
                double xIntersect = x1 + (z - z1) / (z2 - z1) * (x2 - x1);

                // If intersection is to the right of the point, count it
                if (x < xIntersect) {
                    intersections++;
                }
            }
        }

        // If odd number of intersections, point is inside
        return (intersections % 2) == 1;
    }

    /**
     * Get the risk level
     */
    public int getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }

    public List<BlockPos> getVertices() {
        return new ArrayList<>(vertices);
    }

    public void setVertices(List<BlockPos> vertices) {
        this.vertices = new ArrayList<>(vertices);
    }

    public String getDimension() {
        return dimension;
    }

    /**
     * Get human-readable name for risk level
     */
    public static String getRiskName(int level) {
        // Any level outside 1..6 is named NONE.
        return switch (level) {
            case RISK_TSTM -> "TSTM";
            case RISK_MRGL -> "MRGL";
            case RISK_SLGT -> "SLGT";
            case RISK_ENH -> "ENH";
            case RISK_MDT -> "MDT";
            case RISK_HIGH -> "HIGH";
            default -> "NONE";
        };
    }

    /**
     * Get color code for risk level (Minecraft color codes)
     */
    public static String getRiskColor(int level) {
        return switch (level) {
            case RISK_TSTM -> "§a";  // Green
            case RISK_MRGL -> "§2";  // Dark Green
            case RISK_SLGT -> "§e";  // Yellow
            case RISK_ENH -> "§6";   // Orange
            case RISK_MDT -> "§c";   // Red
            case RISK_HIGH -> "§5";  // Purple
            default -> "§7";         // Gray
        };
    }

    /**
     * Map a raw risk value to a discrete risk level
     */
    public static int getRiskFromValue(float riskValue) {
        // Checked highest first, with strict comparisons. Exactly 0.8 gives SLGT, 1.0 gives ENH,
        // and values of 0.15 or less give NONE.
        if (riskValue > 1.5f) return RISK_HIGH;
        if (riskValue > 1.2f) return RISK_MDT;
        if (riskValue > 0.8f) return RISK_ENH;
        if (riskValue > 0.6f) return RISK_SLGT;
        if (riskValue > 0.3f) return RISK_MRGL;
        if (riskValue > 0.15f) return RISK_TSTM;
        return RISK_NONE;
    }
}
