/*
 * Holds a straight-line path projection for one storm and answers distance and timing questions
 * about it. `createFromStorm` turns a position and a per-tick velocity into six sample points, one
 * each minute from 0 to 5 minutes ahead. Its radius is half the storm width, and a track expires
 * five minutes after creation. `getPredictedPosition` interpolates between the samples.
 * `willAffectLocation` and `getMinDistanceToPoint` measure a target against the polyline, using
 * `pointToSegmentDistance`. `getEstimatedArrivalTime` finds when the storm first comes within the
 * radius of a target.
 */
package com.norvirex.easaddon.cyclone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Represents a forecasted track line for a storm
 */
public class ForecastTrack {
    public final long stormId;
    public final List<TrackPoint> points;
    public final int category;
    public final String stormName;
    public final float stormRadius;
    public final long createdTime;
    public final long expirationTime;
    public final boolean isWatch;

    public static class TrackPoint {
        public final double x, z;
        public final long timeOffsetMs; // milliseconds from now
        public final int predictedWindspeed;

        public TrackPoint(double x, double z, long timeOffsetMs, int predictedWindspeed) {
            this.x = x;
            this.z = z;
            this.timeOffsetMs = timeOffsetMs;
            this.predictedWindspeed = predictedWindspeed;
        }
    }

    public ForecastTrack(long stormId, String stormName, int category, float stormRadius,
                         List<TrackPoint> points, boolean isWatch) {
        this.stormId = stormId;
        this.stormName = stormName;
        this.category = category;
        this.stormRadius = stormRadius;
        // The list is copied, so later changes to the caller's list do not alter the track; the
        // TrackPoint objects themselves are shared.
        this.points = new ArrayList<>(points);
        this.isWatch = isWatch;
        this.createdTime = System.currentTimeMillis();

        // Tracks expire 300,000 ms, or five minutes, after construction, the same span covered by
        // createFromStorm's points.
        this.expirationTime = createdTime + (5 * 60 * 1000);
    }


    public boolean isExpired() {
        return System.currentTimeMillis() > expirationTime;
    }


    public static ForecastTrack createFromStorm(long stormId, String stormName, Vec3 currentPos,
                                               Vec3 velocity, float width, int windspeed, int category, boolean isWatch) {
        List<TrackPoint> points = new ArrayList<>();

        // Calculate movement per second (velocity is per tick at 20 TPS)
        double vx = velocity.x * 20 / 6.0;
        // The per-tick velocity is multiplied by 20 ticks and divided by 6; getMovementSpeedMPH in
        // HurricaneData uses the same scaling.
        double vz = velocity.z * 20 / 6.0;


        // The point at offset 0 is the storm's current position.
        points.add(new TrackPoint(currentPos.x, currentPos.z, 0, windspeed));


        // Adds points at 60,000 through 300,000 ms. Each reuses the current windspeed, so
        // predictedWindspeed is constant along the track.
        for (int minutes = 1; minutes <= 5; minutes++) {
            long timeMs = minutes * 60 * 1000;
            double futureX = currentPos.x + (vx * minutes * 60); // 60 seconds per minute
            double futureZ = currentPos.z + (vz * minutes * 60);

            points.add(new TrackPoint(futureX, futureZ, timeMs, windspeed));
        }

        return new ForecastTrack(stormId, stormName, category, width / 2, points, isWatch);
    }


    /**
     * Linearly interpolates x and z between the two points whose offsets bracket the request; y is
     * always 0. For example, 90,000 ms lies between the 60,000 and 120,000 points, giving t = 0.5.
     * An empty track returns null, and any offset outside the covered range returns the last
     * point.
     */
    public Vec3 getPredictedPosition(long timeOffsetMs) {
        if (points.isEmpty()) return null;
        if (points.size() == 1) return new Vec3(points.get(0).x, 0, points.get(0).z);


        for (int i = 0; i < points.size() - 1; i++) {
            TrackPoint p1 = points.get(i);
            TrackPoint p2 = points.get(i + 1);

            if (timeOffsetMs >= p1.timeOffsetMs && timeOffsetMs <= p2.timeOffsetMs) {
                double t = (double)(timeOffsetMs - p1.timeOffsetMs) / (p2.timeOffsetMs - p1.timeOffsetMs);
                double x = p1.x + (p2.x - p1.x) * t;
                double z = p1.z + (p2.z - p1.z) * t;
                return new Vec3(x, 0, z);
            }
        }


        TrackPoint last = points.get(points.size() - 1);
        return new Vec3(last.x, 0, last.z);
    }


    /**
     * Gives the shortest distance from the target to the polyline. A single point gives a plain
     * point distance, and an empty track gives Double.MAX_VALUE.
     */
    public double getMinDistanceToPoint(double targetX, double targetZ) {
        double minDistance = Double.MAX_VALUE;

        if (points.size() == 1) {
            TrackPoint p = points.get(0);
            return Math.sqrt((targetX - p.x) * (targetX - p.x) + (targetZ - p.z) * (targetZ - p.z));
        }


        for (int i = 0; i < points.size() - 1; i++) {
            TrackPoint p1 = points.get(i);
            TrackPoint p2 = points.get(i + 1);


            double dist = pointToSegmentDistance(targetX, targetZ, p1.x, p1.z, p2.x, p2.z);
            minDistance = Math.min(minDistance, dist);
        }

        return minDistance;
    }


    private double pointToSegmentDistance(double px, double pz, double x1, double z1, double x2, double z2) {
        double dx = x2 - x1;
        double dz = z2 - z1;

        double lengthSq = dx * dx + dz * dz;
        if (lengthSq == 0) {

            return Math.sqrt((px - x1) * (px - x1) + (pz - z1) * (pz - z1));
        }

        // Projects the target onto the segment and clamps t to [0, 1]. For a segment from (0,0) to
        // (10,0), a target at (5,3) gives t = 0.5 and distance 3; a target at (-4,3) clamps to t =
        // 0 and gives distance 5.
        double t = Math.max(0, Math.min(1, ((px - x1) * dx + (pz - z1) * dz) / lengthSq));
        double projX = x1 + t * dx;
        double projZ = z1 + t * dz;

        return Math.sqrt((px - projX) * (px - projX) + (pz - projZ) * (pz - projZ));
    }


    /**
     * The sample-point loop exits early on a hit. The segment check after it also catches a storm
     * that passes within the radius between two samples.
     */
    public boolean willAffectLocation(double targetX, double targetZ) {
        // Check if any predicted point is within storm radius
        for (TrackPoint point : points) {
            double dist = Math.sqrt((targetX - point.x) * (targetX - point.x) +
                                  (targetZ - point.z) * (targetZ - point.z));
            if (dist <= stormRadius) {
                return true;
            }
        }


        double minDist = getMinDistanceToPoint(targetX, targetZ);
        return minDist <= stormRadius;
    }


    /**
     * Returns the offset in ms at which the target first comes within the radius, or -1 when the
     * track has fewer than two points or no sample point is within range.
     */
    public long getEstimatedArrivalTime(double targetX, double targetZ) {
        if (points.size() < 2) {
            return -1;
        }


        for (int i = 0; i < points.size() - 1; i++) {
            TrackPoint p1 = points.get(i);
            TrackPoint p2 = points.get(i + 1);


            double dist1 = Math.sqrt((targetX - p1.x) * (targetX - p1.x) + (targetZ - p1.z) * (targetZ - p1.z));
            double dist2 = Math.sqrt((targetX - p2.x) * (targetX - p2.x) + (targetZ - p2.z) * (targetZ - p2.z));

            if (dist1 <= stormRadius) {
                return p1.timeOffsetMs;
            }

            if (dist1 > stormRadius && dist2 <= stormRadius) {
                // storm enters radius between these points
                double t = (dist1 - stormRadius) / (dist1 - dist2);
                return (long)(p1.timeOffsetMs + (p2.timeOffsetMs - p1.timeOffsetMs) * t);
            }
        }

        return -1;
    }
}
