/*
 * Holds a named region in one dimension as a list of block-position vertices, along with an
 * optional office name, a color and a creation timestamp. Point tests treat the vertices as a
 * polygon on the X/Z plane, delegate the geometry to PolygonMath and ignore height. The vertex
 * list is copied on the way in and on the way out, so outside code can change it only through
 * setVertices.
 */
package com.norvirex.easaddon.county;

import com.norvirex.easaddon.util.PolygonMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class County {
    private String name;
    private String dimension;
    private final List<BlockPos> vertices;
    private String nwsOfficeName;
    private int color;
    private long createdTime;

    public County(String name, String dimension, List<BlockPos> vertices) {
        // Defaults to no office name, opaque white, and the current wall-clock time in
        // milliseconds.
        this(name, dimension, vertices, null, 0xFFFFFFFF, System.currentTimeMillis());
    }

    public County(String name, String dimension, List<BlockPos> vertices, String nwsOfficeName, int color, long createdTime) {
        this.name = name;
        this.dimension = dimension;
        // Copied so later changes to the caller's list do not alter the region; null becomes an
        // empty list.
        this.vertices = vertices != null ? new ArrayList<>(vertices) : new ArrayList<>();
        this.nwsOfficeName = nwsOfficeName;
        this.color = color;
        this.createdTime = createdTime;
    }

    public String getName() { 
        return this.name; 
    }
    
    public void setName(String name) { 
        this.name = name; 
    }
    
    public String getDimension() { 
        return this.dimension; 
    }
    
    public List<BlockPos> getVertices() { 
        // Returns a fresh copy, so edits to the result never reach this region.
        return new ArrayList<>(this.vertices); 
    }
    
    public void setVertices(List<BlockPos> verts) { 
        // The final list is refilled in place; passing null leaves the region with no vertices.
        this.vertices.clear(); 
        if (verts != null) {
            this.vertices.addAll(verts); 
        }
    }
    
    public String getNwsOfficeName() { 
        return this.nwsOfficeName; 
    }
    
    public void setNwsOfficeName(String nwsOfficeName) {
        this.nwsOfficeName = nwsOfficeName;
    }
    
    public int getColor() { 
        return this.color; 
    }
    
    public void setColor(int color) { 
        this.color = color; 
    }
    
    public long getCreatedTime() { 
        return this.createdTime; 
    }

    public boolean containsPoint(double x, double z) {
        // Fewer than three vertices enclose no area, so every point is outside.
        if (this.vertices.size() < 3) return false;
        
        return PolygonMath.containsPoint(this.vertices, x, z);
    }

    public boolean containsPoint(BlockPos pos) {
        // Only X and Z are tested; the block's Y is ignored.
        return containsPoint(pos.getX(), pos.getZ());
    }

    /**
     * Returns the mean of the vertices, not the polygon's area centroid; for example (0,64,0),
     * (10,64,0) and (10,64,5) give sums 20, 192 and 5, which divide by 3 to (6,64,1) with
     * truncation toward zero.
     */
    public BlockPos getCenter() {
        // With no vertices the result is BlockPos.ZERO, which also avoids dividing by zero.
        if (this.vertices.isEmpty()) return BlockPos.ZERO;
        // The sums are long so that adding many large coordinates cannot overflow int.
        long sx = 0, sy = 0, sz = 0;
        for (BlockPos v : this.vertices) {
            sx += v.getX();
            sy += v.getY();
            sz += v.getZ();
        }
        int n = this.vertices.size();
        return new BlockPos((int) (sx / n), (int) (sy / n), (int) (sz / n));
    }
}
