package com.norvirex.easaddon.tornado;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * One tornado seen on the client: the storm it came from and the path it drew while on the ground.
 * ClientTornadoPersistence records and saves it; the survey code turns its path into damage.
 */
public class TornadoData {
    private final long id;
    private final long stormId;
    private final List<PositionRecord> positionHistory = new ArrayList<>();
    private int maxWindspeed;
    private float maxWidth;
    private long firstSeenTime;
    private long lastSeenTime;
    /**
     * True while the tornado is on the ground; cleared once it lifts or its storm dies.
     */
    private boolean active = true;

    public static class PositionRecord {
        public final Vec3 position;
        public final long timestamp;
        public final int windspeed;
        public final float width;

        public PositionRecord(Vec3 position, long timestamp, int windspeed, float width) {
            this.position = position;
            this.timestamp = timestamp;
            this.windspeed = windspeed;
            this.width = width;
        }
    }

    public TornadoData(long id, long stormId) {
        this.id = id;
        this.stormId = stormId;
        this.firstSeenTime = System.currentTimeMillis();
        this.lastSeenTime = this.firstSeenTime;
    }

    /**
     * Appends a path point and grows the maxima; the last-seen time follows the point's timestamp.
     */
    public void addPositionRecord(PositionRecord record) {
        positionHistory.add(record);
        lastSeenTime = record.timestamp;
        maxWindspeed = Math.max(maxWindspeed, record.windspeed);
        maxWidth = Math.max(maxWidth, record.width);
    }

    /**
     * Sum of horizontal distances between consecutive points; fewer than two points gives 0.
     */
    public double getPathLength() {
        double length = 0;
        for (int i = 1; i < positionHistory.size(); i++) {
            Vec3 a = positionHistory.get(i - 1).position, b = positionHistory.get(i).position;
            length += Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.z - a.z) * (b.z - a.z));
        }
        return length;
    }

    public long getId() { return id; }
    public long getStormId() { return stormId; }
    /**
     * Returns a copy; changes to it do not reach this tornado.
     */
    public List<PositionRecord> getPositionHistory() { return new ArrayList<>(positionHistory); }
    public int getMaxWindspeed() { return maxWindspeed; }
    public float getMaxWidth() { return maxWidth; }
    public long getFirstSeenTime() { return firstSeenTime; }
    public long getLastSeenTime() { return lastSeenTime; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("stormId", stormId);
        obj.addProperty("firstSeen", firstSeenTime);
        obj.addProperty("lastSeen", lastSeenTime);
        JsonArray path = new JsonArray();
        for (PositionRecord r : positionHistory) {
            JsonObject p = new JsonObject();
            p.addProperty("x", r.position.x);
            p.addProperty("y", r.position.y);
            p.addProperty("z", r.position.z);
            p.addProperty("time", r.timestamp);
            p.addProperty("windspeed", r.windspeed);
            p.addProperty("width", r.width);
            path.add(p);
        }
        obj.add("path", path);
        return obj;
    }

    /**
     * Maxima are rebuilt from the path points; the stored first/last seen times are kept as saved.
     */
    public static TornadoData fromJson(JsonObject obj) {
        TornadoData data = new TornadoData(obj.get("id").getAsLong(), obj.has("stormId") ? obj.get("stormId").getAsLong() : 0);
        if (obj.has("path")) {
            for (JsonElement e : obj.getAsJsonArray("path")) {
                JsonObject p = e.getAsJsonObject();
                data.addPositionRecord(new PositionRecord(
                        new Vec3(p.get("x").getAsDouble(), p.get("y").getAsDouble(), p.get("z").getAsDouble()),
                        p.get("time").getAsLong(), p.get("windspeed").getAsInt(), p.get("width").getAsFloat()));
            }
        }
        if (obj.has("firstSeen")) data.firstSeenTime = obj.get("firstSeen").getAsLong();
        if (obj.has("lastSeen")) data.lastSeenTime = obj.get("lastSeen").getAsLong();
        // A saved tornado belongs to an earlier session, so it can no longer be on the ground.
        data.active = false;
        return data;
    }
}
