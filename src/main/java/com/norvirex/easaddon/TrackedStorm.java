package com.norvirex.easaddon;

import net.minecraft.world.phys.Vec3;

/**
 * Represents a tracked storm, holding its current state
 * plus additional warning and spotter tracking data.
 */
public class TrackedStorm {
    // Unique storm identifier
    private final long id;
    
    // Core storm data
    private int stormType;          // 0=supercell, 1=squall line, 2=tropical cyclone
    private int stage;              // Current intensity stage
    private int maxStage;           // Maximum stage this storm can reach
    private int energy;             // Current energy level
    private int windspeed;          // Instantaneous windspeed in mph
    private int maxWindspeed;       // Maximum windspeed
    private int warningWindspeed;   // Windspeed at time of warning dispatch
    
    private float width;            // Storm width in blocks
    private Vec3 position;          // Storm center position
    private Vec3 velocity;          // Movement velocity
    private int tornadoOnGroundTicks; // Ticks the tornado has been on ground
    private boolean isDying;        // True if storm is dissipating
    private float occlusion;        // Cycling factor/occlusion
    
    // Warning tracking data
    private WarningLevel currentWarningLevel = WarningLevel.NONE;
    private WarningLevel previousWarningLevel = WarningLevel.NONE;
    private long lastWarningTime = 0;
    private long lastUpdateTime = 0;
    private boolean hasBeenWarned = false;
    private String dimensionKey = null;
    
    // Spotter confirmation flags
    private boolean spotterConfirmed = false;
    private boolean spotterReportedHail = false;
    private boolean spotterReportedWind = false;
    private int hailSizeReported = 0;       // 0=none, 1=quarter, 2=golf ball, 3=tennis ball, 4=baseball, 5=grapefruit
    private int windGustReported = 0;       // Reported wind gust in mph
    
    // Time this storm was first seen
    private long firstSeenTime = 0;
    
    public TrackedStorm(long id) {
        this.id = id;
        // Starting from zero vectors keeps the direction and speed methods free of nulls before
        // the first update, and a stationary storm reads as "north" at 0 mph.
        this.position = Vec3.ZERO;
        this.velocity = Vec3.ZERO;
        // This is wall-clock milliseconds, not game ticks.
        this.firstSeenTime = System.currentTimeMillis();
    }
    
    // ==================== Getters ====================
    
    public long getId() { return id; }
    public int getStormType() { return stormType; }
    public int getStage() { return stage; }
    public int getMaxStage() { return maxStage; }
    public int getEnergy() { return energy; }
    public int getWindspeed() { return windspeed; }
    public int getMaxWindspeed() { return maxWindspeed; }
    /**
     * Falls back to the live windspeed when no value was frozen (0) at warning dispatch.
     */
    public int getWarningWindspeed() { return warningWindspeed > 0 ? warningWindspeed : windspeed; }
    public int getWarningWindspeedRaw() { return warningWindspeed; }
    public void setWarningWindspeed(int warningWindspeed) { this.warningWindspeed = warningWindspeed; }
    public float getWidth() { return width; }
    public Vec3 getPosition() { return position; }
    public Vec3 getVelocity() { return velocity; }
    public int getTornadoOnGroundTicks() { return tornadoOnGroundTicks; }
    public boolean isDying() { return isDying; }
    public float getOcclusion() { return occlusion; }
    
    public WarningLevel getCurrentWarningLevel() { return currentWarningLevel; }
    public WarningLevel getPreviousWarningLevel() { return previousWarningLevel; }
    public long getLastWarningTime() { return lastWarningTime; }
    public long getLastUpdateTime() { return lastUpdateTime; }
    public boolean hasBeenWarned() { return hasBeenWarned; }
    public String getDimensionKey() { return dimensionKey; }
    
    // ==================== Setters ====================
    
    public void setStormType(int stormType) { this.stormType = stormType; }
    public void setStage(int stage) { this.stage = stage; }
    public void setMaxStage(int maxStage) { this.maxStage = maxStage; }
    public void setEnergy(int energy) { this.energy = energy; }
    public void setWindspeed(int windspeed) { this.windspeed = windspeed; }
    public void setMaxWindspeed(int maxWindspeed) { this.maxWindspeed = maxWindspeed; }
    public void setWidth(float width) { this.width = width; }
    public void setPosition(Vec3 position) { this.position = position; }
    public void setVelocity(Vec3 velocity) { this.velocity = velocity; }
    public void setTornadoOnGroundTicks(int ticks) { this.tornadoOnGroundTicks = ticks; }
    public void setDying(boolean dying) { this.isDying = dying; }
    public void setOcclusion(float occlusion) { this.occlusion = occlusion; }
    
    public void setCurrentWarningLevel(WarningLevel level) {
        WarningLevel prev = this.currentWarningLevel;
        // The previous level is overwritten on every call, even when the level does not change, so
        // hasWarningUpgraded only compares against the level set immediately before.
        this.previousWarningLevel = prev;
        this.currentWarningLevel = level;
        
        // Capture windspeed at warning dispatch
        // This freezes the windspeed value so it doesn't change after warning
        if (level != null && level != WarningLevel.NONE) {
            boolean isNewWarning = prev == null || prev == WarningLevel.NONE;
            boolean isUpgrade = prev != null && level.isHigherThan(prev);
            
            // A downgrade, or setting the same level again, keeps the windspeed frozen at the
            // earlier dispatch.
            if (isNewWarning || isUpgrade) {
                this.warningWindspeed = this.windspeed;
            }
        } else {
            // Clearing the warning, whether to NONE or null, drops the frozen value, so
            // getWarningWindspeed returns the live windspeed again.
            this.warningWindspeed = 0;
        }
    }
    
    public void setLastWarningTime(long time) { 
        this.lastWarningTime = time;
        // Once set, hasBeenWarned is never reset by this class.
        this.hasBeenWarned = true;
    }
    public void setLastUpdateTime(long time) { this.lastUpdateTime = time; }
    public void setDimensionKey(String key) { this.dimensionKey = key; }
    
    // Spotter confirmation accessors
    public boolean isSpotterConfirmed() { return spotterConfirmed; }
    public void setSpotterConfirmed(boolean confirmed) { this.spotterConfirmed = confirmed; }
    
    public boolean isSpotterReportedHail() { return spotterReportedHail; }
    public void setSpotterReportedHail(boolean reported) { this.spotterReportedHail = reported; }
    
    public boolean isSpotterReportedWind() { return spotterReportedWind; }
    public void setSpotterReportedWind(boolean reported) { this.spotterReportedWind = reported; }
    
    public int getHailSizeReported() { return hailSizeReported; }
    public void setHailSizeReported(int size) { 
        this.hailSizeReported = size; 
        // A size of 0 stores no size but leaves an earlier reported flag set.
        if (size > 0) this.spotterReportedHail = true;
    }
    
    public int getWindGustReported() { return windGustReported; }
    public void setWindGustReported(int gust) { 
        this.windGustReported = gust; 
        // A gust of 0 clears the stored value but leaves the reported flag set.
        if (gust > 0) this.spotterReportedWind = true;
    }
    
    public long getFirstSeenTime() { return firstSeenTime; }
    public void setFirstSeenTime(long firstSeenTime) { this.firstSeenTime = firstSeenTime; }
    
    // ==================== Computed Properties ====================
    
    /** Check if this is a supercell (type 0) */
    public boolean isSupercell() { return stormType == 0; }
    
    /** Check if this is a squall line (type 1) */
    public boolean isSquallLine() { return stormType == 1; }
    
    /** Check if this is a tropical cyclone (type 2) */
    public boolean isCyclone() { return stormType == 2; }
    
    /** 
     * Check if this storm has a tornado on the ground.
     * Only supercells at stage 3+ with an active tornado on ground qualify.
     */
    public boolean hasTornadoOnGround() {
        // Ground ticks alone are not enough; squall lines, cyclones and supercells below stage 3
        // never count.
        return stormType == 0 && stage >= 3 && tornadoOnGroundTicks > 0;
    }
    
    /**
     * Check if this storm is capable of producing a tornado.
     * True for supercells with a max stage of 3+ regardless of current tornado state.
     */
    public boolean canProduceTornado() {
        return stormType == 0 && maxStage >= 3;
    }
    
    /** 
     * Check if this storm has upgraded warning status since last check.
     */
    public boolean hasWarningUpgraded() {
        // Only true if current > previous
        return currentWarningLevel.isHigherThan(previousWarningLevel);
    }
    
    /**
     * Check if this is a long-track tornado (>30 seconds on ground).
     */
    public boolean isLongTrack() {
        // tornadoOnGroundTicks is in tick units (20 ticks = 1 second)
        return tornadoOnGroundTicks > 600; // 30 seconds
    }
    
    /**
     * Check if this is a wide tornado (>100 blocks wide).
     */
    public boolean isWideTornado() {
        return width > 100.0f;
    }
    
    /**
     * Check if this is an extremely wide tornado (>200 blocks wide).
     */
    public boolean isExtremelyWideTornado() {
        return width > 200.0f;
    }
    
    /**
     * Check if this storm is cycling (high occlusion).
     */
    public boolean isCycling() {
        return occlusion > 0.7f;
    }
    
    /**
     * Check if storm is at or near peak intensity.
     */
    public boolean isNearPeakIntensity() {
        // For example, with a maximum of 200 mph the storm must exceed 180 mph and must not be
        // dying, and a maximum of 0 never qualifies.
        return maxWindspeed > 0 && windspeed > maxWindspeed * 0.9 && !isDying;
    }
    
    /**
     * Get movement direction in degrees (0 = North, 90 = East, 180 = South, 270 = West).
     */
    public float getMovementDirection() {
        if (velocity.x == 0 && velocity.z == 0) return 0;
        // In world coordinates -Z is north and +X is east, so moving toward -Z gives 0 and moving
        // toward +X gives 90. The result ranges from -180 to 180, and westward movement comes out
        // as -90.
        double angle = Math.atan2(velocity.x, -velocity.z);
        return (float) Math.toDegrees(angle);
    }
    
    /**
     * Get movement speed in MPH.
     * Velocity is in blocks per tick, so multiply by 20 for blocks per second,
     * then 2.23694 for MPH.
     */
    public int getMovementSpeedMPH() {
        double speed = velocity.horizontalDistance();
        // The conversion treats one block as one metre, and the cast truncates, so 0.5 blocks per
        // tick gives 10 m/s, about 22.37, which becomes 22 mph.
        return (int) (speed * 20 * 2.23694);
    }
    
    /**
     * Get movement speed in blocks per second.
     */
    public float getMovementSpeedBlocksPerSec() {
        return (float) (velocity.horizontalDistance() * 20);
    }
    
    /**
     * Get movement direction as a compass word (north, northeast, east, ..., northwest).
     */
    public String getMovementDirectionString() {
        float deg = getMovementDirection();
        // This maps the -180..180 range from getMovementDirection onto 0..360, so -90 becomes 270
        // (west).
        if (deg < 0) deg += 360;
        
        // Each sector is 45 degrees wide and centred on its compass point; north wraps around 0
        // and includes 337.5.
        if (deg >= 337.5f || deg < 22.5f) return "north";
        if (deg >= 22.5f && deg < 67.5f) return "northeast";
        if (deg >= 67.5f && deg < 112.5f) return "east";
        if (deg >= 112.5f && deg < 157.5f) return "southeast";
        if (deg >= 157.5f && deg < 202.5f) return "south";
        if (deg >= 202.5f && deg < 247.5f) return "southwest";
        if (deg >= 247.5f && deg < 292.5f) return "west";
        return "northwest";
    }
    
    /**
     * Get tornado-on-ground duration in seconds.
     */
    public int getTornadoOnGroundSeconds() {
        return tornadoOnGroundTicks / 20;
    }
    
    /** Get storm type as string */
    public String getStormTypeName() {
        return switch (stormType) {
            case 0 -> "Supercell";
            case 1 -> "Squall Line";
            case 2 -> "Tropical Cyclone";
            default -> "Unknown";
        };
    }
    
    /**
     * Compute the appropriate warning level for this storm based on all parameters.
     * @return The computed warning level
     */
    public WarningLevel computeWarningLevel() {
        // Hail and wind reports do not feed into this; only the spotter tornado confirmation, long
        // track and width do.
        return WarningLevel.fromLegacyLevel(
            stormType, 
            stage, 
            windspeed, 
            spotterConfirmed,
            isLongTrack(),
            isWideTornado()
        );
    }
    
    @Override
    public String toString() {
        return String.format("TrackedStorm[id=%d, type=%s, stage=%d, windspeed=%d, warning=%s]",
            id, getStormTypeName(), stage, windspeed, currentWarningLevel.getShortCode());
    }
}
