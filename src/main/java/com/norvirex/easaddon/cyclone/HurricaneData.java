/*
 * Accumulates the observed state of one storm over time. `updateData` overwrites the current
 * readings and raises the recorded maximums. It appends to a throttled position history at most
 * once every 10 seconds. `markInactive` closes the history with a final zero-intensity record. The
 * derived getters turn the current windspeed and velocity into a category label, an eight-way
 * compass direction and a speed in mph, and `getTotalPathLength` sums the distance along the
 * history.
 */
package com.norvirex.easaddon.cyclone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Represents tracked data for a single hurricane/storm
 */
public class HurricaneData {
    private final long id;
    private String name;
    private boolean active;
    private int maxWindspeed;
    private int currentWindspeed;
    private float maxWidth;
    private float currentWidth;
    private int stage;
    private long firstSeenTime;
    private long lastSeenTime;
    private Vec3 currentPosition;
    private Vec3 velocity;
    private final List<PositionRecord> positionHistory = new ArrayList<>();
    /**
     * Starts at 0, so the first updateData call always adds a history record.
     */
    private long lastPositionRecordTime = 0;
    private boolean pinned = false;

    public static class PositionRecord {
        public final Vec3 position;
        public final long timestamp;
        public final int windspeed;
        public final float width;
        public final Vec3 velocity;

        public PositionRecord(Vec3 position, long timestamp, int windspeed, float width, Vec3 velocity) {
            this.position = position;
            this.timestamp = timestamp;
            this.windspeed = windspeed;
            this.width = width;
            this.velocity = velocity;
        }
    }

    public HurricaneData(long id) {
        this.id = id;
        this.active = true;
        this.maxWindspeed = 0;
        this.currentWindspeed = 0;
        this.maxWidth = 0;
        this.currentWidth = 0;
        this.stage = 0;
        this.firstSeenTime = System.currentTimeMillis();
        this.lastSeenTime = this.firstSeenTime;
        this.name = null;
    }

    public void updateData(int windspeed, float width, int stage, Vec3 position, Vec3 velocity) {
        this.lastSeenTime = System.currentTimeMillis();
        this.currentPosition = position;
        this.currentWindspeed = windspeed;
        this.currentWidth = width;
        this.stage = stage;
        this.velocity = velocity;


        // History is throttled to one record per 10,000 ms; updates in between refresh the current
        // fields only.
        if (System.currentTimeMillis() - lastPositionRecordTime >= 10000) {
            positionHistory.add(new PositionRecord(position, System.currentTimeMillis(), windspeed, width, velocity));
            lastPositionRecordTime = System.currentTimeMillis();
        }


        // The maximums only ever rise through updateData; only the setters can lower them.
        if (windspeed > this.maxWindspeed) {
            this.maxWindspeed = windspeed;
        }


        if (width > this.maxWidth) {
            this.maxWidth = width;
        }
    }

    public void markInactive() {
        this.active = false;
        // Appends a closing record with windspeed 0, width 0 and zero velocity, unless no position
        // was ever seen or the last record is less than 5 s old.
        if (currentPosition != null && (positionHistory.isEmpty() ||
            System.currentTimeMillis() - positionHistory.get(positionHistory.size() - 1).timestamp > 5000)) {
            positionHistory.add(new PositionRecord(currentPosition, System.currentTimeMillis(), 0, 0, Vec3.ZERO));
        }
    }

    /**
     * Uses Saffir-Simpson thresholds in mph on the current windspeed; for example, 120 falls to
     * "Cat 3" and 38 to "TD".
     */
    public String getCategory() {
        if (currentWindspeed >= 157) return "Cat 5";
        if (currentWindspeed >= 130) return "Cat 4";
        if (currentWindspeed >= 111) return "Cat 3";
        if (currentWindspeed >= 96) return "Cat 2";
        if (currentWindspeed >= 74) return "Cat 1";
        if (currentWindspeed >= 39) return "TS";
        return "TD";
    }

    public String getDirectionString() {
        if (velocity == null) return "---";

        double dx = velocity.x;
        double dz = velocity.z;
        // Swapping the arguments and negating z measures the angle clockwise from -z, which counts
        // as north. Velocity (1,0,0) gives 90° and "E"; (0,0,1) gives 180° and "S".
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        angle = (angle + 360) % 360;
        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Adding 22.5 centers each 45° sector; for example, 350° gives 372.5 / 45 = 8, and % 8
        // wraps it to "N".
        int index = (int)((angle + 22.5) / 45.0) % 8;

        return directions[index];
    }


    public int getMovementSpeedMPH() {
        if (velocity == null) return 0;
        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Scales the per-tick speed the same way as ForecastTrack, then converts m/s to mph with
        // 2.23694, truncating. For example, 0.3 blocks/tick gives 0.3 * 20 * 2.23694 / 6 ≈ 2.24,
        // shown as 2.
        return (int)(horizontalSpeed * 20 * 2.23694 / 6);
    }

    /**
     * Sums the 3D distances between consecutive records, including any closing record; fewer than
     * two records give 0.
     */
    public double getTotalPathLength() {
        double totalLength = 0;
        for (int i = 1; i < positionHistory.size(); i++) {
            Vec3 prev = positionHistory.get(i - 1).position;
            Vec3 curr = positionHistory.get(i).position;
            totalLength += prev.distanceTo(curr);
        }
        return totalLength;
    }


    public long getId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public int getMaxWindspeed() { return maxWindspeed; }
    public void setMaxWindspeed(int maxWindspeed) { this.maxWindspeed = maxWindspeed; }
    public int getCurrentWindspeed() { return currentWindspeed; }
    public void setCurrentWindspeed(int windspeed) { this.currentWindspeed = windspeed; }
    public float getMaxWidth() { return maxWidth; }
    public void setMaxWidth(float maxWidth) { this.maxWidth = maxWidth; }
    public float getCurrentWidth() { return currentWidth; }
    public void setCurrentWidth(float width) { this.currentWidth = width; }
    public int getStage() { return stage; }
    public void setStage(int stage) { this.stage = stage; }
    public long getFirstSeenTime() { return firstSeenTime; }
    public void setFirstSeenTime(long time) { this.firstSeenTime = time; }
    public long getLastSeenTime() { return lastSeenTime; }
    public void setLastSeenTime(long time) { this.lastSeenTime = time; }
    public Vec3 getCurrentPosition() { return currentPosition; }
    public void setCurrentPosition(Vec3 pos) { this.currentPosition = pos; }
    public Vec3 getVelocity() { return velocity; }
    public void setVelocity(Vec3 vel) { this.velocity = vel; }
    /**
     * Returns a new list each call, so callers cannot add to or remove from the history through
     * it.
     */
    public List<PositionRecord> getPositionHistory() { return new ArrayList<>(positionHistory); }
    /**
     * Appends directly, without the 10-second throttle used by updateData.
     */
    public void addPositionRecord(PositionRecord record) { positionHistory.add(record); }
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
}
