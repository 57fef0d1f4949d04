package com.norvirex.easaddon.cyclone;

/**
 * Represents a screen zone that should display a hurricane/tropical storm warning.
 * Zones are defined based on storm position, direction, and distance to receiver.
 */
public class HurricaneWarningZone {
    
    public final long stormId;
    public final double stormCenterX;
    public final double stormCenterZ;
    public final double stormWidth; // Storm diameter in blocks
    public final double directionAngle; // Direction storm is moving (0-360 degrees)
    public final int windspeed;
    public final int category; // 0 = tropical storm, 1-5 = hurricane categories
    public final WarningType warningType;
    public final double inlandDepth; // How many blocks inland to show warning
    public final double warningArcWidth; // Width of warning arc in degrees
    public final double radarRange; // Radar range in blocks
    
    public enum WarningType {
        HURRICANE_WATCH(0),
        HURRICANE_WARNING(1),
        TROPICAL_STORM_WATCH(2),
        TROPICAL_STORM_WARNING(3),
        STORM_SURGE_WARNING(4);
        
        public final int level;
        
        WarningType(int level) {
            this.level = level;
        }
    }
    
    /**
     * Creates a new hurricane warning zone.
     */
    public HurricaneWarningZone(long stormId, double stormCenterX, double stormCenterZ, 
                               double stormWidth, double directionAngle, int windspeed, 
                               int category, WarningType warningType, double inlandDepth, 
                               double warningArcWidth, double radarRange) {
        this.stormId = stormId;
        this.stormCenterX = stormCenterX;
        this.stormCenterZ = stormCenterZ;
        this.stormWidth = stormWidth;
        this.directionAngle = directionAngle;
        this.windspeed = windspeed;
        this.category = category;
        this.warningType = warningType;
        this.inlandDepth = inlandDepth;
        this.warningArcWidth = warningArcWidth;
        this.radarRange = radarRange;
    }
    
    /**
     * Calculates hurricane category from windspeed.
     * @param windspeed windspeed in MPH
     * @return category (0 = tropical storm, 1-5 = hurricane)
     */
    public static int calculateCategory(int windspeed) {
        // Thresholds are lower bounds checked from the highest down, so order matters. For
        // example, 100 mph fails 157, 130 and 111, then passes 96 and returns 2.
        if (windspeed >= 157) return 5; // Category 5
        if (windspeed >= 130) return 4; // Category 4
        if (windspeed >= 111) return 3; // Category 3
        if (windspeed >= 96) return 2; // Category 2
        if (windspeed >= 74) return 1; // Category 1
        if (windspeed >= 39) return 0; // Tropical Storm
        // Below 39 returns -1, which getCategoryName shows as "Tropical Depression" through its
        // default branch.
        return -1; // Not a tropical cyclone
    }
    
    /**
     * Gets the category name for display.
     */
    public static String getCategoryName(int category) {
        return switch (category) {
            case 0 -> "Tropical Storm";
            case 1 -> "Category 1";
            case 2 -> "Category 2";
            case 3 -> "Category 3";
            case 4 -> "Category 4";
            case 5 -> "Category 5";
            default -> "Tropical Depression";
        };
    }
    
    /**
     * Determines warning type based on storm intensity, landfall timing and distance to land.
     */
    public static WarningType determineWarningType(int windspeed, double distanceToLand, double stormSpeed) {
        // For example, distance 1440 at speed 1 gives 1440 / 72 = 20 hours. A speed of 0 gives
        // Infinity, or NaN when the distance is also 0; either fails every hour test, so only the
        // distance checks can still match.
        double hoursToLandfall = distanceToLand / (stormSpeed * 72.0); // Estimated hours to landfall
        
        if (windspeed >= 74) { // Hurricane
            if (hoursToLandfall <= 36 || distanceToLand < 500.0) {
                return WarningType.HURRICANE_WARNING;
            } else if (hoursToLandfall <= 48 || distanceToLand < 1000.0) {
                return WarningType.HURRICANE_WATCH;
            }
        } else if (windspeed >= 39) { // Tropical Storm
            if (hoursToLandfall <= 36 || distanceToLand < 500.0) {
                return WarningType.TROPICAL_STORM_WARNING;
            } else if (hoursToLandfall <= 48 || distanceToLand < 1000.0) {
                return WarningType.TROPICAL_STORM_WATCH;
            }
        }
        
        // Reached for windspeed below 39 and for storms too far off to meet either band,
        // hurricanes included.
        return WarningType.TROPICAL_STORM_WATCH; // Default
    }
    
    /**
     * Checks if a given world position should display this warning.
     * @param worldX world X coordinate
     * @param worldZ world Z coordinate
     * @param radarCenterX radar center X
     * @param radarCenterZ radar center Z
     * @param radarRange radar range in blocks
     * @param isLand whether the position is land
     * @param distanceToWater distance to nearest water in blocks
     * @return true if this point should show the warning
     */
    public boolean isPointInWarningZone(double worldX, double worldZ, double radarCenterX, 
                                        double radarCenterZ, double radarRange, 
                                        boolean isLand, double distanceToWater) {
        // Only show warnings on inland areas
        if (!isLand) return false;
        
        // Check if point is within inland depth from water
        if (distanceToWater > inlandDepth) return false;
        
        // Offset from storm center
        double dx = worldX - stormCenterX;
        double dz = worldZ - stormCenterZ;
        
        // Calculate angle from storm center to this point
        double pointAngle = Math.toDegrees(Math.atan2(dx, -dz));
        pointAngle = (pointAngle + 360) % 360;
        
        // Normalize direction angle
        double normalizedDirection = (directionAngle + 360) % 360;
        
        // Check if point is within the warning arc (directly in front of storm)
        double angleDiff = Math.abs(pointAngle - normalizedDirection);
        // Takes the shorter way round, giving 0..180. For example, 350 against 10 gives 340, which
        // becomes 20.
        if (angleDiff > 180) angleDiff = 360 - angleDiff;
        
        // Warning arc widens with storm size relative to radar range
        double effectiveArcWidth = warningArcWidth + (stormWidth / radarRange) * 45;
        
        // The width is allowed on each side of the heading, so the arc covers twice this value.
        return angleDiff <= effectiveArcWidth;
    }
    
    /**
     * Gets the warning color for this zone.
     * @return ARGB color as integer
     */
    public int getWarningColor() {
        // This switch expression has no default, so any new WarningType must get a case here or it
        // will not compile.
        return switch (warningType) {
            case HURRICANE_WARNING -> 0xFFDC143C; // Crimson
            case HURRICANE_WATCH -> 0xFFFF69B4; // Hot pink
            case TROPICAL_STORM_WARNING -> 0xFFFFD700; // Gold
            case TROPICAL_STORM_WATCH -> 0xFFFFFF00; // Yellow
            case STORM_SURGE_WARNING -> 0xFF00CED1; // Dark turquoise
        };
    }
    
    /**
     * Gets the warning color as RGB floats for rendering.
     */
    public float[] getWarningColorComponents() {
        int color = getWarningColor();
        // Only the RGB bytes are taken; the color's own alpha is replaced by a fixed 0.6.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        return new float[]{r, g, b, 0.6f}; // 60% opacity
    }
}
