package com.norvirex.easaddon;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a storm forecast track polygon: a series of connected line segments
 * depicting the expected path of a storm.
 */
public class ForecastTrackPolygon {
    public final long stormId;
    public final List<TrackSegment> segments;
    public final boolean isWatch;  // true for watch, false for warning
    public final int category;
    /** Normalized storm radius. */
    public final float stormRadiusNormalized;

    /**
     * A single segment of the forecast track (line from one point to another).
     */
    public static class TrackSegment {
        public final double startX, startZ;
        public final double endX, endZ;
        public final int minutesFromNow;
        
        public TrackSegment(double startX, double startZ, double endX, double endZ, int minutesFromNow) {
            this.startX = startX;
            this.startZ = startZ;
            this.endX = endX;
            this.endZ = endZ;
            this.minutesFromNow = minutesFromNow;
        }
    }

    public ForecastTrackPolygon(long stormId, List<TrackSegment> segments, boolean isWatch, int category, float stormRadiusNormalized) {
        this.stormId = stormId;
        // Copying the list means later changes to the caller's list do not alter this polygon.
        this.segments = new ArrayList<>(segments);
        this.isWatch = isWatch;
        this.category = category;
        this.stormRadiusNormalized = stormRadiusNormalized;
    }
    
    /**
     * Calculate the arrow direction angle in degrees from the last segment.
     * Returns -180° to 180°, with 0° being north, 90° east, -90° west and ±180° south.
     */
    public double getArrowDirectionDegrees() {
        // With no segments the arrow points north, 0°.
        if (segments.isEmpty()) return 0;
        
        TrackSegment last = segments.get(segments.size() - 1);
        double dx = last.endX - last.startX;
        double dz = last.endZ - last.startZ;
        
        // Calculate angle using atan2(dx, -dz) because Z increases south but we want 0° = north
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // For example, moving toward −Z (dx 0, dz −1) gives atan2(0, 1) = 0°, moving toward +X
        // gives 90°, and moving toward +Z gives 180°.
        return angle;
    }
    
    /**
     * Get the arrow position (at the tip of the last segment).
     */
    public double[] getArrowTipPosition() {
        // With no segments this returns the point 0.5, 0.5 rather than null, so callers always
        // receive two elements.
        if (segments.isEmpty()) return new double[]{0.5, 0.5};
        
        TrackSegment last = segments.get(segments.size() - 1);
        return new double[]{last.endX, last.endZ};
    }
}
