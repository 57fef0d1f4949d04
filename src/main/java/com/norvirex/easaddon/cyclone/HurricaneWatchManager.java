package com.norvirex.easaddon.cyclone;

import com.norvirex.easaddon.ForecastTrackManager;
import com.norvirex.easaddon.ForecastTrackPolygon;
import com.norvirex.easaddon.util.LogHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Manages hurricane watch logic based on forecast tracks.
 * Determines when to issue watches and tracks active watches.
 */
public class HurricaneWatchManager {
    
    private static HurricaneWatchManager instance;
    
    /** Active forecast tracks for all storms */
    private final Map<Long, ForecastTrack> activeTracks = new ConcurrentHashMap<>();
    
    /** Active watches being displayed */
    private final Map<Long, WatchStatus> watchStatuses = new ConcurrentHashMap<>();
    
    /** Watch prediction time window in milliseconds (5 minutes) */
    public static final long WATCH_PREDICTION_TIME_MS = 5 * 60 * 1000L;
    
    /** Cooldown between watches for the same storm */
    public static final long WATCH_COOLDOWN_MS = 5 * 60 * 1000L;
    
    /** Minimum windspeed for tropical storm warning (MPH) */
    public static final int TROPICAL_STORM_MIN_WINDSPEED = 39;
    
    /** Minimum windspeed for hurricane warning (MPH, Category 1) */
    public static final int HURRICANE_MIN_WINDSPEED = 74;
    
    /**
     * Status of an active watch for a storm.
     */
    public static class WatchStatus {
        public final long stormId;
        public final String stormName;
        public final int category;
        public final long issuedTime;
        public final long estimatedArrivalMs;
        public final boolean isHurricaneWatch;
        public final boolean isTropicalStormWatch;
        
        public WatchStatus(long stormId, String stormName, int category, long issuedTime, 
                          long estimatedArrivalMs, boolean isHurricaneWatch, boolean isTropicalStormWatch) {
            this.stormId = stormId;
            this.stormName = stormName;
            this.category = category;
            this.issuedTime = issuedTime;
            this.estimatedArrivalMs = estimatedArrivalMs;
            this.isHurricaneWatch = isHurricaneWatch;
            this.isTropicalStormWatch = isTropicalStormWatch;
        }
        
        public boolean isExpired() {
            // A watch lasts WATCH_COOLDOWN_MS from issue, 5 minutes, whatever its estimated
            // arrival.
            return System.currentTimeMillis() > issuedTime + WATCH_COOLDOWN_MS;
        }
    }
    
    /**
     * Result of checking if a watch should be issued.
     */
    public static class WatchResult {
        public final boolean shouldIssueWatch;
        public final boolean isHurricaneWatch;
        public final boolean isTropicalStormWatch;
        public final String stormName;
        public final int category;
        public final int windspeed;
        public final long estimatedArrivalMs;
        public final String direction;
        public final int movementSpeedMPH;
        public final ForecastTrack track;
        
        public WatchResult(boolean shouldIssueWatch, boolean isHurricaneWatch, boolean isTropicalStormWatch,
                          String stormName, int category, int windspeed, long estimatedArrivalMs,
                          String direction, int movementSpeedMPH, ForecastTrack track) {
            this.shouldIssueWatch = shouldIssueWatch;
            this.isHurricaneWatch = isHurricaneWatch;
            this.isTropicalStormWatch = isTropicalStormWatch;
            this.stormName = stormName;
            this.category = category;
            this.windspeed = windspeed;
            this.estimatedArrivalMs = estimatedArrivalMs;
            this.direction = direction;
            this.movementSpeedMPH = movementSpeedMPH;
            this.track = track;
        }
        
        public static WatchResult noWatch() {
            return new WatchResult(false, false, false, null, 0, 0, 0, null, 0, null);
        }
    }
    
    private HurricaneWatchManager() {
    }
    
    public static HurricaneWatchManager getInstance() {
        if (instance == null) {
            instance = new HurricaneWatchManager();
        }
        return instance;
    }
    
    /**
     * Checks if a hurricane watch should be issued for a location.
     * Creates a forecast track and checks if it will affect the location within the prediction window.
     *
     * @param stormId Storm ID
     * @param stormPos Current storm position
     * @param velocity Storm velocity
     * @param width Storm width
     * @param windspeed Storm windspeed in MPH
     * @param stormName Storm name
     * @param easPos EAS position
     * @return WatchResult indicating whether a watch should be issued
     */
    public WatchResult checkForWatch(long stormId, Vec3 stormPos, Vec3 velocity, float width,
                                      int windspeed, String stormName, BlockPos easPos) {
        // Check if windspeed is high enough for a tropical storm watch
        if (windspeed < TROPICAL_STORM_MIN_WINDSPEED) {
            return WatchResult.noWatch();
        }
        
        // Check cooldown
        if (ForecastTrackManager.hasRecentWatch(stormId, WATCH_COOLDOWN_MS)) {
            return WatchResult.noWatch();
        }
        
        // Check if EAS is already in the storm band
        double easX = easPos.getX() + 0.5;
        double easZ = easPos.getZ() + 0.5;
        double currentDistance = Math.sqrt((stormPos.x - easX) * (stormPos.x - easX) + 
                                          (stormPos.z - easZ) * (stormPos.z - easZ));
        float stormRadius = width / 2f;
        
        // A storm already covering the EAS gets no watch; only approaching storms qualify.
        if (currentDistance <= stormRadius) {
            return WatchResult.noWatch();
        }
        
        // Create forecast track
        int category = HurricaneWarningZone.calculateCategory(windspeed);
        boolean isHurricane = windspeed >= HURRICANE_MIN_WINDSPEED;
        
        ForecastTrack track = ForecastTrack.createFromStorm(stormId, stormName, stormPos, velocity,
                width, windspeed, category, true);
        
        // Store the track
        activeTracks.put(stormId, track);
        
        // Check if track will affect EAS within the prediction window
        if (!track.willAffectLocation(easX, easZ)) {
            return WatchResult.noWatch();
        }
        
        // Get estimated arrival time
        long estimatedArrival = track.getEstimatedArrivalTime(easX, easZ);
        
        // Verify arrival is within the prediction window
        if (estimatedArrival < 0 || estimatedArrival > WATCH_PREDICTION_TIME_MS) {
            return WatchResult.noWatch();
        }
        
        // Issue watch
        String direction = getDirectionString(velocity);
        int movementSpeed = getMovementSpeedMPH(velocity);
        
        WatchStatus status = new WatchStatus(stormId, stormName, category, System.currentTimeMillis(),
                estimatedArrival, isHurricane, !isHurricane);
        
        watchStatuses.put(stormId, status);
        // The cooldown check above queries ForecastTrackManager, not watchStatuses, so skipping
        // this call would let the next check issue again.
        ForecastTrackManager.markWatchIssued(stormId);
        
        LogHelper.info("Hurricane watch issued for {} (ID: {}) - ETA: {} minutes", 
                      stormName, stormId, estimatedArrival / 60000);
        
        return new WatchResult(true, isHurricane, !isHurricane, stormName, category, 
                              windspeed, estimatedArrival, direction, movementSpeed, track);
    }
    
    /**
     * Creates a radar track polygon from a forecast track.
     *
     * @param track The forecast track
     * @param radarCenter Radar center position
     * @param radarDisplayRange Display range
     * @return ForecastTrackPolygon for rendering
     */
    public ForecastTrackPolygon createRadarTrackPolygon(ForecastTrack track, BlockPos radarCenter, 
                                                         double radarDisplayRange) {
        List<ForecastTrackPolygon.TrackSegment> segments = new ArrayList<>();
        
        // A track with fewer than two points produces no segments; size() - 1 is then 0 or -1.
        for (int i = 0; i < track.points.size() - 1; i++) {
            ForecastTrack.TrackPoint p1 = track.points.get(i);
            ForecastTrack.TrackPoint p2 = track.points.get(i + 1);
            
            // Convert world coordinates to normalized radar coordinates
            double x1 = 0.5 + (p1.x - radarCenter.getX() - 0.5) / (radarDisplayRange * 2);
            double z1 = 0.5 + (p1.z - radarCenter.getZ() - 0.5) / (radarDisplayRange * 2);
            double x2 = 0.5 + (p2.x - radarCenter.getX() - 0.5) / (radarDisplayRange * 2);
            double z2 = 0.5 + (p2.z - radarCenter.getZ() - 0.5) / (radarDisplayRange * 2);
            
            // Each segment is labelled with its end point's offset, truncated to whole minutes.
            int timeOffsetMinutes = (int)(p2.timeOffsetMs / 60000);
            
            segments.add(new ForecastTrackPolygon.TrackSegment(x1, z1, x2, z2, timeOffsetMinutes));
        }
        
        // Storm radius normalized to radar coordinates
        float radiusNormalized = (float)(track.stormRadius / (radarDisplayRange * 2));
        
        return new ForecastTrackPolygon(track.stormId, segments, track.isWatch, track.category, radiusNormalized);
    }
    
    /**
     * Gets the active forecast track for a storm.
     */
    public ForecastTrack getActiveTrack(long stormId) {
        return activeTracks.get(stormId);
    }
    
    /**
     * Gets the watch status for a storm.
     */
    public WatchStatus getWatchStatus(long stormId) {
        return watchStatuses.get(stormId);
    }
    
    /**
     * Clears expired watches.
     */
    public void clearExpiredWatches() {
        // Watches and tracks are pruned separately, each by its own isExpired, so one may outlive
        // the other.
        watchStatuses.entrySet().removeIf(entry -> entry.getValue().isExpired());
        activeTracks.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * Clears a specific storm's watch.
     */
    public void clearWatch(long stormId) {
        watchStatuses.remove(stormId);
        activeTracks.remove(stormId);
        // Clearing the history too removes the cooldown, so the next check for this storm can
        // issue a watch at once.
        ForecastTrackManager.clearWatchHistory(stormId);
    }
    
    /**
     * Gets all active watches.
     */
    public Collection<WatchStatus> getActiveWatches() {
        // Prunes before copying; callers get a snapshot that later updates do not change.
        clearExpiredWatches();
        return new ArrayList<>(watchStatuses.values());
    }
    
    private String getDirectionString(Vec3 velocity) {
        if (velocity == null) {
            return "---";
        }
        
        double dx = velocity.x;
        double dz = velocity.z;
        
        // Uses the same bearing convention as HurricaneWarningZone: 0 toward -Z, clockwise.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        angle = (angle + 360) % 360;
        
        String[] directions = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", 
                               "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        
        // Adding 11.25 centres each 22.5-degree sector on its label, and % 16 wraps the top sliver
        // back to N. For example, 350 gives 361.25 / 22.5 = 16, which becomes 0, "N".
        int index = (int)((angle + 11.25) / 22.5) % 16;
        return directions[index];
    }
    
    private int getMovementSpeedMPH(Vec3 velocity) {
        if (velocity == null) {
            return 0;
        }
        
        // Velocity is in blocks per tick. At 20 ticks a second and 2.23694 mph per m/s, 0.5
        // blocks/tick gives 10 blocks/s, 22.37 mph, and after dividing by 6, 3.
        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        double minecraftTicksPerSecond = 20.0;
        double blocksPerSecond = horizontalSpeed * minecraftTicksPerSecond;
        double milesPerHour = blocksPerSecond * 2.23694;
        double scaledMilesPerHour = milesPerHour / 6.0;
        
        // The cast truncates toward zero, so anything under 6 blocks/s of true mph reports 0 or
        // less than 1.
        return (int)scaledMilesPerHour;
    }
}
